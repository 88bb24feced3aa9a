/*
 * Binds TransactionLogModel rows into a RecyclerView list. Only the "NORMAL" type fills row views:
 * the amount is red when negative and green with a leading "+" otherwise, plus the counter name,
 * invoice status, cleaned description and payment date. Row clicks go to a TabFragment1 listener
 * as "CLICK", along with the list and the adapter reference given to the constructor. An inner
 * callback draws a downloaded image as a circular drawable and, when a background view is given,
 * as that view's background, then sets the adapter's download flags.
 */
package com.taltario.camp.qpay.view.qpay_transaction_log_page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.syriza.cmp.library.DownloadFileTask2;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.OvertimeCar;
import com.taltario.camp.qpay.data.TransactionLogModel;
import com.taltario.camp.qpay.library.ChatImageHelper;

import java.util.ArrayList;

public class TransactionLogAdapter extends RecyclerView.Adapter<TransactionLogAdapter.ViewHolder> {

    private ArrayList<TransactionLogModel> mTransactionLogValues;
    /**
     * Adapter reference supplied by the creator and passed back to the listener on each click; it
     * is not necessarily this instance.
     */
    private TransactionLogAdapter mTransactionLogAdapter;

    private TabFragment1.OnListFragmentInteractionListener mListener;

    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_FOOTER = 1;

    private Context mContext;
    private DownloadFileTask2 mDownloadFileTask;
    /**
     * Set to true, together with mIsSendingImage being cleared, only when the inner download
     * callback finishes successfully.
     */
    private boolean mCanDownload = false;
    private boolean mIsSendingImage = false;
    private String mType;

    public TransactionLogAdapter(String type, ArrayList<TransactionLogModel> transactionLogValues, TransactionLogAdapter transactionLogAdapter,  TabFragment1.OnListFragmentInteractionListener listener,Context context) {
        mType = type;
        mTransactionLogValues = transactionLogValues;
        mTransactionLogAdapter = transactionLogAdapter;
        mListener = listener;
        mContext = context;
    }

    public void setListener(TabFragment1.OnListFragmentInteractionListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the list reference and redraws every row; later changes to the passed list show up
     * after the next notify.
     */
    public void setData(ArrayList<TransactionLogModel> transactionLogValues) {
        mTransactionLogValues = transactionLogValues;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        // Inflate the layout according to the view type

        if (viewType == VIEW_TYPE_FOOTER) {

            // Footer holders wrap an empty View, and every subview field stays null.
            return new ViewHolder(new View(parent.getContext()), true);

        } else {

            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_fragment_recharge_history_list, parent, false);

        }

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder( ViewHolder holder, final int position) {
        // Clears the item references and click listener so a recycled footer holder cannot report
        // an old row.
        if (holder.mIsFootView) {
            holder.mTransactionLogItem = null;
            holder.mOvertimeItem = null;
            holder.mView.setOnClickListener(null);
        } else {

            // Only the "NORMAL" type binds anything; for any other type the holder's views are
            // left as they are.
            if(mType.equals("NORMAL")){

                final TransactionLogModel transactionLogModel = mTransactionLogValues.get(position);

                holder.mPhoto.setVisibility(View.GONE);

                holder.mTransactionLogItem = transactionLogModel;

                holder.mBar.setVisibility(View.INVISIBLE);
                holder.mTime.setVisibility(View.VISIBLE);

                // Example: an amount of -50 shows as "-50" in red, while 0 shows "+0" and 30 shows
                // "+30" in green.
                if(transactionLogModel.getAmount()<0){

                    holder.mTime.setTextColor(Color.parseColor("#D0021B"));
                    holder.mTime.setText(String.valueOf(transactionLogModel.getAmount()));

                }else{
                    holder.mTime.setTextColor(Color.parseColor("#4ECD00"));
                    holder.mTime.setText("+"+transactionLogModel.getAmount());

                }

                holder.mStoreName.setText(transactionLogModel.getCounterName());

                // The status appears in parentheses only for B2B or DONATE invoices. Otherwise it
                // is set to empty text, which also clears text left in a recycled row.
                if(transactionLogModel.getInvoiceType() !=null &&
                        (transactionLogModel.getInvoiceType().equals("B2B") || transactionLogModel.getInvoiceType().equals("DONATE")) ) {
                    holder.mInvoiceStatus.setText("("+transactionLogModel.getInvoiceStatusString()+")");
                }else{
                    holder.mInvoiceStatus.setText("");
                }

                // Removes "<br>" markup before display. getDescription() is dereferenced directly,
                // so it must not return null.
                String cleanDescription = transactionLogModel.getDescription().replace("<br>","");

                holder.mStoreDesc.setText(cleanDescription);
                holder.mStoreDesc.setVisibility(View.VISIBLE);

                holder.mContent.setText( new CommonFunction().ConvertToDateString(transactionLogModel.getPaymentDate()));

                holder.mDetail.setVisibility(View.GONE);

                // The click reads holder.mTransactionLogItem when the click happens, so it reports
                // whatever item the holder is bound to at that time.
                holder.mView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {


                        if (null != mListener) {
                            // Notify the listener that an item has been selected.
                            mListener.onListFragmentInteraction(mTransactionLogAdapter, mTransactionLogValues, holder.mTransactionLogItem, "CLICK");
                        }

                    }
                });

            }

        }
    }

    private void setLinePhoto(TransactionLogModel transactionLogModel, ViewHolder holder) {

        Bitmap imageBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.img_bus);

        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(mContext.getResources(), imageBitmap);
        dr.setCircular(true);
        holder.mPhoto.setImageDrawable(dr);

        holder.mPhoto.setImageResource(R.mipmap.img_bus);

    }

    @Override
    public int getItemCount() {

        // A null or empty list both give a count of zero.
        if (mTransactionLogValues != null && mTransactionLogValues.size() != 0) {
            return mTransactionLogValues.size();
        } else {
            return 0;
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Positions at or beyond the list size are treated as footers. The list is read without a
        // null check here.
        if (position >= mTransactionLogValues.size()) {
            return VIEW_TYPE_FOOTER;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final boolean mIsFootView;

        public final LinearLayout mContainer;
        public final View mBar;
        public final ImageView mPhoto;
        public final ImageView mDetail;
        public final TextView mContent;
        public final TextView mStoreName;
        public final TextView mInvoiceStatus;
        public final TextView mStoreDesc;

        public final TextView mTime;

        public TransactionLogModel mTransactionLogItem;
        public OvertimeCar mOvertimeItem;

        /**
         * For a footer every subview field is null, so code must test mIsFootView before using
         * them.
         */
        public ViewHolder(View view, boolean isFootView) {
            super(view);
            mView = view;
            mIsFootView = isFootView;
            if (isFootView) {
                mContainer = null;
                mBar = null;
                mPhoto = null;
                mDetail = null;
                mContent = null;
                mStoreName = null;
                mInvoiceStatus = null;
                mStoreDesc = null;
                mTime = null;
            } else {
                mContainer = (LinearLayout) view.findViewById(R.id.container);
                mBar = view.findViewById(R.id.view2);
                mPhoto = view.findViewById(R.id.image);
                mDetail =  view.findViewById(R.id.detail);
                mContent = view.findViewById(R.id.content);
                mStoreName = view.findViewById(R.id.txt_store);
                mInvoiceStatus = view.findViewById(R.id.txt_invoice_status);
                mStoreDesc = view.findViewById(R.id.txt_store_desc);
                mTime = view.findViewById(R.id.time);

            }
        }

        /**
         * Item holder: looks up each subview by id in the inflated list row layout.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIsFootView = false;
            mContainer = (LinearLayout) view.findViewById(R.id.container);
            mBar = view.findViewById(R.id.view2);
            mPhoto = view.findViewById(R.id.image);
            mDetail =  view.findViewById(R.id.detail);
            mContent = view.findViewById(R.id.content);
            mStoreName = view.findViewById(R.id.txt_store);
            mInvoiceStatus = view.findViewById(R.id.txt_invoice_status);
            mStoreDesc = view.findViewById(R.id.txt_store_desc);
            mTime = view.findViewById(R.id.time);
        }

    }

    /**
     * Download callback for one image view. On success it reads the saved file by folder and file
     * name through ChatImageHelper, shows it as a circular drawable and, if a background view was
     * given, as that view's background. It then sets the adapter's mCanDownload and clears
     * mIsSendingImage. Both updates go through ChatImageHelper's callback interface.
     */
    public class DownloadImageFileTaskCallBack2 implements ChatImageHelper.DownloadFileTaskCallBack {
        private Context mContext;
        private String mPhotoKey;
        private String mFolder;
        private String mFileName;
        private ImageView mImageView;
        private View mBackgroudView;
        private ProgressBar mProgressBar;

        public DownloadImageFileTaskCallBack2(Context context, String folder, String filename, ImageView imageView, View backgroudView) {
            mContext = context;
            mFolder = folder;
            mImageView = imageView;
            mFileName = filename;
            mBackgroudView = backgroudView;
        }

        /**
         * Drops the view references, so a completion that arrives afterwards skips all drawing and
         * leaves the adapter flags unchanged.
         */
        public void onDestroy() {
            mImageView = null;
            mBackgroudView = null;
            mProgressBar = null;
        }

        @Override
        public void onDownloadCompleted(boolean succeed) {
            // A failed download, or one finishing after onDestroy, changes neither the image nor
            // the flags.
            if (mImageView != null && succeed) {
                if (mProgressBar != null)mProgressBar.setProgress(100);
                Bitmap bmp = ChatImageHelper.getImage(mContext, mFolder, mFileName);

                RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(mContext.getResources(), bmp);
                dr.setCircular(true);
                mImageView.setImageDrawable(dr);

                if (mBackgroudView != null) {
                    BitmapDrawable ob = new BitmapDrawable(mContext.getResources(), bmp);
                    mBackgroudView.setBackground(ob);
                }

                mIsSendingImage = false;
                mCanDownload = true;
            }
            if (mProgressBar != null) {
                // Whether or not the download succeeded, a progress bar that is present is hidden
                // 300 ms after completion, so it can show 100 first.
                mProgressBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }, 300);
            }
        }

        @Override
        public void onDownloadProgressChanged(int percentage) {
            // Progress percentages are forwarded only when a progress bar is present.
            if (mProgressBar != null)mProgressBar.setProgress(percentage);
        }
    }



}
