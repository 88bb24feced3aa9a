/*
 * Changes a user's password by posting the user id and the old and new passwords to
 * CAMPApp/UpdatePassword, then passes the outcome to a callback together with the stored context.
 * Unlike the CmpJson replies in the other request classes here, this reply is parsed as one flat
 * JSON object holding "Success" and "Exception". The silence flag goes straight to the base
 * constructor. post passes a string resource as the second postData argument where the others pass
 * null.
 */
package com.syriza.cmp.restapi.login;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.R;
import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.ConstantUtilities;
import com.syriza.cmp.restapi.RESTAPI;

import java.util.ArrayList;

import org.json.JSONObject;

public class API_UpdatePassword extends RESTAPI {
    private static final String PARA_USERID = "UserId";
    private static final String PARA_OLDPASSWORD = "OldPassword";
    private static final String PARA_NEWPASSWORD = "NewPassword";

    /**
     * Reply keys, read directly from the top-level JSON object rather than from a data section.
     */
    private static final String PARA_EXCEPTION = "Exception";
    private static final String PARA_SUCCESS = "Success";

    private static final String API = "CAMPApp/UpdatePassword";
    private static final String TAG = "API_UpdatePassword";

    private API_UpdatePasswordCallBack mCallBack;


    String mCampUserId;
    String mOldPassword;
    String mNewPasswrod;
    /**
     * Declared here and set in the constructor, this field hides any inherited field of the same
     * name; post and onHandleResponse in this class read this one.
     */
    Context mContext;

    public API_UpdatePassword(Context context, String campUserId, String oldPassword, String newPassword, boolean silence)  {
        super(context, getServiceURL_DEFAULT_SERVICE_URL1(context), API, silence);
        mContext = context;
        mCampUserId = campUserId;
        mOldPassword = oldPassword;
        mNewPasswrod = newPassword;
    }

    public interface API_UpdatePasswordCallBack
    {
        /**
         * The first argument is the context given to the constructor, so the handler can use it
         * without keeping its own reference.
         */
        public void handleResponse(Context context, boolean success, String errorMsg);
    }

    public void setCallBack(API_UpdatePasswordCallBack callBack) {
        this.mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> response) {
        if(mCallBack != null) {
            boolean success = false;
            String errorMsg = "";

            if(response != null && response.first == 200) {
                try {
                    JSONObject mainResponse = new JSONObject(response.second);
                    // Success is assigned before "Exception" is read, so a reply of
                    // {"Success":true} makes getString throw after success is set; the callback
                    // then gets true with errorMsg still "".
                    success = mainResponse.getBoolean(PARA_SUCCESS);
                    errorMsg = mainResponse.getString(PARA_EXCEPTION);

                } catch (Exception ex) {
                    // Failures are logged under TAG and not rethrown, so the callback below still
                    // runs.
                    Log.e(TAG, ex.getLocalizedMessage(), ex);
                }
            }
            this.mCallBack.handleResponse(mContext, success, errorMsg);
        }

    }

    public void post() {
        // Headers
        ArrayList<RESTHeader> headers = new ArrayList<>();
        headers.add(new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext)));
        headers.add(new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext)));
        headers.add(new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext)));

        // Parameters
        ArrayList<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair(PARA_USERID, mCampUserId));
        parameters.add(new Pair(PARA_OLDPASSWORD, mOldPassword));
        parameters.add(new Pair(PARA_NEWPASSWORD, mNewPasswrod));

        // The second argument is the R.string.process_message_update text; the other request
        // classes in this package pass null in that position.
        super.postData(parameters, mContext.getString(R.string.process_message_update), headers);
    }


}
