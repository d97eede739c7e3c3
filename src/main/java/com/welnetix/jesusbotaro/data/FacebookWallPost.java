/*
 * Plain holder of the five values that FacebookButton.publishOnWall sends as the name, caption,
 * description, picture and link of a feed post. Every field starts null and only its setter fills
 * it.
 */
package com.welnetix.jesusbotaro.data;

import com.welnetix.jesusbotaro.customcontrols.IWallPost;

/**
 * A Facebook wall entry: title, subtitle (caption), description, picture address and link.
 */
public class FacebookWallPost implements IWallPost {

	/**
	 * Getters return these as set, with no defaults, so an unset value reaches the post's Bundle
	 * as null.
	 */
	private String titleInfo;
	private String subtitleInfo;
	private String descriptionInfo;
	private String urlMainPictureInfo;
	private String linkInfo;

	public String getTitleInfo() {
		return titleInfo;
	}

	public void setTitleInfo(String titleInfo) {
		this.titleInfo = titleInfo;
	}

	public String getSubtitleInfo() {
		return subtitleInfo;
	}

	public void setSubtitleInfo(String subtitleInfo) {
		this.subtitleInfo = subtitleInfo;
	}

	public String getDescriptionInfo() {
		return descriptionInfo;
	}

	public void setDescriptionInfo(String descriptionInfo) {
		this.descriptionInfo = descriptionInfo;
	}

	public String getURLMainPictureInfo() {
		return urlMainPictureInfo;
	}

	public void setURLMainPictureInfo(String urlMainPictureInfo) {
		this.urlMainPictureInfo = urlMainPictureInfo;
	}

	public String getLinkInfo() {
		return linkInfo;
	}

	public void setLinkInfo(String linkInfo) {
		this.linkInfo = linkInfo;
	}

	/**
	 * Lists all five fields; unset ones print as null.
	 */
	@Override
	public String toString() {
		return "FacebookWallPost [title=" + titleInfo + ", subtitle=" + subtitleInfo + ", description="
				+ descriptionInfo + ", picture=" + urlMainPictureInfo + ", link=" + linkInfo + "]";
	}
}
