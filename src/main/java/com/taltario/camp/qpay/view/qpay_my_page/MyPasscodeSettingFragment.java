/*
 * Builds the passcode settings page: it inflates the layout, fills the section labels, makes the
 * about, common-problem and logout rows clickable, then posts a user-data query. A non-null
 * response fills the name and department and makes the passcode row clickable. Every row routes
 * through one dispatcher keyed on the view id. About opens AgreementActivity with a string
 * resource, and logout sends an "action:logout" Uri to the host activity, which must implement
 * OnFragmentInteractionListener.
 */
package com.taltario.camp.qpay.view.qpay_my_page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.UserData;
import com.taltario.camp.qpay.restapi.mycar.API_QueryUserData;
import com.taltario.camp.qpay.view.my.MySettingActivity;

public class MyPasscodeSettingFragment extends Fragment {
    /**
     * The host activity is set in onAttach and cleared in onDetach, so logout signals reach it
     * only while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;
    private static final int REQUEST_CODE_ACTIVITY_MY_PROFILE_SETTING = 1;
    private View mView;
    /**
     * This stays null until the query succeeds and is then handed to MySettingActivity.
     */
    private UserData mUserData;
    private TextView tvMyname;
    private TextView tvDeptName;
    TextView txt_title_passcode, title_instructions, title_passcode_setting, txt_about, txt_common_problem;
    private String mCompanyId;
    private String mCurrentUser;
    private boolean mIsFirstTime = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
        // This makes the fragment take part in menu creation, where onCreateOptionsMenu clears the
        // menu.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_my_qpay_passcode_setting, container, false);
        // Inflate the layout for this fragment
        tvMyname = (TextView) mView.findViewById(R.id.tvMyName);
        tvDeptName = (TextView) mView.findViewById(R.id.tvDeptName);
        // One shared listener sends the three static rows to handleViewOnClick.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleViewOnClick(v);
            }
        };
        mView.findViewById(R.id.view_abount).setOnClickListener(onClickListener);
        mView.findViewById(R.id.view_common_problem).setOnClickListener(onClickListener);
        mView.findViewById(R.id.view_logout).setOnClickListener(onClickListener);
        // The labels are set before the request is posted. The passcode row's click listener is
        // attached only after a non-null response, so until then that row ignores taps.
        QueryUserData();

        return mView;

    }
    /**
     * Needs mView already inflated, since it looks up the labels and, later, the passcode row
     * inside it.
     */
    private void QueryUserData(){
        title_passcode_setting = (TextView) mView.findViewById(R.id.title_passcode_setting);
        title_passcode_setting.setText(R.string.txt_title_setting_passcode_hint_reverse);
        title_passcode_setting.setBackgroundColor(Color.LTGRAY);

        txt_title_passcode = (TextView) mView.findViewById(R.id.txt_title_passcode);
        txt_title_passcode.setText(R.string.txt_title_passcode);

        title_instructions = (TextView) mView.findViewById(R.id.title_instructions);
        title_instructions.setText(R.string.title_instructions);
        title_instructions.setBackgroundColor(Color.LTGRAY);


        txt_about = (TextView) mView.findViewById(R.id.txt_about);
        txt_about.setText(R.string.title_my_setting_about);
        txt_common_problem = (TextView) mView.findViewById(R.id.txt_common_problem);
        txt_common_problem.setText(R.string.txt_common_problem);

        API_QueryUserData api = new API_QueryUserData(getContext(), false);
        api.setCallBack( new API_QueryUserData.API_QueryUserDataCallBack(){

            @Override
            public void handleResponse(Context context, UserData userData) {
                // A null response leaves the name and department as laid out and attaches no
                // passcode click listener.
                if( userData != null ) {
                    mUserData = userData;

                    if( mUserData != null ) {
                        // A null or empty name or department leaves the text the layout already
                        // shows.
                        String employeeChineseName =  mUserData.getEmployeeChineseName();
                        //姓名
                        if( employeeChineseName != null && (!(employeeChineseName.equals(""))) ) {
                            tvMyname.setText(employeeChineseName);
                        }
                        //組別
                        String szDeptChineseName =  mUserData.getDeptChineseName();
                        if( szDeptChineseName != null && (!(szDeptChineseName.equals(""))) ) {
                            tvDeptName.setText(szDeptChineseName);
                        }
                    }else {
                        tvMyname.setText("");
                        tvDeptName.setText("");
                    }
                    // Set Click Handler
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleViewOnClick(v);
                        }
                    };
                    //密碼設定
                    mView.findViewById(R.id.view_passcode).setOnClickListener(onClickListener);
                }
            }
        });
        // The callback runs after the request finishes, so the name, department and passcode row
        // update after onCreateView has already returned.
        api.post();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu removes any items the host added, so this page shows none.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void onLogoutPressed() {
        if (mListener != null) {

            // The host reads this Uri to log out; if no host listener is attached, nothing is
            // sent.
            mListener.onFragmentInteraction(Uri.parse("action:logout"));
        }
    }

    @Override
    public void onAttach(Context Context) {
        super.onAttach(Context);
        // Attaching to a host that does not implement the interface fails at once with a
        // RuntimeException.
        if (Context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) Context;
        } else {
            throw new RuntimeException(Context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void handleViewOnClick(View view) {
        // Ids without a case are ignored.
        switch (view.getId()) {
            case R.id.view_passcode: {
                gotoMyPasscode();
                break;
            }
            case R.id.view_abount: {
                about();
                break;
            }
            case R.id.view_common_problem:{
                gotoReport();
                break;
            }
            case R.id.view_logout: {
                logout();
                break;
            }
        }
    }

    private void gotoMyPasscode() {
        Intent intent = new Intent(getActivity(), MySettingActivity.class);
        // The UserData object goes into the intent under the key "UserData", so it must be
        // Parcelable or Serializable to be put as an extra.
        intent.putExtra("UserData",mUserData);
        startActivity(intent);
    }

    private void gotoReport() {
    }
    private void about() {
        boolean bOpenByURL=false;
        String m_szText = getString(R.string.message_abount);
        // An empty about string shows a short toast apologising that the content cannot be loaded
        // right now. A non-empty one opens AgreementActivity with the text as HTML and the
        // display-only flag set to true.
        if((m_szText==null)||(m_szText.length()<=0)){
            bOpenByURL = true;
        }
        if(bOpenByURL) {
            Toast.makeText(getActivity(),"抱歉,暫時無法取得最新內容",Toast.LENGTH_SHORT).show();
        }else{
            Intent intent = new Intent(getActivity(), AgreementActivity.class);
            intent.putExtra(AgreementActivity.AGREEMENT_QMALL,m_szText);
            intent.putExtra(AgreementActivity.ONLY_DISPLAY_CONTENT,true);
            startActivity(intent);
        }
    }

    private void logout() {
        // Logout goes through onLogoutPressed, so it has the same no-listener behaviour.
        onLogoutPressed();
    }
}
