package com.syriza.cmp.restapi.notice;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.data.CmpJson;
import com.syriza.cmp.data.Notice;
import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.ConstantUtilities;
import com.syriza.cmp.restapi.RESTAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the platform for one page of the user's notices, newer or older than a known article.
 */
public class API_NoticeList extends RESTAPI {
	private static final String API = "CampApp/NoticeList";

	private static final String PARA_USER_ID = "UserId";
	private static final String PARA_USER_NAME = "UserName";
	private static final String PARA_IS_PREVIOUS = "IsPrevious";
	private static final String PARA_COUNT = "Count";
	private static final String PARA_LAST_ARTICLE_ID = "LastArticleId";
	private static final String PARA_COMMUNITY_ID = "CommunityId";
	private static final String PARA_KEYWORD = "Keyword";
	private static final String PARA_SERVICE_ID = "ServiceId";

	private String mUserId;
	private String mUserName;
	private boolean mIsPrevious;
	private int mCount;
	private long mLastArticleId;
	private String mCommunityId;
	private String mKeyword;
	private String mServiceId;

	private API_NoticeListCallBack mCallBack;

	/**
	 * @param isPrevious true for notices older than lastArticleId (loading more), false for newer
	 * ones
	 * @param count the most notices to return
	 * @param communityId only this community's notices, or null for all
	 * @param keyword only notices containing this text, or null for all
	 * @param serviceId the app's notification service id
	 */
	public API_NoticeList(Context context, String userId, String userName, boolean isPrevious, int count,
			long lastArticleId, String communityId, String keyword, String serviceId, boolean isShowProcessDialog) {
		super(context, getServiceURL_DEFAULT_SERVICE_URL1(context), API, isShowProcessDialog);
		mUserId = userId;
		mUserName = userName;
		mIsPrevious = isPrevious;
		mCount = count;
		mLastArticleId = lastArticleId;
		mCommunityId = communityId;
		mKeyword = keyword;
		mServiceId = serviceId;
	}

	public void setCallBack(API_NoticeListCallBack callBack) {
		mCallBack = callBack;
	}

	@Override
	public void onHandleResponse(Pair<Integer, String> response) {
		if (mCallBack != null) {
			ArrayList<Notice> notices = null;
			String errorMessage = null;
			// A null or non-200 response, or a reply that does not parse, gives a null list.
			if (response != null && response.first == 200) {
				try {
					CmpJson cmpJson = new CmpJson(response.second, CmpJson.PARA_DATA_TYPE_JSON_ARRAY);
					if (cmpJson.getCode().equals(CmpJson.PARA_SUCCESS_CODE)) {
						notices = new ArrayList<Notice>();
						JSONArray jsonArray = cmpJson.getArrayData();
						for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
							JSONObject json = jsonArray.getJSONObject(i);
							notices.add(new Notice(json.getInt("NoticeId"),
									json.optString("NoticeTitle"),
									json.optString("NoticeContent"),
									json.optString("NoticeShortContent"),
									json.optString("NoticeContentType"),
									json.optString("ReadStatus"),
									json.optString("CreateDate"),
									json.optString("DisplayPhoto"),
									json.isNull("ArticleId") ? null : Long.valueOf(json.getLong("ArticleId")),
									json.optString("AllowReply"),
									json.optString("CommunityId"),
									json.optString("CommunityName"),
									json.optString("CommunityAuthority"),
									json.optString("AppParameter")));
						}
					} else {
						errorMessage = cmpJson.getMessage();
					}
				} catch (Exception e) {
					notices = null;
				}
			}

			mCallBack.handleResponse(mContext, notices, errorMessage);
		}
	}

	public void post() {
		ArrayList<RESTHeader> requestHeader = new ArrayList<RESTHeader>();
		requestHeader.add(new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext)));
		requestHeader.add(new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext)));
		requestHeader.add(new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext)));

		ArrayList<Pair<String, String>> para = new ArrayList<Pair<String, String>>();
		para.add(new Pair<String, String>(PARA_USER_ID, mUserId));
		para.add(new Pair<String, String>(PARA_USER_NAME, mUserName));
		para.add(new Pair<String, String>(PARA_IS_PREVIOUS, mIsPrevious ? "Y" : "N"));
		para.add(new Pair<String, String>(PARA_COUNT, String.valueOf(mCount)));
		para.add(new Pair<String, String>(PARA_LAST_ARTICLE_ID, String.valueOf(mLastArticleId)));
		// The filters are left out when null.
		if (mCommunityId != null) {
			para.add(new Pair<String, String>(PARA_COMMUNITY_ID, mCommunityId));
		}
		if (mKeyword != null) {
			para.add(new Pair<String, String>(PARA_KEYWORD, mKeyword));
		}
		para.add(new Pair<String, String>(PARA_SERVICE_ID, mServiceId));

		// The reply arrives through onHandleResponse.
		super.postData(para, null, requestHeader);
	}

	public interface API_NoticeListCallBack {
		/**
		 * @param notices the page of notices, or null when the call failed
		 * @param errorMessage the server's message when it refused the call, otherwise null
		 */
		void handleResponse(Context context, ArrayList<Notice> notices, String errorMessage);
	}
}
