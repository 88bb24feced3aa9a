/*
 * One historylog row: the shared device fields, the event, action and tag arrays, and extra text.
 */
package app.model;

public class HistoryLogEntry {

    /** Common information */
    public DeviceEventRecord info;

    public String[] events;

    public String[] actions;

    public String[] tags;

    public String otherData;
}
