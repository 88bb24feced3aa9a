/*
 * Binds a list of TransactionLogModel records into RecyclerView rows. Each row shows the invoice
 * number, the description with <br> tags stripped, a formatted payment date and a signed,
 * colour-coded amount. The list comes from the constructor or from setData. A row click hands the
 * listener the adapter given at construction, the whole list and the row's current item, with the
 * action "CLICK". Regular rows are filled only when the type string is "NORMAL". A nested download
 * callback can later put a circular image into a given ImageView and reports back by setting two
 * adapter flags.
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
import com.taltario.camp.qpay.data.TransactionLogInfo;
import com.taltario.camp.qpay.data.TransactionLogModel;
import com.taltario.camp.qpay.library.ChatImageHelper;

import java.util.ArrayList;

public class TransactionLogAdapter4 extends RecyclerView.Adapter<TransactionLogAdapter4.ViewHolder> {

    /**
     * Receives row clicks and may be null, in which case taps do nothing; setListener swaps it
     * without rebinding, since the click handler reads this field at tap time.
     */
    private TabFragment4.OnListFragmentInteractionListener mListener;
    private ArrayList<TransactionLogModel> mTransactionLogValues;
    /**
     * Not used for display; it is only passed back through the listener on a click so the host
     * knows which adapter raised it.
     */
    private TransactionLogAdapter mTransactionLogAdapter;
    /**
     * Binding mode; onBindViewHolder fills regular rows only when this equals "NORMAL", and
     * because equals is called on it, it must not be null.
     */
    private String mType;

    private Context mContext;

    /**
     * View types returned by getItemViewType; the footer type selects a bare placeholder View with
     * no looked-up children.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_FOOTER = 1;


    private DownloadFileTask2 mDownloadFileTask;

    public TransactionLogAdapter4(String type, ArrayList<TransactionLogModel> arrTransaction, TransactionLogAdapter transactionLogAdapter, TabFragment4.OnListFragmentInteractionListener listener, Context context) {

        mType = type;
        // The list is kept by reference, so later changes the caller makes to it show up on the
        // next rebind or notify.
        mTransactionLogValues = arrTransaction;
        mTransactionLogAdapter = transactionLogAdapter;
        mListener = listener;
        mContext = context;

    }

    public void setListener(TabFragment4.OnListFragmentInteractionListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the backing list and redraws every row; passing null makes getItemCount report zero
     * rows.
     */
    public void setData(ArrayList<TransactionLogModel> data) {
        mTransactionLogValues = data;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        // Footer rows get an empty View, and the two-argument ViewHolder constructor leaves all
        // child fields null, so onBindViewHolder must return before touching them.
        if (viewType == VIEW_TYPE_FOOTER) {
            view = new View(parent.getContext());
            return new ViewHolder(view,true);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_fragment_recharge_history_list, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Footer rows carry no data: both item fields are cleared and any click listener is
        // removed, then binding stops before a null child view can be used.
        if (holder.mIsFootView) {
            holder.mTransactionLogItem = null;
            holder.mOvertimeItem = null;
            holder.mView.setOnClickListener(null);
            return;
        }
        else if(mType.equals("NORMAL")){

            holder.mPhoto.setVisibility(View.GONE);
            TransactionLogModel transaction = mTransactionLogValues.get(position);

            holder.mPhoto.setVisibility(View.GONE);
            holder.mTransactionLogItem = transaction;
            holder.mBar.setVisibility(View.INVISIBLE);

            holder.mTime.setVisibility(View.VISIBLE);
            // A negative amount already carries its minus sign from String.valueOf, so only zero
            // and positive amounts get a "+" prefix; zero falls into the positive branch and is
            // shown with a plus.
            if(transaction.getAmount()<0){
                holder.mTime.setTextColor(Color.parseColor("#D0021B"));
                holder.mTime.setText(String.valueOf(transaction.getAmount()));
            }else{
                holder.mTime.setTextColor(Color.parseColor("#4ECD00"));
                holder.mTime.setText("+"+transaction.getAmount());
            }


            holder.mStoreName.setText(transaction.getInvoiceNumber());

            // Removes <br> tags outright without inserting a space, so "A<br>B" becomes "AB"; a
            // null description would throw here.
            String modifiedString = transaction.getDescription().replace("<br>", "");
            holder.mStoreDesc.setText(modifiedString);
            holder.mStoreDesc.setVisibility(View.VISIBLE);


            holder.mContent.setText(new CommonFunction().ConvertToDateString(transaction.getPaymentDate()));

            holder.mDetail.setVisibility(View.GONE);


            // The handler reads holder.mTransactionLogItem when tapped instead of capturing
            // transaction, so a recycled holder reports whatever item was bound to it last.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onListFragmentInteraction(mTransactionLogAdapter, mTransactionLogValues, holder.mTransactionLogItem, "CLICK");
                    }
                }
            });
        }


    }



    /**
     * Builds a circular drawable from the bundled img_bus resource for the row's photo view; it
     * needs mContext, which the constructor sets.
     */
    private void setLinePhoto(TransactionLogInfo item, ViewHolder holder) {
        Bitmap biImage;
        biImage = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.img_bus);

        final RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), biImage);
        roundedBitmapDrawable.setCircular(true);
        holder.mPhoto.setImageDrawable(roundedBitmapDrawable);
        holder.mPhoto.setImageResource(R.mipmap.img_bus);
    }

    @Override
    public int getItemCount() {
        // Null and empty lists both yield zero rows, which keeps getItemViewType and
        // onBindViewHolder from reading a null list.
        if (mTransactionLogValues == null || mTransactionLogValues.size() == 0)
            return 0;
        return mTransactionLogValues.size();
    }


    @Override
    public int getItemViewType(int position) {

        int type = VIEW_TYPE_ITEM;

        // Any position at or beyond the list size is treated as the footer; with a 5-item list,
        // position 5 would be VIEW_TYPE_FOOTER.
        if (position >= mTransactionLogValues.size()) {
            type = VIEW_TYPE_FOOTER;
        }

        return type;
    }

    /**
     * Caches a row's child views once per inflated view. Every field is final, so each constructor
     * branch must assign all of them, which is why the footer branch sets them to null explicitly.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        final public ImageView mPhoto;
        final public TextView mContent;
        final public TextView mStoreName;
        final public TextView mStoreDesc;
        final public TextView mTime;
        final public ImageView mDetail;
        final public View mBar;
        final public LinearLayout mContainer;
        public final View mView;
        /**
         * Item last bound to this holder; the row's click listener reads it at tap time.
         */
        public TransactionLogModel mTransactionLogItem;
        public OvertimeCar mOvertimeItem;
        public final boolean mIsFootView;

        public ViewHolder(View view, boolean isFootView) {
            super(view);

            mView = view;
            mIsFootView = isFootView;

            if (mIsFootView) {
                mContainer = null;
                mBar = null;
                mPhoto = null;
                mDetail = null;
                mContent = null;
                mStoreName = null;
                mStoreDesc = null;
                mTime = null;
            } else {


                mContainer = (LinearLayout) view.findViewById(R.id.container);
                mBar = view.findViewById(R.id.view2);
                mPhoto = (ImageView) view.findViewById(R.id.image);
                mDetail = (ImageView) view.findViewById(R.id.detail);
                mContent = (TextView) view.findViewById(R.id.content);
                mStoreName = (TextView) view.findViewById(R.id.txt_store);
                mStoreDesc = (TextView) view.findViewById(R.id.txt_store_desc);
                mTime = (TextView) view.findViewById(R.id.time);
            }
        }

        /**
         * Does the same lookups as the two-argument constructor with isFootView false;
         * onCreateViewHolder uses it for every regular row.
         */
        public ViewHolder(View view) {
            super(view);

            mView = view;
            mIsFootView = false;

                mContainer = (LinearLayout) view.findViewById(R.id.container);
                mBar = view.findViewById(R.id.view2);
                mPhoto = (ImageView) view.findViewById(R.id.image);
                mDetail = (ImageView) view.findViewById(R.id.detail);
                mContent = (TextView) view.findViewById(R.id.content);
                mStoreName = (TextView) view.findViewById(R.id.txt_store);
                mStoreDesc = (TextView) view.findViewById(R.id.txt_store_desc);
                mTime = (TextView) view.findViewById(R.id.time);


        }
    }

    /**
     * Completion callback for an image download. On success it reads the image through
     * ChatImageHelper.getImage using the folder and file name, shows it as a circular image and,
     * when a background view is given, also sets it as that view's background.
     */
    public class DownloadImageFileTaskCallBack2 implements ChatImageHelper.DownloadFileTaskCallBack {

        private Context mContext;
        private String mFolder;
        private String mFileName;
        private ImageView mImageView;
        private View mBackgroudView;

        private ProgressBar mProgressBar;
        private String mPhotoKey;

        public DownloadImageFileTaskCallBack2(Context context, String folder, String fileName, ImageView imageView, View backgroudView) {
            mContext = context;
            mFolder = folder;
            mImageView = imageView;
            mFileName = fileName;
            mBackgroudView = backgroudView;
        }

        /**
         * Drops the view references so that a download finishing later skips all UI work, because
         * onDownloadCompleted checks mImageView first.
         */
        public void onDestroy() {
            mImageView = null;
            mBackgroudView = null;
            mProgressBar = null;
        }

        @Override
        public void onDownloadCompleted(boolean isSuccess) {
            // With no image view, success or failure only affects the progress bar handling below.
            if (mImageView != null) {
                if (isSuccess) {
                    if (mProgressBar != null)
                        mProgressBar.setProgress(100);
                    Bitmap bitmap = ChatImageHelper.getImage(mContext, mFolder, mFileName);

                    // The same decoded bitmap backs both the circular foreground and the unrounded
                    // background drawable.
                    final RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), bitmap);
                    roundedBitmapDrawable.setCircular(true);
                    mImageView.setImageDrawable(roundedBitmapDrawable);
                    if (mBackgroudView != null) {
                        BitmapDrawable draw = new BitmapDrawable(mContext.getResources(), bitmap);
                        mBackgroudView.setBackground(draw);
                    }
                    // These write the outer adapter's flags, and only after a successful download
                    // while the image view is still set.
                    mIsSendingImage = false;
                    mCanDownload = true;
                }
            }
            // The progress bar is hidden 300 ms after completion, on success or failure, so a
            // final 100% can show briefly.
            if (mProgressBar != null)
                mProgressBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }, 300);
        }

        @Override
        public void onDownloadProgressChanged(int progress) {
            if (mProgressBar != null)
                mProgressBar.setProgress(progress);
        }
    }

    /**
     * Flags owned by the adapter; DownloadImageFileTaskCallBack2 sets them after a successful
     * image load.
     */
    private boolean mCanDownload = false;
    private boolean mIsSendingImage = false;
}
