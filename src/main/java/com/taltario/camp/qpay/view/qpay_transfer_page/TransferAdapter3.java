/*
 * Fills a RecyclerView with transaction log entries: each row shows the counterpart name, a
 * shortened description, the payment date and a signed, colour-coded amount. A tap passes the
 * row's entry, the whole list and the companion TransferAdapter to the fragment listener with the
 * tag "CLICK3". The row count and view type both follow the current list, which setData swaps in
 * before refreshing every row. A holder is either an inflated row or a bare footer view with null
 * widget fields, and binding checks that flag before anything else. An inner download callback can
 * place a circular image into a view and set the adapter's download flags.
 */
package com.taltario.camp.qpay.view.qpay_transfer_page;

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

import androidx.annotation.NonNull;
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

public class TransferAdapter3 extends RecyclerView.Adapter<TransferAdapter3.ViewHolder>{
    private Context mContext;
    private TabFragment3.OnListFragmentInteractionListener mListener;
    private ArrayList<TransactionLogModel> mTransactionLogValues;
    /**
     * View type codes: getItemViewType returns one of them and onCreateViewHolder picks a bare
     * footer View or the inflated history row from it.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_FOOTER = 1;
    /**
     * Only the value "NORMAL" makes onBindViewHolder fill a row's widgets.
     */
    private String mType;
    /**
     * Not used for display here; it is only forwarded to the listener when a row is tapped.
     */
    private TransferAdapter mTransactionLogAdapter;
    private DownloadFileTask2 mDownloadFileTask;
    /**
     * Changed only by the inner download callback after a successful download: mCanDownload goes
     * true and mIsSendingImage goes false.
     */
    private boolean mCanDownload = false;
    private boolean mIsSendingImage = false;

    public TransferAdapter3(String type, ArrayList<TransactionLogModel> transactionLogValues, TransferAdapter transactionLogAdapter, TabFragment3.OnListFragmentInteractionListener listener, Context context) {
        this.mType = type;
        this.mTransactionLogValues = transactionLogValues;
        this.mTransactionLogAdapter = transactionLogAdapter;
        mListener = listener;
        mContext = context;
    }

    public void setListener(TabFragment3.OnListFragmentInteractionListener listener)
    {
        mListener = listener;
    }

    /**
     * Stores the given list reference as is and refreshes all rows, since no individual insertions
     * or removals are reported.
     */
    public void setData(ArrayList<TransactionLogModel> array)
    {
        mTransactionLogValues = array;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == VIEW_TYPE_FOOTER) {
            View view = new View(parent.getContext());
            return new ViewHolder(view, true);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_fragment_recharge_history_list, parent, false);
        return new com.taltario.camp.qpay.view.qpay_transfer_page.TransferAdapter3.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final com.taltario.camp.qpay.view.qpay_transfer_page.TransferAdapter3.ViewHolder holder, int position) {

        // Footer holders have no widgets, so binding returns before using any; clearing the item
        // fields and the click listener stops a recycled holder from keeping a previous entry.
        if (holder.mIsFootView) {
            holder.mTransactionLogItem = null;
            holder.mOvertimeItem = null;
            holder.mView.setOnClickListener(null);
            return;
        }

        if (mType.equals("NORMAL")) {

            holder.mPhoto.setVisibility(View.GONE);

            // The position can index the list directly, because getItemCount never reports more
            // rows than the list holds.
            holder.mTransactionLogItem = mTransactionLogValues.get(position);

            final TransactionLogModel item = holder.mTransactionLogItem;

            holder.mPhoto.setVisibility(View.GONE);
            holder.mBar.setVisibility(View.INVISIBLE);

            holder.mTime.setVisibility(View.VISIBLE);
            // Negative amounts are shown as they are, since String.valueOf keeps the minus sign;
            // any other amount gets a leading "+", so 5 shows as "+5" and 0 as "+0", each case
            // with its own text colour.
            if (item.getAmount() < 0)
            {
                holder.mTime.setTextColor(Color.parseColor("#D0021B"));
                holder.mTime.setText(String.valueOf(item.getAmount()));
            }
            else
            {
                holder.mTime.setTextColor(Color.parseColor("#4ECD00"));
                holder.mTime.setText("+" + item.getAmount());
            }
            holder.mStoreName.setText(item.getCounterName());

            // Line-break tags are removed before measuring, so they do not count toward the length
            // limit.
            String store =  (item.getDescription()).replace("<br>", "");
            // Descriptions longer than 12 characters keep their first 12 plus "...": a
            // 20-character description becomes 15 characters on screen.
            if (store.length() > 12) store = store.substring(0, 12) + "...";

            holder.mStoreDesc.setText(store);
            holder.mStoreDesc.setVisibility(View.VISIBLE);

            // The payment date goes through CommonFunction for display in the content line.
            holder.mContent.setText(new CommonFunction().ConvertToDateString(item.getPaymentDate()));

            holder.mDetail.setVisibility(View.GONE);

            // The click handler reads holder.mTransactionLogItem only when tapped, so it reports
            // the entry from the holder's latest bind.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (null != mListener) {
                        mListener.onListFragmentInteraction(mTransactionLogAdapter, mTransactionLogValues, holder.mTransactionLogItem, "CLICK3");
                    }
                }
            });
        }
    }

    private void setLinePhoto(TransactionLogInfo data, ViewHolder viewHolder){

        Bitmap src = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.img_bus); // 获得图片资源
        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), src);
        circularBitmapDrawable.setCircular(true);
        viewHolder.mPhoto.setImageDrawable(circularBitmapDrawable);
        viewHolder.mPhoto.setImageResource(R.mipmap.img_bus);
    }

    @Override
    public int getItemCount() {

        // A missing list is treated as empty, giving zero rows instead of an exception.
        if (mTransactionLogValues == null || mTransactionLogValues.size() == 0) return 0;
        else return mTransactionLogValues.size();
    }

    @Override
    public int getItemViewType(int position) {

        // The count is exactly the list size, so every position from 0 to size-1 is an item row; a
        // list of 4 entries gives item rows at positions 0 to 3.
        if (position >= mTransactionLogValues.size()) return VIEW_TYPE_FOOTER;
        else return VIEW_TYPE_ITEM;
    }

    /**
     * Resolves each child view once when the row is created; mTransactionLogItem records which
     * entry the row is bound to.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout mContainer;
        public final View mView;
        public final View mBar;
        public final ImageView mPhoto;
        public final TextView mStoreName;
        public final TextView mStoreDesc;
        public final TextView mTime;
        public final ImageView mDetail;
        public final TextView mContent;

        public final boolean mIsFootView;
        public TransactionLogModel mTransactionLogItem;
        public OvertimeCar mOvertimeItem;

        public ViewHolder(View view) {

            super(view);
            mView = view;
            mIsFootView = false;
            mContainer = view.findViewById(R.id.container);
            mBar = view.findViewById(R.id.view2);
            mPhoto = view.findViewById(R.id.image);
            mDetail = view.findViewById(R.id.detail);
            mContent = view.findViewById(R.id.content);
            mStoreName = view.findViewById(R.id.txt_store);
            mStoreDesc = view.findViewById(R.id.txt_store_desc);
            mTime = view.findViewById(R.id.time);
        }

        /**
         * With isFootView true, every widget field is left as a final null, so code using the
         * holder must test mIsFootView first.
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
                mStoreDesc = null;
                mTime = null;
                return;
            }

            mContainer = view.findViewById(R.id.container);
            mBar = view.findViewById(R.id.view2);
            mPhoto = view.findViewById(R.id.image);
            mDetail = view.findViewById(R.id.detail);
            mContent = view.findViewById(R.id.content);
            mStoreName = view.findViewById(R.id.txt_store);
            mStoreDesc = view.findViewById(R.id.txt_store_desc);
            mTime = view.findViewById(R.id.time);
        }
    }


    /**
     * Downloads report progress and completion here; a finished file is loaded from mFolder and
     * mFileName and shown as a round image, and optionally also as a full background.
     */
    public class DownloadImageFileTaskCallBack2 implements ChatImageHelper.DownloadFileTaskCallBack
    {
        private ImageView mImageView;
        private ProgressBar mProgressBar;
        private String mFolder;
        private String mFileName;
        private String mPhotoKey;
        private View mBackgroudView;
        private Context mContext;

        public DownloadImageFileTaskCallBack2(Context context, String folder, String fileName, ImageView imageView, View backgound)
        {
            mContext = context;
            mFolder = folder;
            mImageView = imageView;
            mFileName = fileName;
            mBackgroudView = backgound;
        }

        /**
         * Clears the view references so that a late completion has nothing to update.
         */
        public void onDestroy()
        {
            mImageView = null;
            mBackgroudView = null;
            mProgressBar = null;
        }

        /**
         * Nothing is drawn unless the download succeeded and onDestroy has not cleared the image
         * view; the progress bar is still scheduled to hide in either case.
         */
        public void onDownloadCompleted(boolean sucessed)
        {
            if (null != mImageView && sucessed)
            {
                if (mProgressBar != null) mProgressBar.setProgress(100);
                // Only a success flag comes back, so the image is read again from local storage by
                // folder and file name.
                Bitmap imageBitmap = ChatImageHelper.getImage(mContext, mFolder, mFileName);
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), imageBitmap);
                circularBitmapDrawable.setCircular(true);
                mImageView.setImageDrawable(circularBitmapDrawable);

                if (null != mBackgroudView)
                {
                    BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), imageBitmap);
                    mBackgroudView.setBackground(drawable);
                }
                // These update the outer adapter's flags rather than anything held by the
                // callback.
                mIsSendingImage = false;
                mCanDownload = true;
            }

            // The 300 ms delay keeps the finished progress on screen briefly before the bar
            // disappears, whether or not the download succeeded.
            if (null != mProgressBar) mProgressBar.postDelayed(new Runnable() { public void run() { mProgressBar.setVisibility(View.GONE); } } , 300);
        }

        public void onDownloadProgressChanged(int percent)
        {
            if (mProgressBar != null) mProgressBar.setProgress(percent);
        }
    }
}
