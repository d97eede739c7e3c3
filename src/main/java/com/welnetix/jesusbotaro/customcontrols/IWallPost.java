package com.welnetix.jesusbotaro.customcontrols;

/**
 * An entry to publish on a social network wall.
 */
public interface IWallPost {

	String getTitleInfo();

	String getSubtitleInfo();

	String getDescriptionInfo();

	String getURLMainPictureInfo();

	String getLinkInfo();
}
