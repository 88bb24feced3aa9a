/*
 * Holds one user's profile, the user type code string and the balance as plain strings, and moves
 * them between server replies, stored preferences and Android components. The JSON constructor
 * reads a server reply. The AppSharedPreference constructor rebuilds the object from saved keys.
 * The copy constructor and the Parcel pair duplicate it field by field. mApiUrl is filled only by
 * the preference constructor, and the other three construction paths leave it null. hasUserType
 * and addUserType work on a type string without an instance.
 */
package com.taltario.camp.qpay.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.taltario.camp.qpay.library.AppSharedPreference;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Parcelable {

    /**
     * A user's type field can hold several of these one-letter codes together, for example "BS".
     * Membership is tested with contains, so no code may appear inside another code.
     */
    public final static String USER_TYPE_BUYER_POINT = "B";
    public final static String USER_TYPE_SELLER_POINT = "S";
    public final static String USER_TYPE_BUYER_BID = "Z";
    public final static String USER_TYPE_SELLER_BID  = "Y";

    private String mLoginId;
    private String mUserSystemId;
    private String mNickName;
    private String mUserEmail;
    private String mUserFirstName;
    private String mUserLastName;
    private String mUserCity;
    private String mUserState;
    private String mUserZip;
    private String mUserAddress;
    private String mUserAddress2;
    private String mUserPhone;
    private String mUserFax;
    private String mUserCountry;
    private String mUserImage;
    private String mUserThumb;
    private String mAboutMe;
    private String mAgreePointBuyerDate;
    private String mAgreePointSellerDate;
    private String mAgreeBuyerDate;
    private String mAgreeSellerDate;

    /**
     * The concatenated USER_TYPE_ codes held by this user, such as "B" or "BZ".
     */
    private String mUserType;
    /**
     * Kept as text exactly as it was received; this class never parses it as a number.
     */
    private String mBalance;
    /**
     * Not written to a Parcel and not copied by the copy constructor.
     */
    private String mApiUrl;

    /**
     * Every key must be present, because getString throws JSONException on the first missing one
     * and the object is not built. getString also turns non-string values, such as a numeric
     * Balance, into their text form. ApiUrl is not read here.
     */
    public UserInfo(JSONObject jsonObj) throws JSONException {
        mLoginId = jsonObj.getString("LoginId");
        mUserSystemId = jsonObj.getString("UserSystemId");
        mNickName = jsonObj.getString("NickName");
        mUserEmail = jsonObj.getString("UserEmail");
        mUserFirstName = jsonObj.getString("UserFirstName");
        mUserLastName = jsonObj.getString("UserLastName");
        mUserCity = jsonObj.getString("UserCity");
        mUserState = jsonObj.getString("UserState");
        mUserZip = jsonObj.getString("UserZip");
        mUserAddress = jsonObj.getString("UserAddress");
        mUserAddress2 = jsonObj.getString("UserAddress2");
        mUserPhone = jsonObj.getString("UserPhone");
        mUserFax = jsonObj.getString("UserFax");
        mUserCountry = jsonObj.getString("UserCountry");
        mUserImage = jsonObj.getString("UserImage");
        mUserThumb = jsonObj.getString("UserThumb");
        mAboutMe = jsonObj.getString("AboutMe");
        mAgreePointBuyerDate = jsonObj.getString("AgreePointBuyerDate");
        mAgreePointSellerDate = jsonObj.getString("AgreePointSellerDate");
        mAgreeBuyerDate = jsonObj.getString("AgreeBuyerDate");
        mAgreeSellerDate = jsonObj.getString("AgreeSellerDate");
        mUserType = jsonObj.getString("UserType");
        mBalance = jsonObj.getString("Balance");
    }

    /**
     * Rebuilds the profile saved by AppSharedPreference.setUserInfo. A key that was never saved
     * comes back as an empty string, not null. The API URL comes from its own key, set through
     * setApiUrl.
     */
    public UserInfo(AppSharedPreference appSharedPreference) {
        mLoginId = appSharedPreference.getUserInfoLoginId();
        mUserSystemId = appSharedPreference.getUserInfoUserSystemId();
        mNickName = appSharedPreference.getUserInfoNickName();
        mUserEmail = appSharedPreference.getUserInfoUserEmail();
        mUserFirstName = appSharedPreference.getUserInfoUserFirstName();
        mUserLastName = appSharedPreference.getUserInfoUserLastName();
        mUserCity = appSharedPreference.getUserInfoUserCity();
        mUserState = appSharedPreference.getUserInfoUserState();
        mUserZip = appSharedPreference.getUserInfoUserZip();
        mUserAddress = appSharedPreference.getUserInfoUserAddress();
        mUserAddress2 = appSharedPreference.getUserInfoUserAddress2();
        mUserPhone = appSharedPreference.getUserInfoUserPhone();
        mUserFax = appSharedPreference.getUserInfoUserFax();
        mUserCountry = appSharedPreference.getUserInfoUserCountry();
        mUserImage = appSharedPreference.getUserInfoUserImage();
        mUserThumb = appSharedPreference.getUserInfoUserThumb();
        mAboutMe = appSharedPreference.getUserInfoUserAboutMe();
        mAgreePointBuyerDate = appSharedPreference.getUserInfoAgreePointBuyerDate();
        mAgreePointSellerDate = appSharedPreference.getUserInfoAgreePointSellerDate();
        mAgreeBuyerDate = appSharedPreference.getUserInfoAgreeBuyerDate();
        mAgreeSellerDate = appSharedPreference.getUserInfoAgreeSellerDate();
        mUserType = appSharedPreference.getUserInfoUserType();
        mBalance = appSharedPreference.getUserInfoBalance();
        mApiUrl = appSharedPreference.getApiUrl();
    }

    /**
     * Strings are immutable, so sharing the references is enough for a copy. mApiUrl is not
     * copied.
     */
    public UserInfo(UserInfo userInfo) {
        mLoginId = userInfo.getLoginId();
        mUserSystemId = userInfo.getUserSystemId();
        mNickName = userInfo.getNickName();
        mUserEmail = userInfo.getUserEmail();
        mUserFirstName = userInfo.getUserFirstName();
        mUserLastName = userInfo.getUserLastName();
        mUserCity = userInfo.getUserCity();
        mUserState = userInfo.getUserState();
        mUserZip = userInfo.getUserZip();
        mUserAddress = userInfo.getUserAddress();
        mUserAddress2 = userInfo.getUserAddress2();
        mUserPhone = userInfo.getUserPhone();
        mUserFax = userInfo.getUserFax();
        mUserCountry = userInfo.getUserCountry();
        mUserImage = userInfo.getUserImage();
        mUserThumb = userInfo.getUserThumb();
        mAboutMe = userInfo.getAboutMe();
        mAgreePointBuyerDate = userInfo.getAgreePointBuyerDate();
        mAgreePointSellerDate = userInfo.getAgreePointSellerDate();
        mAgreeBuyerDate = userInfo.getAgreeBuyerDate();
        mAgreeSellerDate = userInfo.getAgreeSellerDate();
        mUserType = userInfo.getUserType();
        mBalance = userInfo.getBalance();
    }

    public String getLoginId() {
        return mLoginId;
    }
    public String getUserSystemId() {
        return mUserSystemId;
    }
    public String getNickName() {
        return mNickName;
    }
    /**
     * Only the nickname and the balance have setters. Changing them here does not update the
     * stored preferences.
     */
    public void setNickName(String nickName) {
        mNickName = nickName;
    }
    public String getUserEmail() {
        return mUserEmail;
    }
    public String getUserFirstName() {
        return mUserFirstName;
    }
    public String getUserLastName() {
        return mUserLastName;
    }
    public String getUserCity() {
        return mUserCity;
    }
    public String getUserState() {
        return mUserState;
    }
    public String getUserZip() {
        return mUserZip;
    }
    public String getUserAddress() {
        return mUserAddress;
    }
    public String getUserAddress2() {
        return mUserAddress2;
    }
    public String getUserPhone() {
        return mUserPhone;
    }
    public String getUserFax() {
        return mUserFax;
    }
    public String getUserCountry() {
        return mUserCountry;
    }
    public String getUserImage() {
        return mUserImage;
    }
    public String getUserThumb() {
        return mUserThumb;
    }
    public String getAboutMe() {
        return mAboutMe;
    }
    public String getAgreePointBuyerDate() {
        return  mAgreePointBuyerDate ;
    }
    public String getAgreePointSellerDate() {
        return  mAgreePointSellerDate ;
    }
    public String getAgreeBuyerDate() {
        return  mAgreeBuyerDate ;
    }
    public String getAgreeSellerDate() {
        return  mAgreeSellerDate ;
    }
    public String getUserType() {
        return mUserType;
    }
    public String getBalance() {
        return mBalance;
    }
    public void setBalance(String value) { mBalance = value; }
    /**
     * Returns true only when userType is non-empty and contains checkType. For example, ("BS",
     * "S") gives true, while (null, "S") and ("", "S") give false.
     */
    public static boolean hasUserType(String userType, String checkType){
        if( userType != null && userType.length() > 0)
            if( userType.contains(checkType))
                return true;
            else return false;
        else return false;
    }
    /**
     * Returns userType unchanged when the code is already present, and otherwise appends the code,
     * treating null as empty. For example, ("B", "S") gives "BS", ("BS", "S") stays "BS", and
     * (null, "Z") gives "Z".
     */
    public static String addUserType(String userType, String addType){
        if( hasUserType(userType, addType))
            return userType;
        else
            if( userType == null )
                userType = "";
        return userType + addType;
    }

    /**
     * Returns an empty string when the nickname is null or equals the system id. For example, a
     * nickname and id that are both "U123" display as blank.
     */
    public String getDisplayNickName(){
        if( mNickName != null && !mNickName.equals(mUserSystemId) )
            return mNickName;
        else
            return "";
    }

    //////////////////////////////////////////////////////////////////////
    ///    Parcelable
    //////////////////////////////////////////////////////////////////////
    protected UserInfo(Parcel in) {
        // Reads the strings in exactly the order writeToParcel writes them. Adding, removing or
        // moving a field on one side only would shift every later value into the wrong field.
        mLoginId = in.readString();
        mUserSystemId = in.readString();
        mNickName = in.readString();
        mUserEmail = in.readString();
        mUserFirstName = in.readString();
        mUserLastName = in.readString();
        mUserCity = in.readString();
        mUserState = in.readString();
        mUserZip = in.readString();
        mUserAddress = in.readString();
        mUserAddress2 = in.readString();
        mUserPhone = in.readString();
        mUserFax = in.readString();
        mUserCountry = in.readString();
        mUserImage = in.readString();
        mUserThumb = in.readString();
        mAboutMe = in.readString();
        mAgreePointBuyerDate = in.readString();
        mAgreePointSellerDate = in.readString();
        mAgreeBuyerDate = in.readString();
        mAgreeSellerDate = in.readString();
        mUserType = in.readString();
        mBalance = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract with the Parcel constructor above, and mApiUrl is not
        // part of it.
        dest.writeString(mLoginId);
        dest.writeString(mUserSystemId);
        dest.writeString(mNickName);
        dest.writeString(mUserEmail);
        dest.writeString(mUserFirstName);
        dest.writeString(mUserLastName);
        dest.writeString(mUserCity);
        dest.writeString(mUserState);
        dest.writeString(mUserZip);
        dest.writeString(mUserAddress);
        dest.writeString(mUserAddress2);
        dest.writeString(mUserPhone);
        dest.writeString(mUserFax);
        dest.writeString(mUserCountry);
        dest.writeString(mUserImage);
        dest.writeString(mUserThumb);
        dest.writeString(mAboutMe);
        dest.writeString(mAgreePointBuyerDate);
        dest.writeString(mAgreePointSellerDate);
        dest.writeString(mAgreeBuyerDate);
        dest.writeString(mAgreeSellerDate);
        dest.writeString(mUserType);
        dest.writeString(mBalance);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android recreate UserInfo objects and arrays from a Parcel, as when one travels in an
     * Intent extra.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
