/*
 * Keeps one user's app state in a private SharedPreferences file. The file name is built from the
 * package name and the user name, with characters that are unsafe in file names replaced, so each
 * user's values stay apart. Most methods read or write a single key, and every setter writes with
 * commit and returns its success flag. Lines, transaction logs and recharge history are stored as
 * JSON arrays and read back field by field with org.json; their setters first read the stored
 * list, merge the new items into it by id, and then overwrite the key with the whole merged list.
 * Stop details are stored under each line's id, and several model objects are stored as Gson JSON.
 */
package com.taltario.camp.qpay.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.syriza.cmp.library.CommonUtilities;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltario.camp.qpay.data.DepositCollectionModel;
import com.taltario.camp.qpay.data.InvoiceRuleModel;
import com.taltario.camp.qpay.data.MyCarDetail;
import com.taltario.camp.qpay.data.MyCarInfo;
import com.taltario.camp.qpay.data.RechargeHistoryInfo;
import com.taltario.camp.qpay.data.StopInfo;
import com.taltario.camp.qpay.data.TransactionLogInfo;
import com.taltario.camp.qpay.data.UserDataModel;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppSharedRouteData {
    /**
     * Each ROUTEDATA_KEY_* string is a preference key, and the matching *_DEFAULT_VALUE is what
     * the getter returns while that key has never been written in this user's file.
     */
    public static final String ROUTEDATA_KEY_LINE_DATA = "line_data";
    /**
     * This key is used as a prefix, not on its own: the camp id is appended to it, so every camp
     * gets a separate fingerprint flag.
     */
    public static final String ROUTEDATA_KEY_LINE_DATA_FINGERPRINT_PAYMENT = "fingerprint_payment";
    public static final boolean ROUTEDATA_KEY_LINE_DATA_FINGERPRINT_PAYMENT_DEFAULT_VALUE = false;
    public static final String ROUTEDATA_KEY_LINE_DATA_MODIFYDATE = "modifydate";
    public static final String ROUTEDATA_KEY_STOP_DATA = "stop_data";
    public static final String ROUTEDATA_KEY_RECHARGE_HISTORY_DATA = "RECHARGE_HISTORY_data";
    public static final String ROUTEDATA_KEY_HAS_PAYMENT_PASSCODE = "haspaymentpasscode";
    public static final boolean ROUTEDATA_KEY_HAS_PAYMENT_PASSCODE_DEFAULT_VALUE = false;
    public static final String ROUTEDATA_KEY_HAS_PAYMENT_ID = "id";
    public static final String ROUTEDATA_KEY_HAS_PAYMENT_ID_DEFAULT_VALUE = "";
    public static final String ROUTEDATA_KEY_PAYMENT_PASSCODE = "paymentpasscode";
    public static final String ROUTEDATA_KEY_PAYMENT_PASSCODE_DEFAULT_VALUE = "";
    public static final String ROUTEDATA_KEY_WRONG_PAYMENT_PASSCODE_COUNT = "wrongpasscodecount";
    public static final int ROUTEDATA_KEY_WRONG_PAYMENT_PASSCODE_COUNT_DEFAULT_VALUE = 0;
    public static final String ROUTEDATA_KEY_MEMBERSHIP_TERMS = "membership_Terms";
    /**
     * Because this default is true, a fresh user file reports the membership-terms flag as set
     * until false is stored.
     */
    public static final boolean ROUTEDATA_KEY_MEMBERSHIP_TERMS_DEFAULT_VALUE = true;
    /**
     * The misspelled key text is what is on disk, so changing this value would leave logs already
     * stored under the old key unreachable.
     */
    public static final String ROUTEDATA_KEY_Transcation_Log_DATA = "Transcation_log_data";

    /**
     * The empty-string defaults also act as the "nothing stored" marker: the array readers compare
     * against "" and return an empty list without trying to parse anything.
     */
    public static final String ROUTEDATA_KEY_LINE_DATA_DEFAULT_VALUE = "";
    public static final String ROUTEDATA_KEY_LINE_DATA_DEFAULT_TEXT = "";
    public static final String ROUTEDATA_KEY_LINE_DATA_MODIFYDATE_DEFAULT_VALUE = "";
    public static final String ROUTEDATA_KEY_LINE_DATA_MODIFYDATE_DEFAULT_TEXT = "";
    public static final String ROUTEDATA_KEY_STOP_DATA_DEFAULT_VALUE = "";
    public static final String ROUTEDATA_KEY_STOP_DATA_DEFAULT_TEXT = "";

    /**
     * The file is chosen once, in the constructor. If the current user changes later, an existing
     * instance keeps reading and writing the previous user's file.
     */
    protected SharedPreferences mSharedPref;
    protected Context mContext;

    //檔案名稱以「包名.routedata.user」做為檔案名稱
    public static String getAppSharedRouteDataFileName(Context context, String user) {
        String filename = context.getApplicationContext().getPackageName() + ".routedata.";

        // A null user yields a name ending in ".routedata.". Every caller without a user therefore
        // shares that one file.
        if (user == null) {
            user = "";
        } else {
            //把所有不能與window檔案相容的字元，均轉換為底線相容
            user = user.replaceAll("[\\\\/:\"*?<>|]+", "_");
        }

        return (filename + user);
    }
    /**
     * The current user is looked up from AppSharedSystemPreference on every call, so the result
     * follows whoever is current at that moment.
     */
    public static String getAppSharedRouteDataFileName(Context context) {
        AppSharedSystemPreference appSharedSystemPreference = new AppSharedSystemPreference(context);
        return getAppSharedRouteDataFileName(context, appSharedSystemPreference.getCurrentUser());
    }

    /**
     * Opens the current user's file in MODE_PRIVATE. Later reads and writes through this instance
     * all go to that one file.
     */
    public AppSharedRouteData(Context context) {
        mContext = context;
        mSharedPref =
                mContext.getSharedPreferences(
                        getAppSharedRouteDataFileName(context),
                        Context.MODE_PRIVATE);
    }

    /**
     * Opens a named user's file directly, without consulting the current user. This reaches the
     * same file another instance would use for that user.
     */
    public AppSharedRouteData(Context context, String user) {
        mContext = context;
        mSharedPref =
                mContext.getSharedPreferences(
                        getAppSharedRouteDataFileName(context, user),
                        Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored text unparsed, or "" if no line data has ever been written.
     */
    public String getLineData() {
        String val = mSharedPref.getString(ROUTEDATA_KEY_LINE_DATA, ROUTEDATA_KEY_LINE_DATA_DEFAULT_VALUE);
        return val;
    }

    /**
     * Builds a fresh list on every call. The result is empty when nothing is stored or when the
     * stored text is not a JSON array, because the outer catch swallows the parse error and the
     * still-empty list is returned.
     */
    public ArrayList<MyCarInfo> getLineDataArray() {
        String val = mSharedPref.getString(ROUTEDATA_KEY_LINE_DATA, ROUTEDATA_KEY_LINE_DATA_DEFAULT_VALUE);

        ArrayList<MyCarInfo> dataList = new ArrayList<MyCarInfo>();
        if (val.equals("")) {
            return dataList;
        }

        // getString throws when a field is missing, and the catch inside the loop skips that
        // entry. The other lines are still returned.
        try {
            JSONArray jsonArray = new JSONArray(val);
            if (jsonArray.length() > 0) {
                String lineId;
                String lineKey;
                String lineName;
                String pictureFile;
                String pictureUrl;
                String pictureContentType;
                String lineMemo;
                String shiftCode;
                String cancelDate;
                String lineStatus;
                String lineStatusName;
                String shiftName;
                String companyId;
                String companyName;
                String campUserId;
                String combineData;

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    lineId = jsonObject.getString("LineId");            //路線Guid
                    lineKey = jsonObject.getString("LineKey");        //路線識別碼
                    lineName = jsonObject.getString("LineName");        //路線名稱
                    pictureFile = jsonObject.getString("PictureFile");    //車輛圖片
                    pictureUrl = jsonObject.getString("PictureUrl");    //車輛圖片位置
                    pictureContentType = jsonObject.getString("PictureContentType");        //車輛圖片類型

                    lineMemo = jsonObject.getString("LineMemo");        //路線備註
                    shiftCode = jsonObject.getString("ShiftCode");        //班次代碼
                    cancelDate = jsonObject.getString("CancelDate");    //訂票截止時間
                    lineStatus = jsonObject.getString("LineStatus");    //路線狀態

                    lineStatusName = jsonObject.getString("LineStatusName");    //路線狀態名稱

                    shiftName = jsonObject.getString("ShiftName");            //路線訂票狀態名稱
                    companyId = jsonObject.getString("CompanyId");            //公司Guid
                    companyName = jsonObject.getString("CompanyName");        //公司名稱
                    campUserId = jsonObject.getString("CAMPUserId");        //管家Id

                    combineData = jsonObject.getString("CombineData");

                    // The constructor arguments follow the order of the reads above. For
                    // setLineDataArray's read-merge-write to keep entries, MyCarInfo.toJSONString
                    // has to write these same field names.
                    dataList.add(new MyCarInfo(lineId, lineKey, lineName, pictureFile, pictureUrl, pictureContentType,
                            lineMemo, shiftCode, cancelDate, lineStatus, lineStatusName, shiftName,
                            companyId, companyName, campUserId, combineData));
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }

        return dataList;
    }

    /**
     * The text is stored as given, with no check. If it is not an array of complete line objects,
     * getLineDataArray later returns an empty or partial list.
     */
    public boolean setLineData(String val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(ROUTEDATA_KEY_LINE_DATA, val);

        return editor.commit();
    }

    /**
     * Merges the new lines into the stored ones by LineId and stores the result. Example: stored
     * [A, B], new [B2 (status N), C (Y), D (N)] gives [A, B2, C]: A is kept, B is replaced by B2
     * whatever B2's status, C is appended, and D is dropped for not being "Y". equals is called on
     * getLineId and getLineStatus of the new entries, so neither may return null.
     */
    public boolean setLineDataArray(ArrayList<MyCarInfo> newDataList) {
        boolean res;

        // The old list holds only the entries getLineDataArray could parse. Entries that failed to
        // parse are not carried into the rewritten value.
        ArrayList<MyCarInfo> oldDataList = getLineDataArray();
        ArrayList<MyCarInfo> dataList = new ArrayList<MyCarInfo>();
        Log.e("setLineDataArray", "start line:" + oldDataList.size());
        //1.若原始資料集合為空則新增新資料
        if (oldDataList.size() == 0) {
            // On first fill, only entries whose status is exactly "Y" are kept. Any other status,
            // or a different case, is left out.
            for (MyCarInfo newData : newDataList) {
                if (newData.getLineStatus().equals("Y")) {
                    dataList.add(newData);
                }
            }
        } else {
            //2.若原始資料包含新的資料則執行更新
            for (MyCarInfo oldData : oldDataList) {
                boolean noNew = true;
                for (MyCarInfo newData : newDataList) {
                    if (newData.getLineId().equals(oldData.getLineId())) {
                        dataList.add(newData);
                        noNew = false;
                        break;
                    }
                }
                if (noNew) {
                    dataList.add(oldData);
                }
            }

            //3.若新資料集合有多餘原始資料集合的則執行新增
            for (MyCarInfo newData : newDataList) {
                if (newData.getLineStatus().equals("Y")) {
                    boolean noNew = true;
                    for (MyCarInfo oldData : oldDataList) {
                        if (newData.getLineId().equals(oldData.getLineId())) {
                            noNew = false;
                            break;
                        }
                    }
                    if (noNew) {
                        dataList.add(newData);
                    }
                }
            }
        }
        Log.e("setLineDataArray", "end line:" + dataList.size());
        // The merged list replaces the whole stored value. commit writes synchronously and returns
        // false if the write fails.
        String json = MyCarInfo.toJSONString(dataList);

        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(ROUTEDATA_KEY_LINE_DATA, json);
        res = editor.commit();

        return res;
    }

    /**
     * Rebuilds the list without the given LineId and also drops every remaining entry whose status
     * is not "Y". Example: stored [A (Y), B (N), C (Y)] with deleting A gives [C]. An id that
     * isn't stored still triggers this status filter and a rewrite.
     */
    public boolean deleteLineData(String lineId) {
        boolean res;

        ArrayList<MyCarInfo> oldDataList = getLineDataArray();
        ArrayList<MyCarInfo> dataList = new ArrayList<MyCarInfo>();
        Log.e("deleteLineData", "start line:" + oldDataList.size());
        // With nothing stored, the list stays empty, and that empty result is still serialised and
        // written.
        if(oldDataList.size() == 0) {
        } else {
            for (MyCarInfo oldData : oldDataList) {
                if (oldData.getLineId().equals(lineId) == false) {
                    if (oldData.getLineStatus().equals("Y")) {
                        dataList.add(oldData);
                    }
                }
            }
        }
        Log.e("deleteLineData", "end line:" + dataList.size());
        String json = MyCarInfo.toJSONString(dataList);

        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(ROUTEDATA_KEY_LINE_DATA, json);
        res = editor.commit();

        return res;
    }

    /**
     * The modify date is stored and returned as an opaque string and is never parsed here. The
     * default is "".
     */
    public String getLineDataModifyDate() {
        String val = mSharedPref.getString(ROUTEDATA_KEY_LINE_DATA_MODIFYDATE, ROUTEDATA_KEY_LINE_DATA_MODIFYDATE_DEFAULT_VALUE);
        return val;
    }

    public boolean setLineDataModifyDate(String val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(ROUTEDATA_KEY_LINE_DATA_MODIFYDATE, val);

        return editor.commit();
    }

    /**
     * The line id itself is the key, so stop data share this file's key space with the fixed keys
     * above. Returns "" when no stops have been stored for that line.
     */
    public String getStopData(String lineId) {
        String val = mSharedPref.getString(lineId, ROUTEDATA_KEY_STOP_DATA_DEFAULT_VALUE);

        return val;
    }

    /**
     * Parses the stored array into MyCarDetail objects, each with its own list of StopInfo.
     * Returns an empty list when nothing is stored under this line id or when the text is not an
     * array.
     */
    public ArrayList<MyCarDetail> getStopDataArray(String lineId) {
        String val = mSharedPref.getString(lineId, ROUTEDATA_KEY_STOP_DATA_DEFAULT_VALUE);

        ArrayList<MyCarDetail> dataList = new ArrayList<MyCarDetail>();
        if (val.equals("")) {
            return dataList;
        }

        // A missing field ends parsing. Lines parsed before it are returned.
        try {
            JSONArray jsonArray = new JSONArray(val);
            if (jsonArray.length() > 0) {
                dataList = new ArrayList<MyCarDetail>();
                String Id;
                String type;
                String name;
                String owner;
                String ownername;
                String extension;
                String phoneNumber;
                String mapFile;
                String standByFile;
                String memo;
                String shiftCode;
                String track;
                String companyId;
                String companyName;
                String campUserId;
                String precautions;

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // Each line gets its own stop list, created before its stops are read, so
                    // stops never leak from one line into the next.
                    ArrayList<StopInfo> stopInfoArrayList = new ArrayList<StopInfo>();
                    // The index order of this key array matches the order of the StopInfo
                    // constructor parameters below, from 0 to 13. Reordering one without the other
                    // shifts the fields.
                    String[] keyStopInfo = {"SortNumber", "StopId", "StopKey", "StopName", "StopTime", "StopAddress", "StopMemo"
                            , "PictureFile", "PictureUrl", "PictureContentType"
                            , "LatitudeNo", "LongitudeNo", "IsMyStop", "StopType"};
                    // getString hands back the StopInfo value as text, which is then parsed again
                    // as an array. An empty nested array leaves that line with an empty stop list.
                    String stopinfo = jsonObject.getString("StopInfo");
                    JSONArray arrStop = new JSONArray(stopinfo);
                    if (arrStop.length() > 0) {
                        String sortNumber;
                        String stopId;
                        String stopkey;
                        String stopname;
                        String stoptime;
                        String stopaddress;
                        String stopmemo;
                        String picturefile;
                        String pictureurl;
                        String picturecontenttype;
                        String latitudeno;
                        String longitudeno;
                        String ismystop;
                        String stoptype;
                        for (int j = 0; j < arrStop.length(); j++) {
                            JSONObject stopObject = arrStop.getJSONObject(j);
                            sortNumber = stopObject.getString(keyStopInfo[0]);
                            stopId = stopObject.getString(keyStopInfo[1]);
                            stopkey = stopObject.getString(keyStopInfo[2]);
                            stopname = stopObject.getString(keyStopInfo[3]);
                            stoptime = stopObject.getString(keyStopInfo[4]);
                            stopaddress = stopObject.getString(keyStopInfo[5]);
                            stopmemo = stopObject.getString(keyStopInfo[6]);
                            picturefile = stopObject.getString(keyStopInfo[7]);
                            pictureurl = stopObject.getString(keyStopInfo[8]);

                            picturecontenttype = stopObject.getString(keyStopInfo[9]);
                            latitudeno = stopObject.getString(keyStopInfo[10]);
                            longitudeno = stopObject.getString(keyStopInfo[11]);
                            ismystop = stopObject.getString(keyStopInfo[12]);
                            stoptype = stopObject.getString(keyStopInfo[13]);

                            stopInfoArrayList.add(new StopInfo(sortNumber, stopId, stopkey, stopname, stoptime, stopaddress, stopmemo
                                    , picturefile, pictureurl, picturecontenttype
                                    , latitudeno, longitudeno, ismystop, stoptype));
                        }
                    }

                    // The line-level fields are read only after all of that line's stops. A
                    // missing field in either place throws to the outer catch, which ends parsing
                    // for the remaining lines.
                    Id = jsonObject.getString("LineId");                    //路線GUID
                    type = jsonObject.getString("LineType");                //路線屬性
                    name = jsonObject.getString("LineName");                //路線名稱
                    owner = jsonObject.getString("LineOwner");                //車主代碼
                    ownername = jsonObject.getString("OwnerName");            //車主名字
                    extension = jsonObject.getString("OwnerExtension");        //車主分機
                    phoneNumber = jsonObject.getString("OwnerExtension");    //車主電話
                    mapFile = jsonObject.getString("MapFile");                //行車路線圖

                    standByFile = jsonObject.getString("StandByFile");        //候車點位置圖
                    memo = jsonObject.getString("LineTypeMemo");            //備註說明
                    shiftCode = jsonObject.getString("ShiftCode");            //班次代碼
                    track = jsonObject.getString("LineTypeTrack");            //是否開啟路線軌跡

                    companyId = jsonObject.getString("CompanyId");            //公司Guid
                    companyName = jsonObject.getString("CompanyName");        //公司名稱
                    campUserId = jsonObject.getString("CAMPUserId");        //管家Id

                    precautions = jsonObject.getString("LineTypePrecautions");    //路線備註

                    dataList.add(new MyCarDetail(Id, type, name, owner, ownername, extension, phoneNumber, mapFile, standByFile, memo, shiftCode,
                            track, stopInfoArrayList, companyId, companyName, campUserId, precautions));

                }
            }
        } catch (Exception e) {
            e.getMessage();
        }

        return dataList;
    }

    /**
     * Overwrites the stop data of a single line and stores the text unvalidated. Keep the same
     * line id for reading it back with getStopData or getStopDataArray.
     */
    public boolean setStopData(String lineId, String val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(lineId, val);

        return editor.commit();
    }

    /**
     * The key is the prefix plus CampId, for example "fingerprint_paymentA7". A null CampId
     * becomes the text "null" through string concatenation. Returns false for a camp that was
     * never set.
     */
    public boolean getEnableFingerprintPayment(String CampId) {
        return mSharedPref.getBoolean(ROUTEDATA_KEY_LINE_DATA_FINGERPRINT_PAYMENT + CampId, ROUTEDATA_KEY_LINE_DATA_FINGERPRINT_PAYMENT_DEFAULT_VALUE);
    }

    public boolean setEnableFingerprintPayment(boolean val, String CampId) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(ROUTEDATA_KEY_LINE_DATA_FINGERPRINT_PAYMENT + CampId, val);

        return editor.commit();
    }

    /**
     * This flag and the stored passcode sit under separate keys, and setting one does not change
     * the other. Callers must keep the two consistent.
     */
    public boolean getHasPaymentPasscode() {
        return mSharedPref.getBoolean(ROUTEDATA_KEY_HAS_PAYMENT_PASSCODE, ROUTEDATA_KEY_HAS_PAYMENT_PASSCODE_DEFAULT_VALUE);
    }

    public boolean setHasPaymentPasscode(boolean val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(ROUTEDATA_KEY_HAS_PAYMENT_PASSCODE, val);

        return editor.commit();
    }

    /**
     * Stored under the plain key "id" and returns "" when unset.
     */
    public String getID() {
        return mSharedPref.getString(ROUTEDATA_KEY_HAS_PAYMENT_ID, ROUTEDATA_KEY_HAS_PAYMENT_ID_DEFAULT_VALUE);
    }

    public boolean setID(String value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(ROUTEDATA_KEY_HAS_PAYMENT_ID, value);

        return editor.commit();
    }

    /**
     * Returns "" until a passcode has been stored.
     */
    public String getPasscode() {
        return mSharedPref.getString(ROUTEDATA_KEY_PAYMENT_PASSCODE, ROUTEDATA_KEY_PAYMENT_PASSCODE_DEFAULT_VALUE);
    }

    public boolean setPasscode(String value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(ROUTEDATA_KEY_PAYMENT_PASSCODE, value);

        return editor.commit();
    }

    /**
     * Returns 0 until set. The setter stores whatever value it gets, with no bound or increment,
     * so counting up and resetting is left to the caller's read-then-write.
     */
    public int getWrongPasscodeCount() {
        return mSharedPref.getInt(ROUTEDATA_KEY_WRONG_PAYMENT_PASSCODE_COUNT, ROUTEDATA_KEY_WRONG_PAYMENT_PASSCODE_COUNT_DEFAULT_VALUE);
    }

    public boolean setWrongPasscodeCount(int count) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(ROUTEDATA_KEY_WRONG_PAYMENT_PASSCODE_COUNT, count);

        return editor.commit();
    }

    /**
     * Same parsing scheme as getLineDataArray. The result is empty when nothing is stored or when
     * the text is not a JSON array, and it is rebuilt on every call.
     */
    public ArrayList<TransactionLogInfo> getTransactionLogArray() {
        String val = mSharedPref.getString(ROUTEDATA_KEY_Transcation_Log_DATA, "");

        ArrayList<TransactionLogInfo> dataList = new ArrayList<TransactionLogInfo>();
        if (val.equals("")) {
            return dataList;
        }

        // An entry with a missing field is skipped, and the other entries are returned.
        try {
            JSONArray jsonArray = new JSONArray(val);
            if (jsonArray.length() > 0) {
                String transactionLogId;
                String storeName;
                String consumptionDate;
                String consumptionAmount;
                String transactionState;
                String remark;
                String modifyDate;
                String modifyUser;
                String createDate;
                String createUser;
                String transactionDetail;
                String expenditure;

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    transactionLogId = jsonObject.getString("TransactionLogId");
                    storeName = jsonObject.getString("StoreName");
                    consumptionDate = jsonObject.getString("ConsumptionDate");
                    consumptionAmount = jsonObject.getString("ConsumptionAmount");
                    transactionState = jsonObject.getString("TransactionState");
                    remark = jsonObject.getString("Remark");
                    modifyDate = jsonObject.getString("ModifyDate");
                    modifyUser = jsonObject.getString("ModifyUser");
                    createDate = jsonObject.getString("CreateDate");
                    createUser = jsonObject.getString("CreateUser");

                    transactionDetail = jsonObject.getString("TransactionDetail");
                    expenditure = jsonObject.getString("Expenditure");

                    dataList.add(new TransactionLogInfo(transactionLogId, storeName, consumptionDate,
                            consumptionAmount, transactionState, remark, modifyDate, modifyUser, createDate,
                            createUser, transactionDetail, expenditure));
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }

        return dataList;

    }

    /**
     * Merges by TransactionLogId with no status filter. Example: stored [L1, L2], new [L2', L3]
     * gives [L1, L2', L3], so updated entries stay in place and unseen ids go to the end. equals
     * is called on each new entry's id, so ids must not be null.
     */
    public boolean setTransactionLogArray(ArrayList<TransactionLogInfo> newDataList) {
        boolean res;

        // The stored list is only what could be parsed. Entries that were skipped are not written
        // back.
        ArrayList<TransactionLogInfo> oldDataList = getTransactionLogArray();
        ArrayList<TransactionLogInfo> dataList = new ArrayList<TransactionLogInfo>();
        Log.e("setTransactionLogArray", "start transcation log: " + oldDataList.size());
        //1.若原始資料集合為空則新增新資料
        if (oldDataList.size() == 0) {
            // On first fill every new entry is copied as given, including any that share an id.
            for (TransactionLogInfo newData : newDataList) {
                dataList.add(newData);
            }
        } else {
            //2.若原始資料包含新的資料則執行更新
            for (TransactionLogInfo oldData : oldDataList) {
                boolean noNew = true;
                for (TransactionLogInfo newData : newDataList) {
                    if (newData.getTransactionLogId().equals(oldData.getTransactionLogId())) {
                        dataList.add(newData);
                        noNew = false;
                        break;
                    }
                }
                if (noNew) {
                    dataList.add(oldData);
                }
            }

            //3.若新資料集合有多餘原始資料集合的則執行新增
            for (TransactionLogInfo newData : newDataList) {
                boolean noNew = true;
                for (TransactionLogInfo oldData : oldDataList) {
                    if (newData.getTransactionLogId().equals(oldData.getTransactionLogId())) {
                        noNew = false;
                        break;
                    }
                }
                if (noNew) {
                    dataList.add(newData);
                }
            }
        }
        Log.e("setTransactionLogArray", "end line:" + dataList.size());
        // The merged list replaces the stored value as a whole, and the commit result is returned.
        String json = TransactionLogInfo.toJSONString(dataList);

        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(ROUTEDATA_KEY_Transcation_Log_DATA, json);
        res = editor.commit();

        return res;
    }

    /**
     * Reads the same field names as the transaction log, but from its own key, into
     * RechargeHistoryInfo objects. Malformed entries are skipped and a non-array value yields an
     * empty list.
     */
    public ArrayList<RechargeHistoryInfo> getRechargeHistoryArray() {
        String val = mSharedPref.getString(ROUTEDATA_KEY_RECHARGE_HISTORY_DATA, "");

        ArrayList<RechargeHistoryInfo> dataList = new ArrayList<RechargeHistoryInfo>();
        if (val.equals("")) {
            return dataList;
        }

        // An entry with a missing field is skipped, and the other entries are returned.
        try {
            JSONArray jsonArray = new JSONArray(val);
            if (jsonArray.length() > 0) {
                String transactionLogId;
                String storeName;
                String consumptionDate;
                String consumptionAmount;
                String transactionState;
                String remark;
                String modifyDate;
                String modifyUser;
                String createDate;
                String createUser;
                String transactionDetail;
                String expenditure;

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    transactionLogId = jsonObject.getString("TransactionLogId");
                    storeName = jsonObject.getString("StoreName");
                    consumptionDate = jsonObject.getString("ConsumptionDate");
                    consumptionAmount = jsonObject.getString("ConsumptionAmount");
                    transactionState = jsonObject.getString("TransactionState");
                    remark = jsonObject.getString("Remark");
                    modifyDate = jsonObject.getString("ModifyDate");
                    modifyUser = jsonObject.getString("ModifyUser");
                    createDate = jsonObject.getString("CreateDate");
                    createUser = jsonObject.getString("CreateUser");

                    transactionDetail = jsonObject.getString("TransactionDetail");
                    expenditure = jsonObject.getString("Expenditure");

                    dataList.add(new RechargeHistoryInfo(transactionLogId, storeName, consumptionDate,
                            consumptionAmount, transactionState, remark, modifyDate, modifyUser, createDate,
                            createUser, transactionDetail, expenditure));
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }

        return dataList;

    }

    /**
     * The same three-step merge as setTransactionLogArray, keyed on getTransactionLogId of
     * RechargeHistoryInfo. Example: stored [R1], new [R1', R2] gives [R1', R2].
     */
    public boolean setRechargeHistoryArray(ArrayList<RechargeHistoryInfo> newDataList) {
        boolean res;

        ArrayList<RechargeHistoryInfo> oldDataList = getRechargeHistoryArray();
        ArrayList<RechargeHistoryInfo> dataList = new ArrayList<RechargeHistoryInfo>();
        Log.e("setRechargeHistoryArray", "start recharge history: " + oldDataList.size());
        //1.若原始資料集合為空則新增新資料
        if (oldDataList.size() == 0) {
            for (RechargeHistoryInfo newData : newDataList) {
                dataList.add(newData);
            }
        } else {
            //2.若原始資料包含新的資料則執行更新
            for (RechargeHistoryInfo oldData : oldDataList) {
                boolean noNew = true;
                for (RechargeHistoryInfo newData : newDataList) {
                    if (newData.getTransactionLogId().equals(oldData.getTransactionLogId())) {
                        dataList.add(newData);
                        noNew = false;
                        break;
                    }
                }
                if (noNew) {
                    dataList.add(oldData);
                }
            }

            //3.若新資料集合有多餘原始資料集合的則執行新增
            for (RechargeHistoryInfo newData : newDataList) {
                boolean noNew = true;
                for (RechargeHistoryInfo oldData : oldDataList) {
                    if (newData.getTransactionLogId().equals(oldData.getTransactionLogId())) {
                        noNew = false;
                        break;
                    }
                }
                if (noNew) {
                    dataList.add(newData);
                }
            }
        }
        Log.e("setRechargeHistoryArray", "end line:" + dataList.size());
        String json = RechargeHistoryInfo.toJSONString(dataList);

        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(ROUTEDATA_KEY_RECHARGE_HISTORY_DATA, json);
        res = editor.commit();

        return res;
    }

    /**
     * Defaults to true, matching ROUTEDATA_KEY_MEMBERSHIP_TERMS_DEFAULT_VALUE.
     */
    public boolean getMembershipTerms() {
        return mSharedPref.getBoolean(ROUTEDATA_KEY_MEMBERSHIP_TERMS, ROUTEDATA_KEY_MEMBERSHIP_TERMS_DEFAULT_VALUE);
    }

    public boolean setMembershipTerms(boolean val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(ROUTEDATA_KEY_MEMBERSHIP_TERMS, val);

        return editor.commit();
    }

    /**
     * Uses the literal key "CampUserID", which no constant above names. The getter and setter must
     * both keep this exact spelling.
     */
    public boolean setCampUserID(String val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("CampUserID", val);

        return editor.commit();
    }

    public String getCampUserID() {
        return mSharedPref.getString("CampUserID", "");
    }

    /**
     * Chooses the key from the language string: "en-US" and "zh-CN", compared case-insensitively,
     * map to their own keys, and any other value falls to the zh-TW key. After a language switch,
     * content saved under the previous language is not returned, and "" comes back until content
     * is saved again.
     */
    public String getMembershipTermsContent()
    {
        if(CommonUtilities.getLanguageLikeBrowser().equalsIgnoreCase("en-US")) {
            return mSharedPref.getString("MemberTermsContent_en-US", "");
        }
        else if(CommonUtilities.getLanguageLikeBrowser().equalsIgnoreCase("zh-CN")) {
            return mSharedPref.getString("MemberTermsContent_zh-CN", "");
        }
        else {
            return mSharedPref.getString("MemberTermsContent_zh-TW", "");
        }
    }

    /**
     * Writes only the current language's key, so content already saved for other languages stays
     * unchanged. Call it under the same language that getMembershipTermsContent will run under.
     */
    public boolean setMembershipTermsContent(String val) {
        SharedPreferences.Editor editor = mSharedPref.edit();

        if(CommonUtilities.getLanguageLikeBrowser().equalsIgnoreCase("en-US")) {
            editor.putString("MemberTermsContent_en-US", val);
        }
        else if(CommonUtilities.getLanguageLikeBrowser().equalsIgnoreCase("zh-CN")) {
            editor.putString("MemberTermsContent_zh-CN", val);
        }
        else {
            editor.putString("MemberTermsContent_zh-TW", val);
        }

        return editor.commit();
    }

    /**
     * Gson turns the stored JSON back into a UserDataModel. Before the first set, the empty
     * default gives Gson no JSON at all, and the result is null.
     */
    public UserDataModel getUserDataModel() {
        UserDataModel dataModel = new Gson().fromJson(mSharedPref.getString("UserDataModel", ""), UserDataModel.class);

        return dataModel;
    }
    /**
     * A new Gson is built on each call. A null argument is stored as the JSON text "null", which
     * reads back as null.
     */
    public boolean setUserDataModel(UserDataModel val) {
        SharedPreferences.Editor editor = mSharedPref.edit();

        editor.putString("UserDataModel", new Gson().toJson(val));

        return editor.commit();
    }

    /**
     * Mirrors getUserDataModel for the invoice rule. It returns null while nothing has been
     * stored.
     */
    public InvoiceRuleModel getInvoiceRuleModel() {
        InvoiceRuleModel dataModel = new Gson().fromJson(mSharedPref.getString("InvoiceRuleModel", ""), InvoiceRuleModel.class);

        return dataModel;
    }
    public boolean setInvoiceRuleModel(InvoiceRuleModel val) {
        SharedPreferences.Editor editor = mSharedPref.edit();

        editor.putString("InvoiceRuleModel", new Gson().toJson(val));

        return editor.commit();
    }

    public ArrayList<DepositCollectionModel> getDepositCollectionModel() {
        // The anonymous TypeToken subclass carries the full generic type, so Gson builds
        // DepositCollectionModel items rather than generic maps. The result is null while nothing
        // has been stored.
        Type listType = new TypeToken<ArrayList<DepositCollectionModel>>(){}.getType();
        return new Gson().fromJson(mSharedPref.getString("DepositCollectionModel", ""), listType);
    }
    public boolean setDepositCollectionModel(ArrayList<DepositCollectionModel> val) {
        SharedPreferences.Editor editor = mSharedPref.edit();

        editor.putString("DepositCollectionModel", new Gson().toJson(val));

        return editor.commit();
    }

    /**
     * The expire date is kept as an opaque string, with "" meaning none stored.
     */
    public String getDepositExpireDate() {
        return mSharedPref.getString("DepositExpireDate", "");
    }
    public boolean setDepositExpireDate(String val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("DepositExpireDate", val);

        return editor.commit();
    }

    public String getLastNoticeCreateDate() {
        // When nothing is stored, a fixed timestamp in "yyyy/MM/dd HH:mm:ss" form is returned as
        // the starting point.
        return mSharedPref.getString("LastNoticeCreateDate", "2018/01/01 00:00:00");
    }
    public boolean setLastNoticeCreateDate(String val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("LastNoticeCreateDate", val);

        return editor.commit();
    }

    public String getAfterCreateDate() {
        // The default is the device's current time in the same pattern, using the default time
        // zone. It is computed on every call and never saved, so repeated calls before a set each
        // return a later time.
        String currentTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        return mSharedPref.getString("AfterCreateDate", currentTime);
    }
    public boolean setAfterCreateDate(String val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("AfterCreateDate", val);

        return editor.commit();
    }

    /**
     * Returns "" until a reply date is stored.
     */
    public String getBeforeReplyDate() {
        return mSharedPref.getString("BeforeReplyDate", "");
    }
    public boolean setBeforeReplyDate(String val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("BeforeReplyDate", val);

        return editor.commit();
    }
    
    /**
     * Returns "" until a payment date is stored.
     */
    public String getPaymentDate() {
        return mSharedPref.getString("PaymentDate", "");
    }
    public boolean setPaymentDate(String val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("PaymentDate", val);

        return editor.commit();
    }

    /**
     * The count is stored exactly as given and reads as 0 until first set.
     */
    public int getNotification() {
        return mSharedPref.getInt("notification", 0);
    }
    public boolean setNotification(int val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt("notification", val);

        return editor.commit();
    }

    /**
     * The count is stored exactly as given and reads as 0 until first set.
     */
    public int getArticle() {
        return mSharedPref.getInt("article", 0);
    }
    public boolean setArticle(int val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt("article", val);

        return editor.commit();
    }

    /**
     * A value of 0 means no width has been recorded yet for this user.
     */
    public int getDisplayWidth() {
        return mSharedPref.getInt("DisplayWidth", 0);
    }
    public boolean setDisplayWidth(int val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt("DisplayWidth", val);

        return editor.commit();
    }

    /**
     * A value of 0 means no height has been recorded yet for this user.
     */
    public int getDisplayHeight() {
        return mSharedPref.getInt("DisplayHeight", 0);
    }
    public boolean setDisplayHeight(int val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt("DisplayHeight", val);

        return editor.commit();
    }

    /**
     * Defaults to true, so a user file that has never been written reports a logged-in state.
     */
    public boolean getLoginState() {
        return mSharedPref.getBoolean("LoginState", true);
    }

    public boolean setLoginState(boolean val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean("LoginState", val);

        return editor.commit();
    }

    /**
     * The token and its date sit under separate keys and are written independently. Callers update
     * both to keep them matched.
     */
    public String getJWTDate() {
        return mSharedPref.getString("JWTDate", "");
    }

    public boolean setJWTDate(String val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("JWTDate", val);

        return editor.commit();
    }

    /**
     * Returns "" until a token is stored.
     */
    public String getJWTToken() {
        return mSharedPref.getString("JWTToken", "");
    }

    public boolean setJWTToken(String val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("JWTToken", val);

        return editor.commit();
    }

    /**
     * Returns false until the flag is set.
     */
    public boolean getIsGuest() {
        return mSharedPref.getBoolean("IsGuest", false);
    }

    public boolean setIsGuest(boolean val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean("IsGuest", val);

        return editor.commit();
    }

    /**
     * Defaults to true, unlike the other flags below, which default to false.
     */
    public boolean getShowButton() {
        return mSharedPref.getBoolean("ShowButton", true);
    }

    public boolean setShowButton(boolean val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean("ShowButton", val);

        return editor.commit();
    }

    /**
     * Returns false until the flag is set.
     */
    public boolean getIsTransfer() {
        return mSharedPref.getBoolean("IsTransfer", false);
    }

    public boolean setIsTransfer(boolean val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean("IsTransfer", val);

        return editor.commit();
    }

    /**
     * Returns "" until a token is stored, separate from the JWT token key.
     */
    public String getAuthToken() {
        return mSharedPref.getString("AuthToken", "");
    }

    public boolean setAuthToken(String val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("AuthToken", val);

        return editor.commit();
    }

    /**
     * Returns "" until an owner id is stored.
     */
    public String getOwnerID() {
        return mSharedPref.getString("OwnerID", "");
    }

    public boolean setOwnerID(String val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("OwnerID", val);

        return editor.commit();
    }

    /**
     * Returns false until the flag is set.
     */
    public boolean getNeedFinish() {
        return mSharedPref.getBoolean("NeedFinish", false);
    }

    public boolean setNeedFinish(boolean val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean("NeedFinish", val);

        return editor.commit();
    }

    /**
     * Returns false until the flag is set. As this file is per user, each user has an independent
     * value.
     */
    public boolean getStartup() {
        return mSharedPref.getBoolean("Startup", false);
    }

    public boolean setStartup(boolean val) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean("Startup", val);

        return editor.commit();
    }
}
