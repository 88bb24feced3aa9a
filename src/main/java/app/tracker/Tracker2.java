/*
 * Declares the logging operations a tracker from TrackerFactory offers: single or batched history
 * events, optionally with coordinate handling, error text, prioritised messages, and release.
 */
package app.tracker;

import android.content.Context;

public interface Tracker2 {

    /**
     * Each level carries a string code, from "0" for Fatal to "3" for Low, which is stored
     * alongside a logged message.
     */
    public static enum Priority {
        Fatal("0"),
        High("1"),
        Middle("2"),
        Low("3");

        Priority(String value) {
            this.value = value;
        }
        private String value;
        public String getValue() { return value; }
    }

	void release();

	void logEvent(Context context, String userId, String event, String action, String tag);
	void logEvent(Context context, String userId, String event, String action, String tag, boolean updateCoordinate);

	void logEvents(Context context, String userId, String[] event, String[] action, String[] tag, String otherData);
	void logEvents(Context context, String userId, String[] event, String[] action, String[] tag, String otherData, boolean updateCoordinate);

	void logError(Context ctx, String userid, String error);

	void logMessage(Context ctx, String userId, Priority priority, String assetName);

}
