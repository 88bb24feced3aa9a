/*
 * Shows deposit records in a RecyclerView, one row per DepositCollectionModel, with the amount's
 * icon, colour and sign chosen by the record's deposit status. The list is held by reference and
 * replaced through setData, which asks for a full rebind. onBindViewHolder reads the list by
 * position, and a row tap reports the adapter given at construction, the whole list and the tapped
 * record to the listener. The row holder reads the adapter's Context for its padding, so that
 * Context must be set before rows are created. A nested download callback shows a downloaded image
 * as a circle and sets the adapter's download flags.
 */
package com.taltario.camp.qpay.view.qpay_recharge_page;

import android.annotation.SuppressLint;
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
import com.taltario.camp.qpay.data.DepositCollectionModel;
import com.taltario.camp.qpay.data.OvertimeCar;
import com.taltario.camp.qpay.data.RechargeHistoryInfo;
import com.taltario.camp.qpay.library.ChatImageHelper;

import java.util.ArrayList;

public class RechargeHistoryAdapter extends RecyclerView.Adapter<RechargeHistoryAdapter.ViewHolder> {
    /**
     * Rows are filled only when this equals "NORMAL" exactly, case included; any other value
     * leaves row views as inflated or as last bound.
     */
    private String mType;
    private ArrayList<DepositCollectionModel> mRechargeHistoryValues;
    /**
     * Not necessarily this instance: whatever adapter the caller passed is what the listener
     * receives on a row tap.
     */
    private RechargeHistoryAdapter mRechargeHistoryAdapter;
    private TabFragment1.OnListFragmentInteractionListener mListener;
    private Context mContext;
    private DownloadFileTask2 mDownloadFileTask;
    /**
     * View type codes: getItemViewType returns one of them and onCreateViewHolder checks it to
     * choose a footer or a normal row.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_FOOTER = 1;

    /**
     * Both flags are changed only by DownloadImageFileTaskCallBack2 after a successful download.
     */
    private boolean mCanDownload = false;
    private boolean mIsSendingImage = false;

    /**
     * The list reference is stored as given, so changes the caller later makes to that list appear
     * on the next bind.
     */
    public RechargeHistoryAdapter(String type, ArrayList<DepositCollectionModel> rechargeHistoryInfos,
                                  RechargeHistoryAdapter rechargeHistoryAdapter,
                                  TabFragment1.OnListFragmentInteractionListener listener, Context context) {
        mType = type;
        mRechargeHistoryValues = rechargeHistoryInfos;
        mRechargeHistoryAdapter = rechargeHistoryAdapter;
        mListener = listener;
        mContext = context;
    }

    public void setListener(TabFragment1.OnListFragmentInteractionListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the list reference and rebinds every visible row, since no finer change notice is
     * sent.
     */
    public void setData(ArrayList<DepositCollectionModel> chatRoomInfos) {
        mRechargeHistoryValues = chatRoomInfos;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Create a new view.
        if (viewType == VIEW_TYPE_FOOTER) {
            // A footer is a bare View with no layout, so its holder has every child-view field set
            // to null.
            View view = new View(parent.getContext());
            return new ViewHolder(view, true);
        }

        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_fragment_recharge_history_list, parent, false);
        return new ViewHolder(view);

    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Clearing the records and the click listener keeps a recycled footer from carrying a
        // stale record or tap action.
        if (holder.mIsFootView) {
            holder.mRechargeHistoryItem = null;
            holder.mOvertimeItem = null;
            holder.mView.setOnClickListener(null);
        } else {
            if (mType.equals("NORMAL")) {
                final DepositCollectionModel rechargeHistoryInfo = mRechargeHistoryValues.get(position);
                holder.mRechargeHistoryItem = rechargeHistoryInfo;

                // INVISIBLE hides the bar but keeps its space, so row alignment does not change.
                holder.mBar.setVisibility(View.INVISIBLE);
                holder.mTime.setVisibility(View.VISIBLE);

                // Status "N" gets a blue plain amount, "Y" a green amount with "+", and any other
                // value (ignoring case) the failure icon with a red plain amount.
                if(rechargeHistoryInfo.getDepositStatus().equalsIgnoreCase("N")) {
                    holder.mPhoto.setImageResource(R.mipmap.img_umremittance);
                    holder.mTime.setTextColor(Color.parseColor("#2450AF"));
                    holder.mTime.setText(new CommonFunction().FormatCost(rechargeHistoryInfo.getAmount()));
                } else if(rechargeHistoryInfo.getDepositStatus().equalsIgnoreCase("Y")){
                    holder.mPhoto.setImageResource(R.mipmap.img_deposit_success);
                    holder.mTime.setTextColor(Color.parseColor("#4ECD00"));
                    holder.mTime.setText("+"+new CommonFunction().FormatCost(rechargeHistoryInfo.getAmount()));
                } else {
                    //失敗
                    holder.mPhoto.setImageResource(R.mipmap.img_deposit_fail);
                    holder.mTime.setTextColor(Color.parseColor("#D0021B"));
                    holder.mTime.setText(new CommonFunction().FormatCost(rechargeHistoryInfo.getAmount()));
                }

                // The store-name view shows the status text here, not a store.
                holder.mStoreName.setText(rechargeHistoryInfo.getDepositStatusString());
                // An empty payment date falls back to the expiry string as given; a non-empty one
                // is reformatted through ConvertToDateString.
                holder.mContent.setText(rechargeHistoryInfo.getPaymentDate().isEmpty() ? rechargeHistoryInfo.getExpireDateString() : new CommonFunction().ConvertToDateString(rechargeHistoryInfo.getPaymentDate()));
                holder.mContent.setVisibility(View.VISIBLE);

                holder.mDetail.setVisibility(View.GONE);
                holder.mStoreDesc.setVisibility(View.GONE);

                // A new listener is built on each bind. It reads holder.mRechargeHistoryItem when
                // tapped, so it reports the record last bound to that holder.
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (null != mListener) {
                            mListener.onListFragmentInteraction(mRechargeHistoryAdapter,
                                    mRechargeHistoryValues,
                                    holder.mRechargeHistoryItem,
                                    "CLICK");
                        }
                    }
                });
            }
        }
    }

    /**
     * Decodes the bus image, wraps it in a circular drawable and sets it; the last call then
     * replaces that drawable with the plain resource.
     */
    private void setLinePhoto(RechargeHistoryInfo rechargeHistoryInfo, final ViewHolder holder) {

        Bitmap image = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.img_bus);

        RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), image);
        roundDrawable.setCircular(true);
        holder.mPhoto.setImageDrawable(roundDrawable);
        holder.mPhoto.setImageResource(R.mipmap.img_bus);
    }

    @Override
    public int getItemCount() {

        // A null or empty list gives zero rows, so no bind or view-type call reaches the list in
        // that case.
        if (mRechargeHistoryValues == null || mRechargeHistoryValues.size() == 0)
            return 0;

        return mRechargeHistoryValues.size();
    }


    @Override
    public int getItemViewType(int position) {

        // Only a position at or past the end of the list counts as a footer.
        if (position >= mRechargeHistoryValues.size())
            return VIEW_TYPE_FOOTER;
        else
            return VIEW_TYPE_ITEM;
    }

    /**
     * An inner, non-static class, so the one-argument constructor can read the adapter's mContext
     * for dp conversion.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final ImageView mPhoto;
        public final ImageView mDetail;

        public final TextView mContent;
        public final TextView mStoreName;

        public final TextView mStoreDesc;
        public final TextView mTime;

        public final View mBar;
        public final LinearLayout mContainer;

        public DepositCollectionModel mRechargeHistoryItem;
        public OvertimeCar mOvertimeItem;

        /**
         * Fixed at construction. When true, every child-view field is null and onBindViewHolder
         * must not touch them.
         */
        public final boolean mIsFootView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIsFootView = false;

            mContainer = view.findViewById(R.id.container);
            // Sets left padding to 20dp, top and bottom to 13dp and right to 0. The pixel values
            // come from pxFromDp with the adapter's Context.
            mContainer.setPadding(new CommonFunction().pxFromDp(mContext, 20), new CommonFunction().pxFromDp(mContext, 13),0,new CommonFunction().pxFromDp(mContext, 13));
            mBar = view.findViewById(R.id.view2);
            mPhoto = view.findViewById(R.id.image);
            mDetail = view.findViewById(R.id.detail);

            mContent = view.findViewById(R.id.content);
            mStoreName = view.findViewById(R.id.txt_store);

            mStoreDesc = view.findViewById(R.id.txt_store_desc);
            mTime = view.findViewById(R.id.time);

            View separator = view.findViewById(R.id.separator);
            // The cast requires the separator's parent to be a LinearLayout; its left margin
            // becomes 78dp.
            LinearLayout.LayoutParams startPoint = (LinearLayout.LayoutParams)separator.getLayoutParams();
            startPoint.setMargins(new CommonFunction().pxFromDp(mContext, 78), 0,0,0);
            view.findViewById(R.id.separator).setLayoutParams(startPoint);

        }

        /**
         * With isFootView false this finds the same views as the one-argument constructor but
         * skips the padding and separator-margin changes.
         */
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
     * Receives download events from ChatImageHelper and draws the finished image into the given
     * views; it writes the outer adapter's download flags.
     */
    public class DownloadImageFileTaskCallBack2 implements ChatImageHelper.DownloadFileTaskCallBack {
        private Context mContext;

        private ImageView mImageView;
        private View mBackgroudView;
        private ProgressBar mProgressBar;

        private String mPhotoKey;
        private String mFolder, mFileName;

        public DownloadImageFileTaskCallBack2(Context context, String folder, String photoKey,
                                              ImageView imageView, View backgroundView) {

            mContext = context;

            mFolder = folder;
            mImageView = imageView;
            // photoKey is kept as the file name, and with mFolder it locates the saved image in
            // onDownloadCompleted.
            mFileName = photoKey;
            mBackgroudView = backgroundView;
        }

        /**
         * Dropping the view references makes later callbacks skip all view updates and flag
         * changes.
         */
        public void onDestroy() {
            mImageView = null;
            mBackgroudView = null;
            mProgressBar = null;
        }

        @Override
        public void onDownloadCompleted(boolean result) {
            // View updates and flag changes happen only when the download succeeded and onDestroy
            // has not run.
            if (mImageView != null && result) {

                if(mProgressBar != null) {
                    mProgressBar.setProgress(100);
                }

                // The same bitmap is used twice: rounded for the image view and unrounded as the
                // background.
                Bitmap bitmap = ChatImageHelper.getImage(mContext, mFolder, mFileName);
                RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), bitmap);
                roundDrawable.setCircular(true);
                mImageView.setImageDrawable(roundDrawable);

                if (mBackgroudView != null) {
                    BitmapDrawable background = new BitmapDrawable(mContext.getResources(), bitmap);
                    mBackgroudView.setBackground(background);
                }

                // Clears the sending flag and allows downloads on the outer adapter.
                mIsSendingImage = false;
                mCanDownload = true;
            }

            // Hide the progress bar after a short delay.
            if (mProgressBar != null) {
                // Hides the bar 300 ms after completion, whether the download succeeded or not.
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
            // Show the progress.
            if (mProgressBar != null) {

                mProgressBar.setProgress(progress);
            }

        }
    }
}
