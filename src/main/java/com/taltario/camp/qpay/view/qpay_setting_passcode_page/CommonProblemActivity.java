/*
 * Shows a list of FAQ entries fetched from the server, drawing each entry as a row of views added
 * by hand to a ConstraintLayout instead of through a list adapter. onCreate reads the user from
 * preferences, sets up the action bar and calls setUI, which posts the FAQ request. The request
 * callback stores the result in noticeList and calls setCommonProblemclassification once per
 * entry. Each call returns the id of its row's divider, and that id is passed to the next call so
 * the rows stack downward. The search button filters noticeList and rebuilds the rows the same
 * way, and enabled rows open CommonProblemDetailActivity when tapped.
 */
package com.taltario.camp.qpay.view.qpay_setting_passcode_page;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.syriza.cmp.library.CommonUtilities;
import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.NotificationHelper;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.Announcement;
import com.taltario.camp.qpay.data.FAQListModel;
import com.taltario.camp.qpay.data.FaqCollectionModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.mycar.API_FAQ_FAQList;

import java.util.ArrayList;

public class CommonProblemActivity extends AppCompatActivity {
    private static final int PARA_LOAD_COUNT = 20;

    /**
     * Announcement list that setData replaces and getNoticeMore appends to; it is separate from
     * noticeList, which drives the FAQ rows.
     */
    private ArrayList<Announcement> mNoticeList = new ArrayList<>();
    private String mCurrentUser;
    private String mCurrentUserName;
    private String mCompanyId;
    private TextView mTextViewEmpty;
    private String mUrl;
    private Context context;

    private WebView webPage = null;

    private boolean webviewDoneWork;

    private ProgressDialog mProgressDialog = null;

    public static CommonProblemActivity newInstance() {
        return new CommonProblemActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_common_problem_list);
        AppSharedSystemPreference sysPreference = new AppSharedSystemPreference(this);
        mCurrentUser = sysPreference.getCurrentUser();
        mCurrentUserName = sysPreference.getChineseName();
        // Falls back to the English name when the Chinese name is empty; getChineseName must not
        // return null, since length() is called on it directly.
        if (mCurrentUserName.length() == 0)
        {
            mCurrentUserName = sysPreference.getEnglishName();
        }
        // Must be set before setUI, because the request, the row builder and the search all use
        // this field.
        context = this;
        CommonFunction commonFunction = new CommonFunction();
        commonFunction.setActionBarAndStatusBarAndArrow(this,this,R.string.txt_common_problem,getResources());
        setUI();
    }
    EditText searchName;

    /**
     * Last full FAQ collection from the server; getSearchResult filters this list, so a search
     * made before the response arrives finds nothing.
     */
    ArrayList<FaqCollectionModel> noticeList = new ArrayList<>();

    Display display;

    /* 螢幕尺寸*/
    int ScreenWidth = 0;
    /**
     * Pixel size used for the divider width, the question text width and the error dialog; it is
     * refreshed in each callback and in each row build.
     */
    int ScreenHeight = 0;

    ConstraintLayout constraintLayout_common_problem_classification;
    public void setUI() {
        searchName = findViewById(R.id.search_edit_text);
        mTextViewEmpty = findViewById(android.R.id.empty);
        constraintLayout_common_problem_classification = findViewById(R.id.constraintLayout_common_problem_classification);
        // The request runs asynchronously; rows are only added once handleResponse is called.
        final API_FAQ_FAQList faqListRequest = new API_FAQ_FAQList(context,false);
        faqListRequest.setCallBack(new API_FAQ_FAQList.API_FAQ_FAQListCallBack() {
           public void handleResponse(Context context, FAQListModel data, String errorMsg){
               String companyId = new AppSharedSystemPreference(context).getCompanyID();
               final AppSharedRouteData shareData = new AppSharedRouteData(context.getApplicationContext(),companyId);
               // Prefers the size cached in AppSharedRouteData; on first use it reads the default
               // display and caches the result for later screens.
               if (shareData.getDisplayWidth() > 0 && shareData.getDisplayWidth() > 0) {
                   ScreenWidth = shareData.getDisplayWidth();
                   ScreenHeight = shareData.getDisplayHeight();
               } else {
                   display = getWindowManager().getDefaultDisplay();
                   ScreenWidth = display.getWidth();
                   ScreenHeight = display.getHeight();
                   shareData.setDisplayWidth(display.getWidth());
                   shareData.setDisplayHeight(display.getHeight());
               }
               // Rows are built only for a non-empty collection; otherwise a dialog appears only
               // if errorMsg is non-empty, and with no message the screen stays blank.
               if(data != null && data.getFaqCollection() != null && data.getFaqCollection().size() > 0) {
                   noticeList = data.getFaqCollection();
                   // temp starts at 0, which equals ConstraintSet.PARENT_ID, so the first row
                   // anchors to the top of the container.
                   int temp = 0;
                   int bottomLineId = View.generateViewId();
                   for(FaqCollectionModel mFaqCollectionModel : data.getFaqCollection()){
                       // Each call returns the divider id of the row it just added, and the next
                       // row anchors to it; each entry's enable flag is passed as "Y" or "N".
                       temp = setCommonProblemclassification(constraintLayout_common_problem_classification, temp, 0, bottomLineId, mFaqCollectionModel,mFaqCollectionModel.getEnable()?"Y":"N");
                   }
               }else{
                   //顯示錯誤訊息
                   if(errorMsg != null && !errorMsg.isEmpty()) {
                       CommonFunction mCommonFunction = new CommonFunction();
                       // The confirm button both dismisses the dialog and closes the screen,
                       // because there is nothing to show without data.
                       final Dialog mDialog = mCommonFunction.showProgressDialog(ScreenWidth, ScreenHeight, context, errorMsg);
                       View btn = mDialog.findViewById(R.id.btn_confirm);
                       btn.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {
                               mDialog.dismiss();
                               finish();
                           }
                       });
                       // Showing a dialog on a finishing activity can fail with a bad window
                       // token, so it is shown only while the activity is alive.
                       if (!((Activity) context).isFinishing()) {
                           mDialog.show();
                       }
                   }
               }
           }
        });
        faqListRequest.isShowErrorMessage(false);
        faqListRequest.post();


        float scale = context.getResources().getDisplayMetrics().density;
        btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Filters using the text present at the moment of the click; typing alone does not
                // trigger a search.
                getSearchResult(searchName.getText().toString());
            }
        });
    }

    Button btnSearch;

    /**
     * Adds one FAQ row below the row whose divider id is temp, or at the top when temp is 0, and
     * returns this row's divider id for the next call. The row holds an arrow image taken from the
     * arrowid resource, a 1dp divider, a next-page icon and a text block. For an enabled row it
     * also adds a tap overlay. selectType "Y" marks an enabled row; any other value draws the row
     * grey with no overlay.
     */
    private int setCommonProblemclassification(ConstraintLayout constraintLayout_common_problem_classification,int temp,int arrowid, int bottomLineId, final FaqCollectionModel announcement,String selectType) {
        // Screen size is resolved again for every row, so all rows share the cached width.
        String companyId = new AppSharedSystemPreference(context).getCompanyID();
        final AppSharedRouteData shareData = new AppSharedRouteData(context.getApplicationContext(),companyId);
        if (shareData.getDisplayWidth() > 0 && shareData.getDisplayWidth() > 0) {
            ScreenWidth = shareData.getDisplayWidth();
            ScreenHeight = shareData.getDisplayHeight();
        } else {
            display = getWindowManager().getDefaultDisplay();
            ScreenWidth = display.getWidth();
            ScreenHeight = display.getHeight();
            shareData.setDisplayWidth(display.getWidth());
            shareData.setDisplayHeight(display.getHeight());
        }
        CommonFunction commonFunction = new CommonFunction();

        int arrowId = View.generateViewId();
        // The arrow's 40dp height sets the row height: 15dp top margin, 40dp arrow, then a divider
        // 15dp below it, which gives 70dp from one divider to the next.
        ConstraintLayout.LayoutParams arrowParams = new ConstraintLayout.LayoutParams(commonFunction.pxFromDp(this,0f), commonFunction.pxFromDp(this,40f));
        ImageView arrowView = new ImageView(this);
        arrowView.setImageResource(arrowid);
        arrowView.setId(arrowId);
        arrowView.setLayoutParams(arrowParams);
        constraintLayout_common_problem_classification.addView(arrowView);
        ConstraintSet arrowConstraints = new ConstraintSet();
        // Each ConstraintSet is cloned after addView so that constraints already set on earlier
        // views are kept when applyTo rewrites the layout.
        arrowConstraints.clone(constraintLayout_common_problem_classification);
        arrowConstraints.connect(arrowView.getId(), ConstraintSet.TOP, temp, ConstraintSet.TOP,commonFunction.pxFromDp(this,15f));
        arrowConstraints.connect(arrowView.getId(), ConstraintSet.LEFT, 0, ConstraintSet.LEFT, commonFunction.pxFromDp(this,15f));
        arrowConstraints.applyTo(constraintLayout_common_problem_classification);
        int dividerId = View.generateViewId();
        // The divider is ScreenWidth pixels wide and 1dp tall, with a 30dp left margin.
        ConstraintLayout.LayoutParams LayoutParams7 = new ConstraintLayout.LayoutParams(ScreenWidth,commonFunction.pxFromDp(this,1f));
        View divider = new View(this);
        divider.setBackgroundColor(Color.parseColor("#C9C9CE"));
        divider.setId(dividerId);
        divider.setLayoutParams(LayoutParams7);
        constraintLayout_common_problem_classification.addView(divider);
        ConstraintSet dividerConstraints = new ConstraintSet();
        dividerConstraints.clone(constraintLayout_common_problem_classification);
        // The divider hangs 15dp below the arrow, and its id becomes the anchor for the next row.
        dividerConstraints.connect(dividerId, ConstraintSet.TOP,arrowId, ConstraintSet.BOTTOM,commonFunction.pxFromDp(this,15f));
        dividerConstraints.connect(dividerId, ConstraintSet.LEFT, 0, ConstraintSet.LEFT,commonFunction.pxFromDp(this,30f));
        dividerConstraints.applyTo(constraintLayout_common_problem_classification);
        int nextpage = View.generateViewId();
        ConstraintLayout.LayoutParams methodsParams7 = new ConstraintLayout.LayoutParams(commonFunction.pxFromDp(this,20f), commonFunction.pxFromDp(this,20f));
        ImageView nextPageIcon = new ImageView(this);
        // The icon image depends on whether the row is enabled; the same "Y" test sets the text
        // colours below.
        if (selectType.equals("Y")) {
            nextPageIcon.setImageResource(R.mipmap.img_nextpage);
        } else {
            nextPageIcon.setImageResource(R.mipmap.img_nextpage_gray);
        }
        nextPageIcon.setId(nextpage);
        nextPageIcon.setLayoutParams(methodsParams7);
        constraintLayout_common_problem_classification.addView(nextPageIcon);
        ConstraintSet nextIconConstraints = new ConstraintSet();
        nextIconConstraints.clone(constraintLayout_common_problem_classification);
        // Tying the icon's top to the previous divider and its bottom to this divider centres it
        // vertically in the row; the text block below is placed the same way.
        nextIconConstraints.connect(nextPageIcon.getId(), ConstraintSet.TOP, temp, ConstraintSet.TOP,0);
        nextIconConstraints.connect(nextPageIcon.getId(), ConstraintSet.BOTTOM, dividerId, ConstraintSet.BOTTOM,0);
        nextIconConstraints.connect(nextPageIcon.getId(), ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT, commonFunction.pxFromDp(this,15f));
        nextIconConstraints.applyTo(constraintLayout_common_problem_classification);
        int textBlockId = View.generateViewId();
        ConstraintLayout.LayoutParams methodsParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout textBlock = new LinearLayout(this);
        textBlock.setId(textBlockId);
        textBlock.setLayoutParams(methodsParams);
        textBlock.setOrientation(LinearLayout.VERTICAL);
        constraintLayout_common_problem_classification.addView(textBlock);
        ConstraintSet textBlockConstraints = new ConstraintSet();
        textBlockConstraints.clone(constraintLayout_common_problem_classification);
        textBlockConstraints.connect(textBlock.getId(), ConstraintSet.TOP, temp, ConstraintSet.TOP,0);
        textBlockConstraints.connect(textBlock.getId(), ConstraintSet.BOTTOM, dividerId, ConstraintSet.BOTTOM,0);
        // The text block starts 15dp to the right of the arrow.
        textBlockConstraints.connect(textBlock.getId(), ConstraintSet.LEFT, arrowId, ConstraintSet.RIGHT, commonFunction.pxFromDp(this,15f));
        textBlockConstraints.applyTo(constraintLayout_common_problem_classification);
        int questionTextId = View.generateViewId();
        ViewGroup.LayoutParams questionParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView questionText = new TextView(this);
        questionText.setId(questionTextId);
        questionText.setLayoutParams(questionParams);
        questionText.setSingleLine(true);
        questionText.setEllipsize(TextUtils.TruncateAt.END);
        // Picks the question language: "en-US" gives the EN text, "ch-CN" gives the CN text, and
        // any other value gives the TW text; long text is cut to one line ending in an ellipsis.
        questionText.setText(CommonUtilities.getLanguageLikeBrowser().equalsIgnoreCase("en-US") ? announcement.getQuestionEN() : CommonUtilities.getLanguageLikeBrowser().equalsIgnoreCase("ch-CN") ? announcement.getQuestionCN() : announcement.getQuestionTW());
        // Leaves 70dp for the icon and margins; at density 3 on a 1080px screen, this gives 1080 -
        // 210 = 870px if pxFromDp scales by density.
        questionText.setWidth(ScreenWidth - new CommonFunction().pxFromDp(context, 70f));
        if (selectType.equals("Y")) {
            questionText.setTextColor(Color.parseColor("#4A4A4A"));
        } else {
            questionText.setTextColor(Color.parseColor("#C9C9CE"));
        }
        questionText.setTextSize(16f);
        textBlock.addView(questionText);
        int innerSeatSub = View.generateViewId();
        ViewGroup.LayoutParams subparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView innerseatTextTypeName = new TextView(this);
        innerseatTextTypeName.setId(innerSeatSub);
        innerseatTextTypeName.setLayoutParams(subparams);
        innerseatTextTypeName.setText(announcement.getQuestionTypeName());
        if (selectType.equals("Y")) {
            innerseatTextTypeName.setTextColor(Color.parseColor("#000000"));
        } else {
            innerseatTextTypeName.setTextColor(Color.parseColor("#C9C9CE"));
        }
        innerseatTextTypeName.setTextSize(12f);
        textBlock.addView(innerseatTextTypeName);
        // Only enabled entries get a tap target, so disabled rows stay grey and do nothing when
        // tapped.
        if (selectType.equals("Y")) {
            int folderbutton = View.generateViewId();
            TypedValue outValue = new TypedValue();
            getTheme().resolveAttribute(
                    R.attr.selectableItemBackground, outValue, true);
            // Height 0 with top and bottom constraints stretches the overlay from the previous
            // divider to this divider; selectableItemBackground gives the theme's touch feedback.
            ConstraintLayout.LayoutParams methodsParams1 = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            View view2 = new View(this);
            view2.setId(folderbutton);
            view2.setLayoutParams(methodsParams1);
            view2.setClickable(true);
            view2.setBackgroundResource(outValue.resourceId);
            view2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent ConfirmActivity = new Intent(context, CommonProblemDetailActivity.class);
                    // The entry is sent as Gson JSON under the key "commomProblem", and the detail
                    // screen must read that exact key.
                    ConfirmActivity.putExtra("commomProblem", new Gson().toJson(announcement));
                    startActivityForResult(ConfirmActivity, (0));
                }
            });
            constraintLayout_common_problem_classification.addView(view2);
            ConstraintSet seatSet9 = new ConstraintSet();
            seatSet9.clone(constraintLayout_common_problem_classification);
            // The first row has no previous divider, so its overlay top is anchored to the parent's top.
            if (temp != 0) {
                seatSet9.connect(view2.getId(), ConstraintSet.TOP, temp, ConstraintSet.BOTTOM, 0);
            } else {
                seatSet9.connect(view2.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
            }
            seatSet9.connect(view2.getId(), ConstraintSet.BOTTOM, dividerId, ConstraintSet.TOP, 0);
            seatSet9.applyTo(constraintLayout_common_problem_classification);
        }
        // The caller passes this id back in as temp for the next entry.
        return dividerId;
    }

    /**
     * 問題查詢
     * @param searchName
     */
    public void getSearchResult(String searchName) {
        // Removes every row before rebuilding, so the results replace the full list instead of
        // adding to it.
        constraintLayout_common_problem_classification.removeAllViews();



        ArrayList<FaqCollectionModel> searchList = new ArrayList<>();
        // Matching ignores case and checks only the TW question and the type name, whatever the
        // display language; an empty query matches every entry because contains("") is true. For
        // example, "pay" matches a type name of "Payment". A null question or type name would
        // throw.
        for(FaqCollectionModel mnoticeList : noticeList) {
            if(mnoticeList.getQuestionTW().toLowerCase().contains(searchName.toLowerCase()) || mnoticeList.getQuestionTypeName().toLowerCase().contains(searchName.toLowerCase())) {
                searchList.add(mnoticeList);
            }
        }
        // Rebuilds the matches exactly as the initial load does, starting again from the container
        // top.
        int temp = 0;
        int bottomLineId = View.generateViewId();
        for(FaqCollectionModel mFaqCollectionModel: searchList){
            temp = setCommonProblemclassification(constraintLayout_common_problem_classification,temp,0,bottomLineId,mFaqCollectionModel,mFaqCollectionModel.getEnable()?"Y":"N");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses a shared form menu and hides both of its actions, which leaves only the home
        // arrow.
        getMenuInflater().inflate(R.menu.menu_car_form, menu);
        MenuItem confirmButton = menu.findItem(R.id.action_car_confirm);
        confirmButton.setVisible(false);
        confirmButton.setTitle(R.string.btn_title_recharge_history);
        MenuItem cancelButton = menu.findItem(R.id.action_car_close);
        cancelButton.setVisible(false);
        return true;
    }

    /**
     * Does nothing; callers can invoke it without any effect.
     */
    public void setNeedRefresh(boolean b) {

    }

    /**
     * announcements must not be null; the empty view is toggled only after setUI has looked it up,
     * so calls before that only store the list.
     */
    public void setData(ArrayList<Announcement> announcements) {
        mNoticeList = announcements;
        if (mTextViewEmpty != null) {
            if (announcements.size() == 0)
                mTextViewEmpty.setVisibility(View.VISIBLE);
            else
                mTextViewEmpty.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard when the screen leaves view; searchName is assigned in setUI, so this
        // needs onCreate to have run.
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(searchName.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The home arrow hides the keyboard before going back; the method returns true for every
        // item, so all menu selections count as handled here.
        if (id == android.R.id.home) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(searchName.getWindowToken(), 0);
            }
            onBackPressed();
        }
        return true;
    }

    /**
     * Sets two route flags (membership terms true, payment passcode false), then posts the same
     * FAQ request as setUI and adds rows to the container when the response arrives.
     */
    private void getNotice(boolean isMore) {
        String companyId = new AppSharedSystemPreference(context).getCompanyID();
        final AppSharedRouteData shareData = new AppSharedRouteData(context.getApplicationContext(), companyId);
        shareData.setMembershipTerms(true);
        shareData.setHasPaymentPasscode(false);
        API_FAQ_FAQList faqListLoad = new API_FAQ_FAQList(context,false);
        faqListLoad.setCallBack(new API_FAQ_FAQList.API_FAQ_FAQListCallBack() {
            public void handleResponse(Context context, FAQListModel data, String errorMsg){
                String companyId = new AppSharedSystemPreference(context).getCompanyID();
                final AppSharedRouteData shareData = new AppSharedRouteData(context.getApplicationContext(),companyId);
                if (shareData.getDisplayWidth() > 0 && shareData.getDisplayWidth() > 0) {
                    ScreenWidth = shareData.getDisplayWidth();
                    ScreenHeight = shareData.getDisplayHeight();
                } else {
                    display = getWindowManager().getDefaultDisplay();
                    ScreenWidth = display.getWidth();
                    ScreenHeight = display.getHeight();
                    shareData.setDisplayWidth(display.getWidth());
                    shareData.setDisplayHeight(display.getHeight());
                }
                if(data != null && data.getFaqCollection() != null && data.getFaqCollection().size() > 0) {
                    noticeList = data.getFaqCollection();
                    int temp = 0;
                    int bottomLineId = View.generateViewId();
                    for(FaqCollectionModel mFaqCollectionModel : data.getFaqCollection()){
                        temp = setCommonProblemclassification(constraintLayout_common_problem_classification, temp, 0, bottomLineId, mFaqCollectionModel,mFaqCollectionModel.getEnable()?"Y":"N");
                    }
                }else{
                    //顯示錯誤訊息
                    if(errorMsg != null && !errorMsg.isEmpty()) {
                        CommonFunction mCommonFunction = new CommonFunction();
                        // Here the confirm button closes the screen without dismissing the dialog
                        // first.
                        Dialog mDialog = mCommonFunction.showProgressDialog(ScreenWidth,ScreenHeight,context,errorMsg);
                        View btn = mDialog.findViewById(R.id.btn_confirm);
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                        if (!((Activity) context).isFinishing()) {
                            mDialog.show();
                        }
                    }
                }
            }
        });
        faqListLoad.isShowErrorMessage(false);
        faqListLoad.post();
    }

    private void getNoticeMore() {
        // Appends two fixed announcements to mNoticeList; the first passes an image resource id
        // converted to a string.
        mNoticeList.add(new Announcement(1,"Qpay","2019/05/01 08:29:53","QPay 2019年05月底正式啟用，推出眾多新功能，結合以往所有的點數付款商品，讓你在QPay平台一次購足，盡情享用全新QPay App!","",String.valueOf(R.mipmap.shuttle_icon_camp),"","Y"));
        mNoticeList.add(new Announcement(2,"Qpay","2019/05/01 08:29:53","『QPay「電子支付機構定型化契約」公告』2019年05月底正式啟用，讓你在QPay平台一次購足，盡情享用全新QPay App!","","","","Y"));
    }

    private void clearAllNotification(Context context) {
        // Delegates to NotificationHelper for the given context.
        NotificationHelper.clearAllNotification(context);
    }

    public void onRefreshList(final boolean isMore) {
        // Refreshes only after onCreate has set context; getNoticeCount is called first and does
        // nothing.
        if (context != null) {
            getNoticeCount();
            getNotice(isMore);
        }
    }


    /**
     * Empty; onRefreshList calls it before getNotice.
     */
    private void getNoticeCount() {

    }
}
