package com.welnetix.jesusbotaro.data;

import java.io.Serializable;

/**
 * The query a notifications list or count runs; a new filter has none of its parts, which
 * selects every notification in the default order.
 */
public class NotificationFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String selection;
	private String[] selectionArgs;
	private String sortOrder;

	public String getSelection() {
		return selection;
	}

	public void setSelection(String selection) {
		this.selection = selection;
	}

	public String[] getSelectionArgs() {
		return selectionArgs;
	}

	public void setSelectionArgs(String[] selectionArgs) {
		this.selectionArgs = selectionArgs;
	}

	public String getSortOrder() {
		return sortOrder;
	}
}
