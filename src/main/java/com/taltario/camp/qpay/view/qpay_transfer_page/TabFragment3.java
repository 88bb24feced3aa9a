package com.taltario.camp.qpay.view.qpay_transfer_page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.TransactionLogModel;
import com.taltario.camp.qpay.view.qpay_code_page.CodeScannerActivity;

import java.util.ArrayList;

/**
 * Transfer tab for paying another user by scanning their transfer code (QR code type 5). The scan
 * button opens the scanner in transfer mode; the scanner then leads to the amount screen. The host
 * activity must implement OnListFragmentInteractionListener.
 */
public class TabFragment3 extends Fragment {

    View view;

    private OnListFragmentInteractionListener mOnListFragmentInteractionListener;

    // The interval spinner is kept hidden, as on the other transfer tabs, so that the host can copy
    // the selection between tabs.
    private Spinner interval_spinner;

    private String spinner_ItemSelected = "0";

    public String getSpinner_ItemSelected() {
        return spinner_ItemSelected;
    }

    public TabFragment3() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.tab_fragment_transfer_qrcode, container, false);

        interval_spinner = (Spinner) view.findViewById(R.id.interval_spinner);
        interval_spinner.setVisibility(View.GONE);

        view.findViewById(R.id.btn_scan_transfer_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScanner();
            }
        });

        return view;
    }

    /**
     * Opens the scanner as the home page does ("isGuest" true means already inside the app), in
     * transfer mode, which hides the scanner's "my code" entries.
     */
    private void startScanner() {
        Intent intent = new Intent(getActivity(), CodeScannerActivity.class);
        intent.putExtra("isGuest", true);
        intent.putExtra("isTransfer", true);
        startActivityForResult(intent, 0);
    }

    /**
     * Throws if the host does not implement OnListFragmentInteractionListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mOnListFragmentInteractionListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnListFragmentInteractionListener = null;
    }

    public interface OnListFragmentInteractionListener {
        /**
         * action is a plain string; TransferAdapter3 rows send "CLICK3".
         */
        void onListFragmentInteraction(TransferAdapter mTransactionListAdapter, ArrayList<TransactionLogModel> mTransactionLogValues, TransactionLogModel item, String action);
    }

}
