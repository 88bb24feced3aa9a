/*
 * Fetches the login-page branding for a company (short and long descriptions, logo path and name)
 * from "CAMPApp/GetCompanyInformation". The company id and a check code from UserTokenHelper are
 * fixed in the URL at construction. The callback receives the company id back along with the
 * parsed CompanyInformation, or null on any failure. Call setCallBack before get().
 */
package com.syriza.cmp.restapi.login;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.data.CmpJson;
import com.syriza.cmp.data.CompanyInformation;
import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.ConstantUtilities;
import com.syriza.cmp.library.UserTokenHelper;
import com.syriza.cmp.restapi.RESTAPI;

import java.util.ArrayList;

import org.json.JSONObject;

public class API_GetCompanyInformation extends RESTAPI {
    private static final String API = "CAMPApp/GetCompanyInformation?CompanyId=";
    private API_GetCompanyInformationCallBack mGetCompanyInformationTaskCallBack;
    private String mCompanyId;
    public API_GetCompanyInformation(Context context,String companyId) {
        // The check code is worked out once here, from the context and company id. A later change
        // to whatever it depends on is not reflected until a new instance is built.
        super(context, getServiceURL_DEFAULT_SERVICE_URL1(context), API+companyId+"&checkCode="+ UserTokenHelper.getCheckCode(context,companyId),false,false);
        mCompanyId = companyId;
    }

    public interface API_GetCompanyInformationCallBack {
        void handleResponse(String companyId,CompanyInformation companyInformation);
    }

    public void setCallBack(API_GetCompanyInformationCallBack callBack) {
        this.mGetCompanyInformationTaskCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> result) {
        if(mGetCompanyInformationTaskCallBack != null) {
            // Null is passed on for a null result, a non-200 status, a non-"0" code, or any of the
            // four keys missing.
            CompanyInformation companyInformation=null;
            if(result != null&&result.first==200) {
                try {
                    CmpJson cmpJson = new CmpJson(result.second, "1");
                    if(cmpJson.getCode().equals("0")) {
                        JSONObject json = cmpJson.getData();
                        companyInformation=new CompanyInformation(
                                json.getString("LoginShortDescription"),
                                json.getString("LoginLongDescription"),
                                json.getString("CompanyLogoPath"),
                                json.getString("CompanyName"));
                    }
                } catch (Exception e) {
                }
            }
            // The id stored at construction goes back with the reply, so a caller with several
            // requests in flight can match each reply to its company.
            mGetCompanyInformationTaskCallBack.handleResponse(mCompanyId,companyInformation);
        }
    }

    public void get() {
        ArrayList<RESTHeader> header = new ArrayList<>();

        header.add(new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext)));
        header.add(new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext)));
        header.add(new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext)));
        super.getData(null, header);
    }
}
