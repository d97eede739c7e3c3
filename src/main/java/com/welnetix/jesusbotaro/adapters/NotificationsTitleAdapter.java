package com.welnetix.jesusbotaro.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.welnetix.jesusbotaro.data.Notification;

import java.util.List;

/**
 * Title suggestions of the search box: one notification a row in the given TextView layout,
 * showing its toString() (the title); ArrayAdapter's filter keeps the titles whose words start
 * with what is typed.
 */
public class NotificationsTitleAdapter extends ArrayAdapter<Notification> {

	public NotificationsTitleAdapter(Context context, int layoutResId, List<Notification> notifications) {
		super(context, layoutResId, notifications);
	}
}
