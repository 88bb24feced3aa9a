/*
 * Account tab with name and department labels and four tappable rows, all routed through
 * handleViewOnClick. Each time its view is created, it asks the host for a notice count. It then
 * posts a user-data query whose callback fills the labels, keeps the UserData and only then wires
 * the my-account row. The about row opens QMallAgreementActivity read-only with a string resource,
 * and logout is handed to the host. The host must implement OnFragmentInteractionListener, which
 * receives "action:" URIs; onAttach enforces this and onDetach clears the reference.
 */
package com.taltario.camp.qpay.view.my;

import android.content.Context;
import android.content.Intent;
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

public class MyAccountFragment extends Fragment {

    private TextView tvMyname;


    private TextView tvDeptName;

    private String mCurrentUser;


    private UserData mUserData;

    private View mView;
    private boolean mIsFirstTime = true;

    private static final int REQUEST_CODE_ACTIVITY_MY_PROFILE_SETTING = 1;
    private String mCompanyId;

    public MyAccountFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Makes the framework call onCreateOptionsMenu, which clears the menu so no action items
        // show while this fragment is displayed.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_myaccount2, container, false);
        // Kept so the asynchronous query callback can still find the viewMyAccount row after
        // onCreateView has returned.
        mView = view;
        tvMyname = (TextView)view.findViewById(R.id.tvMyName);
        tvDeptName = (TextView)view.findViewById(R.id.tvDeptName);
        // One listener serves the about, report and logout rows; handleViewOnClick tells them
        // apart by view id.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleViewOnClick(v);
            }
        };
        view.findViewById(R.id.viewAbout).setOnClickListener(onClickListener);
        view.findViewById(R.id.viewReport).setOnClickListener(onClickListener);
        view.findViewById(R.id.viewLogout).setOnClickListener(onClickListener);
        // Runs on every view creation, so recreating the view sends a fresh query and a fresh
        // notice-count request.
        QueryUserData();
        return view;
    }

    private void QueryUserData() {
        // Only forwards a URI to the host, and does nothing when no listener is attached.
        getNoticeCount();
        API_QueryUserData api = new API_QueryUserData(this.getContext(), false);
        api.setCallBack(new API_QueryUserData.API_QueryUserDataCallBack() {
            @Override
            public void handleResponse(Context context, UserData userData) {
                // The my-account click listener is attached only after a non-null response. Until
                // user data arrives that entry does nothing, so gotoMyAccount always has a UserData
                // to pass.
                if ( null != userData ) {

                    mUserData = userData;
                    if ( mUserData != null ) {
                        String empName = mUserData.getEmployeeChineseName();
                        // A null or empty name leaves the label's existing text untouched rather
                        // than blanking it; the department below follows the same rule.
                        if ( empName != null && !empName.equals("")) {
                            tvMyname.setText(empName);
                        }
                        String deptName = mUserData.getDeptChineseName();
                        if ( deptName != null && !deptName.equals("")) {
                            tvDeptName.setText(deptName);
                        }


                    } else {
                        tvMyname.setText("");
                        tvDeptName.setText("");

                    }
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleViewOnClick(v);
                        }
                    };
                    mView.findViewById(R.id.viewMyAccount).setOnClickListener(onClickListener);
                }
            }
        }
        );
        // The callback is installed before posting, so the response already has a handler when it
        // arrives.
        api.post();
    }

    private void getNoticeCount() {



            if (mListener != null) {
                mListener.onFragmentInteraction(Uri.parse("action:getNoticeCount"));
            }

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item from the menu passed in, including any the host activity added.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     *     Logged Out
     */
    public void onLogoutPressed() {
        // What logout actually does is decided by the host. After onDetach the listener is null
        // and the tap is silently dropped.
        if (mListener != null) {
            mListener.onFragmentInteraction(Uri.parse("action:logout"));
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface crashes the attach with a RuntimeException
        // naming that context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so later clicks cannot reach a detached activity; the null checks in
        // getNoticeCount and onLogoutPressed depend on this.
        mListener = null;
    }

    private void handleViewOnClick(View v) {
        // viewMyAccount reaches this switch only after the query callback has attached its
        // listener, so mUserData is set by then.
        switch (v.getId()) {
            case R.id.viewMyAccount:
                gotoMyAccount();
                break;
            case R.id.viewAbout:
                about();
                break;
            case R.id.viewReport:
                gotoReport();
                break;
            case R.id.viewLogout:
                logout();
                break;
        }
    }

    private void gotoReport() {
    }

    private void gotoMyAccount() {
        Intent intent = new Intent(getActivity(), MyAccountActivity.class);
        // Sent under the same "UserData" key that MyAccountActivity reads with getParcelableExtra.
        intent.putExtra("UserData", mUserData);
        startActivity(intent);
    }

    private void about() {
        String content = getString(R.string.message_abount);
        // An empty resource string shows a short toast instead of opening an empty agreement page.
        if (null != content && content.length()>0) {
            Intent intent = new Intent(getActivity(), QMallAgreementActivity.class);
            intent.putExtra(QMallAgreementActivity.AGREEMENT_QMALL, content);
            // Display-only mode hides the agree button and the disagree menu in
            // QMallAgreementActivity, so the page just shows the text.
            intent.putExtra(QMallAgreementActivity.ONLY_DISPLAY_CONTENT, true);
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), "抱歉,暫時無法取得最新內容", Toast.LENGTH_SHORT).show();
        }
    }

    private void logout() {
        onLogoutPressed();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Assigned in onAttach and nulled in onDetach; it is the fragment's only channel back to the
     * host.
     */
    private OnFragmentInteractionListener mListener;


}
