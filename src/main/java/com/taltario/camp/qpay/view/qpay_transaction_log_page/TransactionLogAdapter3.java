/*
 * Binds TransactionLogModel entries from a caller-owned list into recharge-history rows for a
 * RecyclerView, with the same data path as the other tab adapters. The list reference is replaced
 * through setData and read by getItemCount, getItemViewType and onBindViewHolder. A row click
 * reports the companion TransactionLogAdapter, the list and the clicked model to a TabFragment3
 * listener with the action "CLICK". Positions at or past the list end map to a footer type built
 * from an empty View with null child views. An inner download callback shows a fetched image as a
 * circular bitmap and updates this adapter's download flags.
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

public class TransactionLogAdapter3 extends RecyclerView.Adapter<TransactionLogAdapter3.ViewHolder> {

    /**
     * getItemViewType returns these codes and onCreateViewHolder switches on them: 0 for a
     * position inside the list, 1 for a position at or past its end.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_FOOTER = 1;

    private Context mContext;
    private TabFragment3.OnListFragmentInteractionListener mListener;
    /**
     * This adapter does not use it itself; it is only handed to the listener alongside the list
     * when a row is clicked.
     */
    private TransactionLogAdapter mTransactionLogAdapter;
    /**
     * The caller's list is kept by reference, not copied, so edits the caller makes to it appear
     * on the next count or bind; null counts as an empty list.
     */
    private ArrayList<TransactionLogModel> mTransactionLogValues  ;
    private DownloadFileTask2 mDownloadFileTask;
    /**
     * Only the inner download callback writes these two flags, which become true and false
     * respectively once a download succeeds.
     */
    private boolean mCanDownload = false;
    private boolean mIsSendingImage = false;
    /**
     * onBindViewHolder fills item rows only when this equals "NORMAL", so it must not be null.
     */
    private String  mType ;

    public TransactionLogAdapter3(String type, ArrayList<TransactionLogModel> dataList, TransactionLogAdapter adapter, TabFragment3.OnListFragmentInteractionListener listener, Context context) {
        mType    = type ;
        mTransactionLogValues = dataList;
        mTransactionLogAdapter = adapter ;
        mListener = listener;
        mContext  = context;
    }

    public void setListener(TabFragment3.OnListFragmentInteractionListener listener)
    {
        mListener = listener ;
    }

    /**
     * Replaces the list reference and triggers a full rebind, because the adapter tracks no
     * per-item changes; null empties the list.
     */
    public void setData(ArrayList<TransactionLogModel> dataList) {
        mTransactionLogValues = dataList;
        notifyDataSetChanged();
    }

    /**
     * The footer is a plain View with no layout, so its holder keeps null child views. Item rows
     * are inflated without being attached, and the RecyclerView attaches them itself.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Create a new view
        if (viewType == VIEW_TYPE_FOOTER) {
            View v = new View(parent.getContext());
            return new ViewHolder(v, true);

        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_fragment_recharge_history_list, parent, false);
            return new ViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Footers carry no data, so binding only clears the stored models and the click listener
        // to keep them inert.
        if (holder.mIsFootView) {

            holder.mTransactionLogItem = null;
            holder.mOvertimeItem = null;
            holder.mView.setOnClickListener(null);
        } else {
            // Rows are filled only for the "NORMAL" type; any other type leaves the holder showing
            // its previous content.
            if (mType.equals("NORMAL")) {
                holder.mPhoto.setVisibility(View.GONE);
                final TransactionLogModel model = mTransactionLogValues.get(position);
                holder.mPhoto.setVisibility(View.GONE);
                holder.mTransactionLogItem = model;

                holder.mBar.setVisibility(View.INVISIBLE);
                holder.mTime.setVisibility(View.VISIBLE);

                // A negative amount is shown in red using its own minus sign, for example -120 as
                // "-120". Zero and positive amounts are shown in green with a plus added, so 0
                // becomes "+0" and 75 becomes "+75".
                if (model.getAmount() < 0) {
                    holder.mTime.setTextColor(Color.parseColor("#D0021B"));
                    holder.mTime.setText(String.valueOf(model.getAmount()));
                } else {
                    holder.mTime.setTextColor(Color.parseColor("#4ECD00"));
                    holder.mTime.setText("+" + model.getAmount());
                }

                holder.mStoreName.setText(model.getCounterName());

                // The status text appears in brackets only for the B2B and DONATE invoice types.
                // Other types, including null, clear the field so a reused row does not keep an
                // earlier status.
                if (model.getInvoiceType() != null && (model.getInvoiceType().equals("B2B") || model.getInvoiceType().equals("DONATE")))
                    holder.mInvoiceStatus.setText("(" + model.getInvoiceStatusString() + ")");
                else
                    holder.mInvoiceStatus.setText("");

                String strDescription;
                // Every "<br>" is dropped instead of becoming a line break, so the text around it
                // joins directly.
                strDescription = model.getDescription().replace("<br>", "");
                holder.mStoreDesc.setText(strDescription);
                holder.mStoreDesc.setVisibility(View.VISIBLE);

                // The payment date is turned into display text through a new CommonFunction
                // instance on each bind.
                String content = new CommonFunction().ConvertToDateString(model.getPaymentDate());

                holder.mContent.setText(content);

                holder.mDetail.setVisibility(View.GONE);

                //view detail transaction log
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click looks up the listener and holder.mTransactionLogItem at the
                        // moment of the click. It therefore sees a listener set later through
                        // setListener and the model from the holder's latest bind.
                        if (null != mListener) {
                            mListener.onListFragmentInteraction(mTransactionLogAdapter, mTransactionLogValues, holder.mTransactionLogItem, "CLICK");
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets a circular drawable made from img_bus on the photo view and then calls setImageResource
     * with the same resource, which replaces the rounded drawable with the plain image.
     */
    private void setLinePhoto(TransactionLogInfo item, final ViewHolder holder) {

        Bitmap bitmap = BitmapFactory.decodeResource( mContext.getResources(), R.mipmap.img_bus );
        RoundedBitmapDrawable roundImg = RoundedBitmapDrawableFactory.create( mContext.getResources(), bitmap);
        roundImg.setCircular(true);

// 設置 ImageView 圖片
        holder.mPhoto.setImageDrawable(roundImg);

        holder.mPhoto.setImageResource(R.mipmap.img_bus);
    }

    @Override
    public int getItemCount() {
        // With a null or empty list the count is zero, so the RecyclerView makes no type or bind
        // calls against the list.
        if (mTransactionLogValues == null || mTransactionLogValues.size() == 0) {
            return 0;
        } else {
            return mTransactionLogValues.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position below the list size is an item; the footer type comes only from a
        // position equal to or beyond the size.
        if (position < mTransactionLogValues.size()) {
            return this.VIEW_TYPE_ITEM;
        } else {
            return this.VIEW_TYPE_FOOTER;
        }

    }

    /**
     * Keeps the child views found once per holder for reuse across binds. The final fields mean
     * every constructor branch must assign each view, with null for footers.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final LinearLayout mContainer;
        public final boolean mIsFootView;
        public final ImageView mPhoto;
        public final View mBar;
        public final TextView mContent;
        public final TextView mTime;
        public final TextView mStoreName;
        public final TextView mInvoiceStatus;
        public final ImageView mDetail;
        public final TextView mStoreDesc;

        /**
         * Refreshed on every bind and set to null for footers; the row click reads
         * mTransactionLogItem from here.
         */
        public TransactionLogModel mTransactionLogItem;
        public OvertimeCar mOvertimeItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            mIsFootView = false;
            mContainer = (LinearLayout) view.findViewById(R.id.container);
            mBar = view.findViewById(R.id.view2);
            mPhoto = (ImageView) view.findViewById(R.id.image);
            mDetail = (ImageView) view.findViewById(R.id.detail);
            mContent = (TextView) view.findViewById(R.id.content);
            mStoreName  = (TextView) view.findViewById(R.id.txt_store );
            mInvoiceStatus  = (TextView) view.findViewById(R.id.txt_invoice_status );
            mStoreDesc  = (TextView) view.findViewById(R.id.txt_store_desc );

            mTime  = (TextView) view.findViewById(R.id.time );
        }

        /**
         * Passing true leaves every child view null, matching the empty footer View. Passing false
         * performs the same lookups as the one-argument constructor.
         */
        public ViewHolder(View view, boolean isFootView) {
            super(view);
            mView = view;

            mIsFootView = isFootView;
            if (isFootView) {
                mContainer =null;
                mPhoto = null;
                mBar = null;
                mContent = null;
                mStoreName = null;
                mDetail = null;
                mTime = null;
                mInvoiceStatus = null ;
                mStoreDesc = null ;
            } else {
                mContainer = (LinearLayout) view.findViewById(R.id.container);
                mBar = view.findViewById(R.id.view2);
                mPhoto = (ImageView) view.findViewById(R.id.image);
                mDetail = (ImageView) view.findViewById(R.id.detail);
                mContent = (TextView) view.findViewById(R.id.content);
                mStoreName  = (TextView) view.findViewById(R.id.txt_store );
                mInvoiceStatus  = (TextView) view.findViewById(R.id.txt_invoice_status );
                mStoreDesc = (TextView) view.findViewById(R.id.txt_store_desc);
                mTime  = (TextView) view.findViewById(R.id.time );
            }
        }
    }

    //<editor-fold desc="DownloadImageFile">
    public class DownloadImageFileTaskCallBack2 implements ChatImageHelper.DownloadFileTaskCallBack {

        /**
         * Handles ChatImageHelper download events by showing the image and moving an optional
         * progress bar. Because it is an inner class, it updates the enclosing adapter's flags on
         * success.
         */
        private ImageView mImageView;
        private ProgressBar mProgressBar;
        private Context mContext;
        private String mFolder, mPhotoKey, mFileName;
        private View mBackgroudView;

        /**
         * The photo key becomes the file name that is later passed, with the folder, to
         * ChatImageHelper.getImage to read the image back.
         */
        public DownloadImageFileTaskCallBack2(Context context, String photoFolder, String photoKey , ImageView imageView , View backgroundView) {
            this.mContext = context;
            this.mFolder = photoFolder;
            this.mImageView = imageView;
            this.mFileName = photoKey ;
            this.mBackgroudView = backgroundView;
        }

        /**
         * Clears the view references so a completion delivered afterwards does nothing to the
         * views, since onDownloadCompleted first requires mImageView.
         */
        public void onDestroy() {
            mImageView = null;
            mBackgroudView = null;
            mProgressBar = null;
        }

        @Override
        public void onDownloadCompleted(boolean isSuccess) {
            // The update happens only when the download succeeded and an image view is still held;
            // failure leaves both the views and the flags untouched.
            if (mImageView != null && isSuccess) {
                if (mProgressBar != null)
                    mProgressBar.setProgress(100);

                Bitmap bitmap = ChatImageHelper.getImage(mContext, mFolder, mFileName);

                // One bitmap serves twice: rounded into a circular drawable for the image view,
                // and unrounded as the background of the optional background view.
                RoundedBitmapDrawable roundImg = RoundedBitmapDrawableFactory.create( mContext.getResources(), bitmap);
                roundImg.setCircular(true);
// 設置 ImageView 圖片
                mImageView.setImageDrawable(roundImg);

                if( mBackgroudView != null ) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
                    mBackgroudView.setBackground(bitmapDrawable);
                }

                // These flags change only on a successful download with a live image view.
                mIsSendingImage = false;
                mCanDownload = true;

            }

            // The progress bar is hidden 300 ms after completion, whether or not the download
            // succeeded.
            if (mProgressBar != null) {
                mProgressBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }, 300);
            }
        }

        @Override
        public void onDownloadProgressChanged(int progress) {
            // Progress is passed straight to the progress bar when one is set and is ignored
            // otherwise.
            if (mProgressBar != null)
                mProgressBar.setProgress(progress);
        }
    }

    //</editor-fold>
}
