/*
 * One errorlog row: the shared device fields plus the error type and message.
 */
package app.model;

public class ErrorLogEntry {

    /** Common information */
    public DeviceEventRecord info;

    public String errorType;

    public String logMessage;

}
