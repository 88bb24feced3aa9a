/*
 * Shows one FAQ entry: onCreate parses a FaqCollectionModel from the intent's JSON extra, titles
 * the action bar with its question type, and hands off to setUI. setUI places the question text
 * over a light header block in a ConstraintLayout, then requests the full entry through
 * API_FAQ_FAQDetail; the callback puts the HTML answer in a WebView below the header, or shows an
 * error dialog that closes the screen. Other helpers build expandable or category rows from
 * Announcement lists, chaining each row to the previous row's divider id. The four *_Org fields
 * are shared by the row click handlers to track the single expanded row. Screen size comes from a
 * per-company AppSharedRouteData cache, falling back to the display and writing the result back.
 */
package com.taltario.camp.qpay.view.qpay_setting_passcode_page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.Announcement;
import com.taltario.camp.qpay.data.FaqCollectionModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.mycar.API_FAQ_FAQDetail;

import java.util.ArrayList;

public class CommonProblemDetailActivity extends AppCompatActivity {
    private String mCurrentUser;
    private String mCurrentUserName;
    /**
     * Replaced wholesale by setData and appended to by getNoticeMore; not read by the layout code.
     */
    private ArrayList<Announcement> mNoticeList = new ArrayList<>();

    private String mCompanyId;

    private Context context;

    private TextView mTextViewEmpty;
    private FaqCollectionModel faqCollectionModel;
    ConstraintLayout constraintLayout_common_problem_classification;

    /**
     * Filled by getNotice and filtered by getSearchResult, which iterates it directly and so needs
     * it assigned first.
     */
    ArrayList<Announcement> noticeList;
    Button btnSearch;
    Display display;
    /**
     * Pixel sizes used for text widths and divider lengths; set in setUI and refreshed again
     * inside the API callback.
     */
    int ScreenWidth = 0;
    int ScreenHeight = 0;
    /**
     * These four fields hold the views of the currently expanded row in setCommonProblem; null
     * means no row is open, and getSearchResult resets them whenever it rebuilds the rows.
     */
    TextView textViewDesc_Org;
    View viewDescBlock_Org;

    ImageView clickImage_Org;
    View separateDetail_Org;

    public static CommonProblemActivity newInstance() {
        return new CommonProblemActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_common_problem_list);


        // User id and name
        AppSharedSystemPreference preference = new AppSharedSystemPreference(this);
        // getChineseName is called with length() directly, so it must return a non-null string; an
        // empty one switches to the English name.
        mCurrentUser = preference.getCurrentUser();
        mCurrentUserName = preference.getChineseName();
        if (mCurrentUserName.length() == 0)
            mCurrentUserName = preference.getEnglishName();
        context = this;
        Gson gson = new Gson();
        // The extra key must match the sender's spelling exactly; the parsed model is used at once
        // for the title and again in setUI, so the extras bundle and the JSON must both be
        // present.
        faqCollectionModel = gson.fromJson(getIntent().getExtras().getString("commomProblem", ""), FaqCollectionModel.class);
        new CommonFunction().setActionBarAndStatusBarAndArrow(this, this, faqCollectionModel.getQuestionTypeName(), getResources());

        // Runs after context and faqCollectionModel are assigned, since setUI reads both.
        setUI();
    }

    public void setUI() {
        // The cached size is stored per company id; when it has no width, the display size is read
        // and saved so later screens can reuse it.
        String companyID = new AppSharedSystemPreference(context).getCompanyID();
        AppSharedRouteData route = new AppSharedRouteData(context.getApplicationContext(), companyID);
        if (route.getDisplayWidth() > 0 && route.getDisplayWidth() > 0) {
            ScreenWidth = route.getDisplayWidth();
            ScreenHeight = route.getDisplayHeight();
        } else {
            display = getWindowManager().getDefaultDisplay();
            ScreenWidth = display.getWidth();  // deprecated
            ScreenHeight = display.getHeight();
            route.setDisplayWidth(display.getWidth());
            route.setDisplayHeight(display.getHeight());

        }
        // The layout is shared with a list screen; its search zone is hidden here because only one
        // entry is shown.
        findViewById(R.id.searchZone).setVisibility(View.GONE);
        constraintLayout_common_problem_classification = (ConstraintLayout) this.findViewById(R.id.constraintLayout_common_problem_classification);

        // ConstraintSet constraints refer to views by id, so each dynamically created view gets a
        // fresh id from generateViewId.
        int _id = View.generateViewId();
        TextView textView = new TextView(this);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setText(faqCollectionModel.getQuestionTW());
        textView.setId(_id);
        textView.setLayoutParams(layoutParams);
        textView.setTextColor(Color.parseColor("#000000"));
        textView.setGravity(Gravity.LEFT);
        // Width is the screen minus 30dp, which matches the 15dp left and right constraint margins
        // set below.
        textView.setWidth(ScreenWidth - new CommonFunction().pxFromDp(this, 30));
        textView.setPadding(new CommonFunction().pxFromDp(this, 15), 0, new CommonFunction().pxFromDp(this, 15), 0);
        constraintLayout_common_problem_classification.addView(textView);
        // Cloning must happen after addView so the set includes the new child; applyTo then
        // rewrites the constraints of every child from the cloned state.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout_common_problem_classification);
        constraintSet.connect(textView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, new CommonFunction().pxFromDp(this, 15));
        constraintSet.connect(textView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, new CommonFunction().pxFromDp(this, 15));
        constraintSet.connect(textView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, new CommonFunction().pxFromDp(this, 15));


        constraintSet.applyTo(constraintLayout_common_problem_classification);

        // Measuring with a zero, unspecified spec gives a size before any layout pass, which the
        // header height calculation below needs.
        textView.measure(0, 0); //must call measure!
        int height = textView.getMeasuredHeight(); //get line height
        // Line count is the measured width over the usable width, rounded up; for example a
        // measured width of 2400px over 1000px usable gives 3 lines.
        int line = (int) Math.ceil(textView.getMeasuredWidth() / (0.0 + (ScreenWidth - new CommonFunction().pxFromDp(this, 30))));

        int _id_1 = View.generateViewId();
        View view = new View(this);
        // Header block height is one measured height per line plus 30dp; with height 50px and 3
        // lines that is 150px plus 30dp, and the WebView later uses the same value as its top
        // margin.
        ConstraintLayout.LayoutParams imgParam = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height * line + new CommonFunction().pxFromDp(this, 30));
        view.setBackgroundColor(Color.parseColor("#FCFCFC"));
        view.setId(_id_1);
        view.setLayoutParams(imgParam);
        constraintLayout_common_problem_classification.addView(view);
        ConstraintSet constraintSet1 = new ConstraintSet();
        constraintSet1.clone(constraintLayout_common_problem_classification);
        constraintSet1.connect(view.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
        constraintSet1.connect(view.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
        constraintSet1.connect(view.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
        constraintSet1.applyTo(constraintLayout_common_problem_classification);

        // The block was added after the text, so it would draw on top; bringing the text forward
        // keeps the question visible over the background.
        textView.bringToFront();

        // Created outside the callback so the anonymous class can capture it as an effectively
        // final local.
        WebView webView = new WebView(this);

        API_FAQ_FAQDetail api = new API_FAQ_FAQDetail(context, String.valueOf(faqCollectionModel.getId()), false);
        api.setCallBack(new API_FAQ_FAQDetail.API_FAQ_FAQDetailCallBack() {
            @Override
            public void handleResponse(final Context context, FaqCollectionModel faqCollectionModel, String errorMessage) {

                String companyID = new AppSharedSystemPreference(context).getCompanyID();
                AppSharedRouteData route = new AppSharedRouteData(context.getApplicationContext(), companyID);
                // Repeats the size lookup from setUI so the error dialog below gets current
                // dimensions.
                if (route.getDisplayWidth() > 0 && route.getDisplayWidth() > 0) {
                    ScreenWidth = route.getDisplayWidth();
                    ScreenHeight = route.getDisplayHeight();
                } else {
                    display = getWindowManager().getDefaultDisplay();
                    ScreenWidth = display.getWidth();  // deprecated
                    ScreenHeight = display.getHeight();
                    route.setDisplayWidth(display.getWidth());
                    route.setDisplayHeight(display.getHeight());
                }
                // A null model marks a failed request; only then is errorMessage consulted.
                if (faqCollectionModel != null) {
                    int _id = View.generateViewId();
                    String answerTW = faqCollectionModel.getAnswerTW();
                    // Rewrites the answer's viewport settings to allow pinch zoom up to 5x; the
                    // replacements only apply when the HTML contains those exact substrings.
                    answerTW = answerTW.replace("maximum-scale=1.0", "maximum-scale=5.0");
                    answerTW = answerTW.replace("user-scalable=no", "user-scalable=1");
                    // Injects CSS that shrinks images to the WebView width; it is only added when
                    // the answer has a closing head tag.
                    answerTW = answerTW.replace("</head>", "<style> img { max-width: 100%; height: auto; } </style> </head>");

                    ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    Log.e("Exception", ">>>>>" + answerTW);
                    webView.setId(_id);
                    // With a null base URL, relative links and image paths in the answer are not
                    // resolved against any host.
                    webView.loadDataWithBaseURL(null, answerTW, "text/html", "UTF-8", null);
                    webView.setLayoutParams(layoutParams);
                    final WebSettings webSettings = webView.getSettings();
                    // Settings are applied after loadDataWithBaseURL in the same call, so they are
                    // in place before the page renders.
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setSupportZoom(true);
                    webSettings.setBuiltInZoomControls(true);
                    webSettings.setUseWideViewPort(true);
                    constraintLayout_common_problem_classification.addView(webView);
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(constraintLayout_common_problem_classification);
                    // The top margin equals the header block height, so the answer starts directly
                    // below the question.
                    constraintSet.connect(webView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, height * line + new CommonFunction().pxFromDp(context, 30));
                    constraintSet.connect(webView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
                    constraintSet.connect(webView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
                    constraintSet.applyTo(constraintLayout_common_problem_classification);
                } else {
                    // A null or empty message shows nothing, leaving only the question header on
                    // screen.
                    if (errorMessage != null && !errorMessage.isEmpty()) {
                        Dialog alertDialog = new CommonFunction().showProgressDialog(ScreenWidth, ScreenHeight, context, errorMessage);
                        // The dialog's layout must contain btn_confirm; pressing it closes this
                        // activity.
                        Button btn_confirm = (Button) alertDialog.findViewById(R.id.btn_confirm);
                        btn_confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                            }
                        });
                        // Showing a dialog on an activity that is finishing would fail, so the
                        // check skips it in that case.
                        if (!((Activity) context).isFinishing()) {
                            alertDialog.show();
                        }

                    }
                }
            }
        });

        // The API's own error display is turned off because this callback shows its own dialog.
        api.isShowErrorMessage(false);
        // Starts the request; the WebView or dialog appears only later, when handleResponse runs.
        api.post();
    }

    //設定常見問題內容
    private int setCommonProblem(ConstraintLayout constraintLayout, int commonProblemPos, int commonProblemTitle, Announcement noticeModel) {
        CommonFunction common = new CommonFunction();
        // 設定 ImageView
        int _id = View.generateViewId();
        ConstraintLayout.LayoutParams imgParam = new ConstraintLayout.LayoutParams(common.pxFromDp(this, 20), common.pxFromDp(this, 20));
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.mipmap.img_choose);
        imageView.setId(_id);
        imageView.setLayoutParams(imgParam);
        constraintLayout.addView(imageView);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        // When commonProblemPos is 0 (PARENT_ID), TOP-to-TOP places the first arrow 15dp below the
        // parent's top edge.
        constraintSet.connect(imageView.getId(), ConstraintSet.TOP, commonProblemPos, ConstraintSet.TOP, common.pxFromDp(this, 15));
        constraintSet.connect(imageView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, common.pxFromDp(this, 15));
        constraintSet.applyTo(constraintLayout);

        int commonProblemTitle1 = View.generateViewId();
        // Row divider spans the full screen width at 1dp high.
        ConstraintLayout.LayoutParams imgParam1 = new ConstraintLayout.LayoutParams(ScreenWidth, common.pxFromDp(this, 1));
        View view = new View(this);
        view.setBackgroundColor(Color.parseColor("#C9C9CE"));
        view.setId(commonProblemTitle1);
        view.setLayoutParams(imgParam1);
        constraintLayout.addView(view);
        ConstraintSet constraintSet1 = new ConstraintSet();
        constraintSet1.clone(constraintLayout);
        constraintSet1.connect(view.getId(), ConstraintSet.TOP, _id, ConstraintSet.BOTTOM, common.pxFromDp(this, 15));
        constraintSet1.connect(view.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
        constraintSet1.applyTo(constraintLayout);
        // 設定 TextView
        int _id_1 = View.generateViewId();
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(this);
        textView.setText(noticeModel.getAnnouncementTitle());
        textView.setId(_id_1);
        textView.setLayoutParams(layoutParams);
        textView.setTextColor(Color.parseColor("#4A4A4A"));
        textView.setTextSize(16f);
        constraintLayout.addView(textView);
        ConstraintSet constraintSet2 = new ConstraintSet();
        constraintSet2.clone(constraintLayout);
        constraintSet2.constrainWidth(textView.getId(), ScreenWidth - common.pxFromDp(this, 30));
        // Title is centered vertically between the row's top anchor and its divider, 15dp from the
        // left.
        constraintSet2.connect(textView.getId(), ConstraintSet.TOP, commonProblemPos, ConstraintSet.TOP, 0);
        constraintSet2.connect(textView.getId(), ConstraintSet.BOTTOM, commonProblemTitle1, ConstraintSet.BOTTOM, 0);
        constraintSet2.connect(textView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, common.pxFromDp(this, 15));
        constraintSet2.applyTo(constraintLayout);

        int _idTextViewDesc = View.generateViewId();
        ConstraintLayout.LayoutParams layoutParamsDesc = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textViewDesc = new TextView(context);
        // Description text is the release date concatenated six times.
        textViewDesc.setText(noticeModel.getAnnouncementReleaseDate() + noticeModel.getAnnouncementReleaseDate() + noticeModel.getAnnouncementReleaseDate() + noticeModel.getAnnouncementReleaseDate() + noticeModel.getAnnouncementReleaseDate() + noticeModel.getAnnouncementReleaseDate());
        textViewDesc.setId(_idTextViewDesc);
        textViewDesc.setLayoutParams(layoutParamsDesc);
        textViewDesc.setTextColor(Color.parseColor("#4A4A4A"));
        textViewDesc.setTextSize(16f);
        // Hidden until the row is clicked; the click handler below toggles this and the next two
        // views together.
        textViewDesc.setVisibility(View.GONE);
        constraintLayout.addView(textViewDesc);
        ConstraintSet constraintSetDesc = new ConstraintSet();
        constraintSetDesc.clone(constraintLayout);
        constraintSetDesc.constrainWidth(textViewDesc.getId(), ScreenWidth - common.pxFromDp(this, 30));
        constraintSetDesc.connect(textViewDesc.getId(), ConstraintSet.TOP, commonProblemTitle1, ConstraintSet.BOTTOM, common.pxFromDp(this, 10));
        constraintSetDesc.connect(textViewDesc.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, common.pxFromDp(this, 15));
        constraintSetDesc.applyTo(constraintLayout);

        int seperateDetailId = View.generateViewId();
        ConstraintLayout.LayoutParams imgParamSeperateDetail = new ConstraintLayout.LayoutParams(ScreenWidth, common.pxFromDp(this, 1));
        View separateDetail = new View(this);
        separateDetail.setBackgroundColor(Color.parseColor("#C9C9CE"));
        separateDetail.setId(seperateDetailId);
        separateDetail.setLayoutParams(imgParamSeperateDetail);
        separateDetail.setVisibility(View.GONE);
        constraintLayout.addView(separateDetail);
        ConstraintSet constraintSetSeparateDetail = new ConstraintSet();
        constraintSetSeparateDetail.clone(constraintLayout);
        // The second divider sits 10dp below the description and marks the bottom of the expanded
        // area.
        constraintSetSeparateDetail.connect(separateDetail.getId(), ConstraintSet.TOP, _idTextViewDesc, ConstraintSet.BOTTOM, common.pxFromDp(this, 10));
        constraintSetSeparateDetail.connect(separateDetail.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
        constraintSetSeparateDetail.applyTo(constraintLayout);

        int seperateDetailOpenId = View.generateViewId();
        ConstraintLayout.LayoutParams layoutParamsDetail = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        View viewDescBlock = new View(this);
        // The leading 80 is the alpha byte, making the block translucent.
        viewDescBlock.setBackgroundColor(Color.parseColor("#80F2F8F5"));
        viewDescBlock.setId(seperateDetailOpenId);
        viewDescBlock.setLayoutParams(layoutParamsDetail);
        viewDescBlock.setVisibility(View.GONE);
        constraintLayout.addView(viewDescBlock);
        ConstraintSet constraintSetDetail = new ConstraintSet();
        constraintSetDetail.clone(constraintLayout);
        constraintSetDetail.connect(viewDescBlock.getId(), ConstraintSet.TOP, commonProblemTitle1, ConstraintSet.BOTTOM, 0);
        constraintSetDetail.connect(viewDescBlock.getId(), ConstraintSet.BOTTOM, seperateDetailId, ConstraintSet.TOP, 0);
        constraintSetDetail.connect(viewDescBlock.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
        constraintSetDetail.applyTo(constraintLayout);


        int _id_1_OnClick = View.generateViewId();
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable background so the overlay shows touch feedback.
        getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
        // Height 0 again lets the overlay stretch from its top anchor down to the row divider.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        View view_OnClick = new View(this);
        view_OnClick.setId(_id_1_OnClick);
        view_OnClick.setLayoutParams(params);
        view_OnClick.setClickable(true);
        view_OnClick.setBackgroundResource(outValue.resourceId);
        view_OnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If another row is open, it is collapsed and this one expanded; if none is open,
                // this one is expanded; clicking the row that is already open matches neither
                // branch, so it stays open.
                if (clickImage_Org != null && clickImage_Org != imageView) {
                    imageView.setImageResource(R.mipmap.img_choose_up);
                    clickImage_Org.setImageResource(R.mipmap.img_choose);
                    textViewDesc_Org.setVisibility(View.GONE);
                    separateDetail_Org.setVisibility(View.GONE);
                    viewDescBlock_Org.setVisibility(View.GONE);
                    textViewDesc.setVisibility(View.VISIBLE);
                    separateDetail.setVisibility(View.VISIBLE);
                    viewDescBlock.setVisibility(View.VISIBLE);
                    // Recording this row's views lets the next click on another row collapse it.
                    clickImage_Org = imageView;
                    textViewDesc_Org = textViewDesc;
                    separateDetail_Org = separateDetail;
                    viewDescBlock_Org = viewDescBlock;
                } else if (clickImage_Org != imageView) {
                    imageView.setImageResource(R.mipmap.img_choose_up);
                    clickImage_Org = imageView;
                    textViewDesc_Org = textViewDesc;
                    separateDetail_Org = separateDetail;
                    viewDescBlock_Org = viewDescBlock;
                    textViewDesc.setVisibility(View.VISIBLE);
                    separateDetail.setVisibility(View.VISIBLE);
                    viewDescBlock.setVisibility(View.VISIBLE);
                }
            }
        });

        constraintLayout.addView(view_OnClick);
        ConstraintSet constraintSetOnclick = new ConstraintSet();
        constraintSetOnclick.clone(constraintLayout);
        // For the first row, commonProblemPos is 0, which is ConstraintSet.PARENT_ID. Linking to
        // the parent's bottom would pin the overlay to the layout's bottom edge, so the first
        // row's top is linked to the parent's top and later rows' to the previous divider.
        if (commonProblemPos != 0) {
            constraintSetOnclick.connect(view_OnClick.getId(), ConstraintSet.TOP, commonProblemPos, ConstraintSet.BOTTOM, 0);
        } else {
            constraintSetOnclick.connect(view_OnClick.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
        }
        constraintSetOnclick.connect(view_OnClick.getId(), ConstraintSet.BOTTOM, commonProblemTitle1, ConstraintSet.TOP, 0);
        constraintSetOnclick.applyTo(constraintLayout);

        // The next row is attached to this divider, which chains rows top to bottom.
        return commonProblemTitle1;
    }

    //設定常見問題類別內容
    private int setCommonProblemclassification(ConstraintLayout constraintLayout, int commonProblemPos, int Image_ID, int commonProblemTitle, Announcement noticeModel) {
        CommonFunction common = new CommonFunction();
        // 設定 ImageView
        int _id = View.generateViewId();
        ConstraintLayout.LayoutParams imgParam = new ConstraintLayout.LayoutParams(common.pxFromDp(this, 40), common.pxFromDp(this, 40));
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(Image_ID);
        imageView.setId(_id);
        imageView.setLayoutParams(imgParam);
        constraintLayout.addView(imageView);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.connect(imageView.getId(), ConstraintSet.TOP, commonProblemPos, ConstraintSet.TOP, common.pxFromDp(this, 15));
        constraintSet.connect(imageView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, common.pxFromDp(this, 15));
        constraintSet.applyTo(constraintLayout);

        int commonProblemTitle1 = View.generateViewId();
        ConstraintLayout.LayoutParams imgParam1 = new ConstraintLayout.LayoutParams(ScreenWidth, common.pxFromDp(this, 1));
        View view = new View(this);
        view.setBackgroundColor(Color.parseColor("#C9C9CE"));
        view.setId(commonProblemTitle1);
        view.setLayoutParams(imgParam1);
        constraintLayout.addView(view);
        ConstraintSet constraintSet1 = new ConstraintSet();
        constraintSet1.clone(constraintLayout);
        constraintSet1.connect(view.getId(), ConstraintSet.TOP, _id, ConstraintSet.BOTTOM, common.pxFromDp(this, 15));
        // Divider starts 60dp from the left, past the 40dp image and its 15dp margin.
        constraintSet1.connect(view.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, common.pxFromDp(this, 60));
        constraintSet1.applyTo(constraintLayout);

        int iconId = View.generateViewId();
        ConstraintLayout.LayoutParams layoutParamsIcon = new ConstraintLayout.LayoutParams(common.pxFromDp(this, 20), common.pxFromDp(this, 20));
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.mipmap.btn_moreaction_right);
        icon.setId(iconId);
        icon.setLayoutParams(layoutParamsIcon);
        constraintLayout.addView(icon);
        ConstraintSet constraintSetIcon = new ConstraintSet();
        constraintSetIcon.clone(constraintLayout);
        constraintSetIcon.connect(icon.getId(), ConstraintSet.TOP, commonProblemPos, ConstraintSet.TOP, 0);
        constraintSetIcon.connect(icon.getId(), ConstraintSet.BOTTOM, commonProblemTitle1, ConstraintSet.BOTTOM, 0);
        constraintSetIcon.connect(icon.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, common.pxFromDp(this, 15));
        constraintSetIcon.applyTo(constraintLayout);

        // 設定 TextView
        int _id_1 = View.generateViewId();
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout textViewOut = new LinearLayout(this);
        textViewOut.setId(_id_1);
        textViewOut.setLayoutParams(layoutParams);
        textViewOut.setOrientation(LinearLayout.VERTICAL);
        constraintLayout.addView(textViewOut);
        ConstraintSet constraintSet2 = new ConstraintSet();
        constraintSet2.clone(constraintLayout);
        constraintSet2.connect(textViewOut.getId(), ConstraintSet.TOP, commonProblemPos, ConstraintSet.TOP, 0);
        constraintSet2.connect(textViewOut.getId(), ConstraintSet.BOTTOM, commonProblemTitle1, ConstraintSet.BOTTOM, 0);
        // The text column is placed 15dp right of the image rather than against the parent.
        constraintSet2.connect(textViewOut.getId(), ConstraintSet.LEFT, imageView.getId(), ConstraintSet.RIGHT, common.pxFromDp(this, 15));
        constraintSet2.applyTo(constraintLayout);

        int _id_1Content = View.generateViewId();
        ViewGroup.LayoutParams layoutParamsContent = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(this);
        textView.setId(_id_1Content);
        textView.setLayoutParams(layoutParamsContent);
        textView.setText(noticeModel.getAnnouncementTitle());
        // Title and date are plain children of the LinearLayout, stacked by its vertical
        // orientation.
        textViewOut.addView(textView);

        int _id_1Date = View.generateViewId();
        ViewGroup.LayoutParams layoutParamsDate = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textViewDate = new TextView(this);
        textViewDate.setId(_id_1Date);
        textViewDate.setLayoutParams(layoutParamsDate);
        textViewDate.setText(noticeModel.getAnnouncementReleaseDate());
        textViewOut.addView(textViewDate);

        int _id_1_OnClick = View.generateViewId();
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        View view_OnClick = new View(this);
        view_OnClick.setId(_id_1_OnClick);
        view_OnClick.setLayoutParams(params);
        view_OnClick.setClickable(true);
        view_OnClick.setBackgroundResource(outValue.resourceId);
        view_OnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        constraintLayout.addView(view_OnClick);
        ConstraintSet constraintSetOnclick = new ConstraintSet();
        constraintSetOnclick.clone(constraintLayout);
        // For the first row (commonProblemPos 0) the overlay gets no top link here, only the
        // bottom link to the divider.
        if (commonProblemPos != 0) {
            constraintSetOnclick.connect(view_OnClick.getId(), ConstraintSet.TOP, commonProblemPos, ConstraintSet.BOTTOM, 0);
        }
        constraintSetOnclick.connect(view_OnClick.getId(), ConstraintSet.BOTTOM, commonProblemTitle1, ConstraintSet.TOP, 0);
        constraintSetOnclick.applyTo(constraintLayout);

        return commonProblemTitle1;
    }

    /**
     * 依輸入文字進行搜尋
     *
     * @param searchText
     */
    public void getSearchResult(String searchText) {
        // Clears all rows and the expanded-row state before rebuilding, so the *_Org fields never
        // point at removed views.
        constraintLayout_common_problem_classification.removeAllViews();
        clickImage_Org = null;
        textViewDesc_Org = null;
        separateDetail_Org = null;
        viewDescBlock_Org = null;
        ArrayList<Announcement> resultList = new ArrayList<>();

        for (Announcement noticeListTemp : noticeList) {
            // Matching ignores case and checks both the title and the release date; an empty
            // search text matches every entry.
            if (noticeListTemp.getAnnouncementTitle().toLowerCase().contains(searchText.toLowerCase()) || noticeListTemp.getAnnouncementReleaseDate().toLowerCase().contains(searchText.toLowerCase())) {
                resultList.add(noticeListTemp);
            }
        }
        // Starts at 0 so the first row anchors to the parent; each call returns the divider id
        // used by the next row.
        int commonProblemPos = 0;
        int commonProblemTitle = View.generateViewId();
        for (Announcement noticeModel : resultList) {
            commonProblemPos = setCommonProblem(constraintLayout_common_problem_classification, commonProblemPos, commonProblemTitle, noticeModel);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses an existing menu resource and hides both of its items, so only the toolbar's home
        // arrow stays active.
        getMenuInflater().inflate(R.menu.menu_car_form, menu);
        MenuItem actionConfirm = menu.findItem(R.id.action_car_confirm);
        actionConfirm.setVisible(false);
        actionConfirm.setTitle(R.string.btn_title_recharge_history);
        MenuItem actionClose = menu.findItem(R.id.action_car_close);
        actionClose.setVisible(false);
        // Returning true makes the menu show at all, even with its items hidden.
        return true;
    }

    public void setData(ArrayList<Announcement> noticeList) {

        // Stores the caller's list reference; the empty-state text is only updated when
        // mTextViewEmpty has been assigned.
        mNoticeList = noticeList;
        if (mTextViewEmpty != null) {
            //有資料進來時進行判斷, 無資料則提示訊息
            if (noticeList.size() == 0) {
                mTextViewEmpty.setVisibility(View.VISIBLE);
            } else {
                mTextViewEmpty.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home arrow acts like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Every other item is also reported as handled, so it is not passed to the superclass.
        return true;
    }


    //建立預設公告清單
    private void getNotice(boolean isPresentNotice) {
        AppSharedRouteData route = new AppSharedRouteData(context.getApplicationContext(), mCompanyId);
        route.setMembershipTerms(true);
        route.setHasPaymentPasscode(false);
        noticeList = new ArrayList<>();

        // The sixth argument holds a drawable resource id converted to a string; the second entry
        // leaves it empty.
        noticeList.add(new Announcement(
                1,
                "Qpay",
                "2019/05/01 08:29:53",
                "QPay 2019年05月底正式啟用，推出眾多新功能，結合以往所有的點數付款商品，讓你在QPay平台一次購足，盡情享用全新QPay App!",
                "",
                String.valueOf(R.mipmap.shuttle_icon_camp),
                "",
                "Y"));
        noticeList.add(new Announcement(
                2,
                "Qpay",
                "2019/05/01 08:29:53",
                "『QPay「電子支付機構定型化契約」公告』2019年05月底正式啟用，讓你在QPay平台一次購足，盡情享用全新QPay App!",
                "",
                "",
                "",
                "Y"));

        new ArrayList<>();
    }

    /**
     * Appends the same two sample entries to mNoticeList; each call adds them again, so repeated
     * calls produce duplicates.
     */
    private void getNoticeMore() {
        mNoticeList.add(new Announcement(
                1,
                "Qpay",
                "2019/05/01 08:29:53",
                "QPay 2019年05月底正式啟用，推出眾多新功能，結合以往所有的點數付款商品，讓你在QPay平台一次購足，盡情享用全新QPay App!",
                "",
                String.valueOf(R.mipmap.shuttle_icon_camp),
                "",
                "Y"));
        mNoticeList.add(new Announcement(
                2,
                "Qpay",
                "2019/05/01 08:29:53",
                "『QPay「電子支付機構定型化契約」公告』2019年05月底正式啟用，讓你在QPay平台一次購足，盡情享用全新QPay App!",
                "",
                "",
                "",
                "Y"));
    }
}
