/*
 * Loads a list of lookup items (value, display text and order) for one of three named categories
 * from "CampApp/GetItems", in the device's language. Unlike the other endpoints in this package,
 * the reply body is parsed as a bare JSON array rather than through CmpJson. The callback gets the
 * list, or null when no 200 reply came back.
 */
package com.syriza.cmp.restapi.login;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.ConstantUtilities;
import com.syriza.cmp.restapi.RESTAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class API_GetItems extends RESTAPI {
    public static class Item{
        public String ItemValue;
        public String ItemText;
        /**
         * OrderBy is stored as sent by the server. The list keeps the array order and is not
         * sorted by it here.
         */
        public int OrderBy;
        public Item(String itemValue,String itemText,int orderBy){
            ItemValue=itemValue;
            ItemText=itemText;
            OrderBy=orderBy;
        }

        @Override
        public String toString() {
            return ItemText;
        }
    }
    private static final String API = "CampApp/GetItems";
    public enum ItemName {
        MobileCountryCode,
        PasswordRule,
        MFANoticeMsg
    }
    private ItemName mItemName;
    private API_GetItemsCallBack mCallBack;

    public API_GetItems(Context context, ItemName name) {
        super(context, RESTAPI.getServiceURL_DEFAULT_SERVICE_URL1(context), API, false,false);
        mItemName = name;
    }

    public interface API_GetItemsCallBack {
        void handleResponse(ArrayList<Item> items);
    }

    public void setCallBack(API_GetItemsCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> response) {
        if(mCallBack != null) {
            ArrayList<Item> items = null;
            if(response != null&&response.first==200) {
                try {
                    // The list is created before parsing. A 200 reply whose element breaks partway
                    // gives the items read so far, an empty array gives an empty list, and invalid
                    // JSON gives an empty list.
                    items = new ArrayList<>();
                    JSONArray jsonArray = new JSONArray(response.second);
                    if(jsonArray.length()>0){
                        for(int index=0;index<jsonArray.length();index++){
                            JSONObject json=jsonArray.getJSONObject(index);
                            items.add(new Item(json.getString("ItemValue"),
                                    json.getString("ItemText"),
                                    json.getInt("OrderBy")));
                        }
                    }
                } catch (Exception e) {
                }
            }
            mCallBack.handleResponse(items);
        }
    }

    public void post() {
        ArrayList<RESTHeader> header = new ArrayList<>();
        header.add(new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext)));
        header.add(new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext)));
        header.add(new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext)));
        ArrayList<Pair<String, String>> nameValuePairs = new ArrayList<>();
        // The category is sent by its enum constant name, e.g. "PasswordRule", so renaming a
        // constant changes the request.
        nameValuePairs.add(new Pair("ItemName", mItemName.name()));
        // The language comes from CommonUtilities, not from the similar static method on the
        // agreement request.
        nameValuePairs.add(new Pair("LanguageId", CommonUtilities.getLanguageLikeBrowser()));
        super.postData(nameValuePairs, null, header);
    }
}
