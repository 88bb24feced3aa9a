/*
 * Holds the details of one overtime car request: date, schedule time, apply key, map file, line
 * memo, line and stop names, company and user ids, standby file fields, and lists of members and
 * contacts. An instance can be built in three ways: from explicit values, from a JSON object, or
 * from a Parcel through CREATOR. In the JSON path, the member and contact lists arrive as strings
 * that are parsed again as JSON arrays. writeToParcel and the Parcel constructor must handle the
 * fields in the same order, or the values land in the wrong fields.
 */
package com.taltario.camp.qpay.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OvertimeCarDetail implements Parcelable {

    private String mOverTimeDate;
    private String mScheduleTime;
    private String mOverTimeApplyKey;
    private String mMapFile;
    private String mLineMemo;
    private String mLineName;
    private String mStopName;
    private ArrayList<MemberInfo> mMembers;
    private ArrayList<ContactInfo> mContacts;
    private String mCompanyId;
    private String mCompanyName;
    private String mCAMPUserId;

    private String mStandByFileUrl;
    private String mStandByFile;
    private String mStandByFileContentType;


    public  String getOverTimeDate(){return mOverTimeDate;}
    public String getScheduleTime(){return mScheduleTime;}
    public String getOverTimeApplyKey(){return mOverTimeApplyKey;}
    public String getMapFile(){return mMapFile;}
    public String getLineMemo(){return mLineMemo;}
    public String getLineName(){return mLineName;}
    public String getStopName(){return mStopName;}
    public ArrayList<MemberInfo> getMembers() {return mMembers;}
    public ArrayList<ContactInfo> getContacts(){return mContacts;}
    public String getCompanyId(){return mCompanyId;}
    public String getCompanyName(){return mCompanyName;}
    public String getCAMPUserId(){return mCAMPUserId;}
    public String getStandByFileUrl(){return mStandByFileUrl;}
    public String getStandByFile(){return mStandByFile;}
    public String getStandByFileContentType(){return mStandByFileContentType;}


    /**
     * Stores every argument as given, so the two lists stay shared with the caller and later
     * changes on either side are seen by both.
     */
    public OvertimeCarDetail(String _OverTimeDate, String _ScheduleTime,
                             String _OverTimeApplyKey, String  _MapFile,
                             String _LineMemo, String _LineName, String _StopName, ArrayList<MemberInfo> _Members,
                             ArrayList<ContactInfo> _Contacts, String _CompanyId, String _CompanyName, String _CAMPUserId,
                             String _StandByFileUrl, String _StandByFile, String _StandByFileContentType){
        this.mOverTimeDate = _OverTimeDate;
        this.mScheduleTime = _ScheduleTime;
        this.mOverTimeApplyKey = _OverTimeApplyKey;
        this.mMapFile = _MapFile;
        this.mLineMemo = _LineMemo;
        this.mLineName = _LineName;
        this.mStopName = _StopName;
        this.mMembers = _Members;
        this.mContacts = _Contacts;
        this.mCompanyId = _CompanyId;
        this.mCompanyName = _CompanyName;
        this.mCAMPUserId = _CAMPUserId;
        this.mStandByFileUrl = _StandByFileUrl;
        this.mStandByFile = _StandByFile;
        this.mStandByFileContentType = _StandByFileContentType;
    }


    /**
     * Every key is read with getString, so a missing key throws JSONException and no object is
     * created.
     */
    public OvertimeCarDetail(JSONObject jsonObjectOvertimeCarDetail) throws JSONException {

        mCompanyId = jsonObjectOvertimeCarDetail.getString("CompanyId");
        mCompanyName = jsonObjectOvertimeCarDetail.getString("CompanyName");
        mCAMPUserId = jsonObjectOvertimeCarDetail.getString("CAMPUserId");

        mOverTimeDate = jsonObjectOvertimeCarDetail.getString("OverTimeDate");
        mScheduleTime = jsonObjectOvertimeCarDetail.getString("ScheduleTime");
        mOverTimeApplyKey = jsonObjectOvertimeCarDetail.getString("OverTimeApplyKey");
        mMapFile = jsonObjectOvertimeCarDetail.getString("MapFile");
        mLineMemo = jsonObjectOvertimeCarDetail.getString("LineMemo");
        mLineName = jsonObjectOvertimeCarDetail.getString("LineName");
        mStopName = jsonObjectOvertimeCarDetail.getString("StopName");
        // The list is created before parsing, so an empty member array leaves an empty list rather
        // than null.
        mMembers = new ArrayList<MemberInfo>();

        mStandByFileUrl = jsonObjectOvertimeCarDetail.getString("StandByFileUrl");
        mStandByFile = jsonObjectOvertimeCarDetail.getString("StandByFile");
        mStandByFileContentType = jsonObjectOvertimeCarDetail.getString("StandByFileContentType");


        // MemberInfo is read as text and parsed into a JSONArray, so text that is not a valid
        // array throws JSONException.
        String _MemberInfo = jsonObjectOvertimeCarDetail.getString("MemberInfo");
        JSONArray ja = new JSONArray(_MemberInfo);

        if (ja.length()>0) {
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                // Each element must carry all seven keys; they are passed in MemberInfo's
                // constructor order: employee id, Chinese name, English name, department id and
                // name, extension, and member user id.
                mMembers.add(new MemberInfo(jo.getString("EmployeeId"), jo.getString("ChineseName"), jo.getString("EnglishName"), jo.getString("DepartmentId"), jo.getString("DepartmentName"), jo.getString("ExtensionNumber"), jo.getString("MemberUserId"))  );
            }

        }




        // Parsed the same way as members, after all scalar fields are set, so a failure here still
        // aborts the whole constructor.
        mContacts = new ArrayList<ContactInfo>();
        String _ContactInfo = jsonObjectOvertimeCarDetail.getString("ContactInfo");
        JSONArray jb = new JSONArray(_ContactInfo);
        if (jb.length()>0) {
            for (int i = 0; i < jb.length(); i++) {
                JSONObject jo = jb.getJSONObject(i);

                // contacts without a name are skipped
                String nameContact = jo.getString("Name");
                // Only an exactly empty Name is skipped; a name of spaces is kept.
                if (!nameContact.equals("")) {
                    mContacts.add(new ContactInfo(jo.getString("Name"), jo.getString("PhoneNumber"), jo.getString("ContactUserId"))  );
                }

            }

        }
    }// end public OvertimeCarDetail(JSONObject jsonObjectOvertimeCarDetail) throws JSONException {



    /**
     * Reads the fields in the exact order writeToParcel writes them. If a read throws, the
     * exception is logged and every later field stays null, so a partly filled object is returned.
     */
    private OvertimeCarDetail(Parcel in) {
        try {
            this.mOverTimeDate      = in.readString();
            this.mScheduleTime      = in.readString();
            this.mOverTimeApplyKey  = in.readString();
            this.mMapFile           = in.readString();
            this.mLineMemo          = in.readString();
            this.mLineName          = in.readString();
            this.mStopName          = in.readString();
            // The element class's loader lets the Parcel rebuild list items that writeList wrote
            // by value.
            this.mMembers           = in.readArrayList(MemberInfo.class.getClassLoader());
            this.mContacts          = in.readArrayList(ContactInfo.class.getClassLoader());
            this.mCompanyId         = in.readString();
            this.mCompanyName       = in.readString();
            this.mCAMPUserId        = in.readString();
            this.mStandByFileUrl    = in.readString();
            this.mStandByFile       = in.readString();
            this.mStandByFileContentType = in.readString();
        }catch(Exception e){
            Log.e("parcelable error", "Commodity:"+e.toString());
        }
    }// end private OvertimeCarDetail(Parcel in) {

    /**
     * Field order here is the wire format read back by the private Parcel constructor; reorder
     * both together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mOverTimeDate);
        dest.writeString(this.mScheduleTime);
        dest.writeString(this.mOverTimeApplyKey);
        dest.writeString(this.mMapFile);
        dest.writeString(this.mLineMemo);
        dest.writeString(this.mLineName);
        dest.writeString(this.mStopName);
        // writeList writes each element by value, so every MemberInfo and ContactInfo must be a
        // type a Parcel can write.
        dest.writeList(this.mMembers);
        dest.writeList(this.mContacts);
        dest.writeString(this.mCompanyId);
        dest.writeString(this.mCompanyName);
        dest.writeString(this.mCAMPUserId);
        dest.writeString(this.mStandByFileUrl);
        dest.writeString(this.mStandByFile);
        dest.writeString(this.mStandByFileContentType);
    }


    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this factory to rebuild instances from a Parcel and to size arrays of them.
     */
    public static final Creator<OvertimeCarDetail> CREATOR = new Creator<OvertimeCarDetail>() {
        @Override
        public OvertimeCarDetail createFromParcel(Parcel in) {
            return new OvertimeCarDetail(in);
        }

        @Override
        public OvertimeCarDetail[] newArray(int size) {
            return new OvertimeCarDetail[size];
        }
    };
}
