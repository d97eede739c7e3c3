package com.welnetix.jesusbotaro.customcontrols;

/**
 * A control that publishes entries on a social network.
 */
public interface ISocialContract {

	boolean isSessionValid();

	/** Publishes the entry with the current session. */
	void publishOnWall(IWallPost entry);

	/** Logs in first and publishes the entry once the login completes. */
	void LogInAndPublish(IWallPost entry);
}
