/*
 * Fetches the user agreement from "User/Agreement" in a language chosen from the device locale and
 * returns it to a callback as an AgreementData, or null. The language code is fixed in the URL
 * when the object is built, so a later locale change has no effect on an existing instance. get()
 * sends the request with the usual container, authentication and role headers.
 */
package com.syriza.cmp.restapi.login;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.data.AgreementData;
import com.syriza.cmp.data.CmpJson;
import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.ConstantUtilities;
import com.syriza.cmp.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class API_GetAgreement extends RESTAPI {
    private static final String API = "User/Agreement?Language=";
    private API_GetAgreementCallBack mGetAgreementCallBack;

    public API_GetAgreement(Context context) {
        // getLanguageLikeBrowser is static because it runs in the super(...) argument, before the
        // instance exists.
        super(context, getServiceURL_DEFAULT_SERVICE_URL1(context), API+getLanguageLikeBrowser(),false,false);
    }

    public void setCallBack(API_GetAgreementCallBack callBack) {
        this.mGetAgreementCallBack = callBack;
    }

    public interface API_GetAgreementCallBack {
        void handleResponse(AgreementData agreementData);
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> result) {
        if(mGetAgreementCallBack != null) {
            AgreementData agreementData = null;
            if(result != null&&result.first==200) {
                try {
                    CmpJson cmpJson = new CmpJson(result.second, "1");
                    if(cmpJson.getCode().equals("0")) {
                        JSONObject agreementJson = cmpJson.getData();
                        // The fields fill a local object that is assigned only after all six are
                        // read. The callback therefore gets either a complete AgreementData or
                        // null, never a partial one.
                        AgreementData parsedData = new AgreementData();
                        parsedData.Id = agreementJson.getString("Id");
                        parsedData.AgreementTitle = agreementJson.getString("AgreementTitle");
                        parsedData.AgreementContent = agreementJson.getString("AgreementContent");
                        parsedData.Type = agreementJson.getString("Type");
                        parsedData.Version = agreementJson.getString("Version");
                        parsedData.Language = agreementJson.getString("Language");
                        agreementData = parsedData;
                    }
                } catch (Exception e) {
                }
            }
            mGetAgreementCallBack.handleResponse(agreementData);
        }
    }

    public void get() {
        ArrayList<RESTHeader> header = new ArrayList<>();

        header.add(new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext)));
        header.add(new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext)));
        header.add(new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext)));
        super.getData(null, header);
    }

    /**
     * Only "en-US", "zh-CN" and "zh-TW" can be returned. For example, zh_CN or zh_cn gives
     * "zh-CN", zh_TW or zh_HK gives "zh-TW", and en_GB or ja_JP gives "en-US".
     */
    public static String getLanguageLikeBrowser(){
        String languageCode = Locale.getDefault().getLanguage();
        if(!languageCode.equals("en")){
            if(languageCode.equals("zh")){
                // The country check ignores case, so "CN" and "cn" both pick simplified Chinese.
                // Any other country, including an empty one, picks "zh-TW".
                if (Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    languageCode="zh-CN";
                }else{
                    languageCode="zh-TW";
                }
                return languageCode;
            }
        }
        languageCode = "en-US";
        return languageCode;
    }
}
