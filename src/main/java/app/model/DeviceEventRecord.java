package app.model;

/**
 * The app and device fields that every tracker row carries. The tracker fills one record and
 * changes it in place; the tables read rows back into new records for upload.
 */
public class DeviceEventRecord {

    /** Row id (_id), set only on records read back from a table */
    public int id;

    /** Local create date, "yyyy-MM-dd HH:mm:ss.SSSZ", set only on records read back */
    public String createDate;

    /** Install id kept in the "uuid" preferences file */
    public String uuid;

    public String campUserId;

    /** App info */
    public String appName;

    public String appPlatform;

    public String appVersion;

    public String appBuildVersion;

    /** OS version as "release(sdk)", e.g. "13(33)" */
    public String appOsVersion;

    /** Phone info */
    public String phoneBrand;

    public String phoneModel;

    /** Notification support info: the push token, set by logError */
    public String deviceToken;

    /** Regional info */
    public String longitude;

    public String latitude;
}
