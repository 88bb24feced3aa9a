/*
 * Shows consumption records in a RecyclerView, one row per RechargeHistoryInfo, with the amount's
 * colour and sign set by the expenditure flag and a bus icon on every row. The list is held by
 * reference and replaced through setData, which rebinds all rows. A row tap sends the listener a
 * RechargeHistoryAdapter reference given at construction, this adapter's list and the tapped
 * record. Footer holders carry no child views, and binding clears their record and tap action. A
 * nested download callback turns a downloaded image into a circular drawable and sets this
 * adapter's download flags.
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
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.OvertimeCar;
import com.taltario.camp.qpay.data.RechargeHistoryInfo;
import com.taltario.camp.qpay.library.ChatImageHelper;

import java.util.ArrayList;

public class RechargeHistoryAdapter2 extends RecyclerView.Adapter<RechargeHistoryAdapter2.ViewHolder> {
    /**
     * Rows are filled only when this equals "NORMAL" exactly; any other value leaves row views
     * unchanged.
     */
    private String mType;
    private ArrayList<RechargeHistoryInfo> mRechargeHistoryValues;
    /**
     * Typed as the other adapter class, not this one; the listener receives it on a tap.
     */
    private RechargeHistoryAdapter mRechargeHistoryAdapter;
    private TabFragment2.OnListFragmentInteractionListener mListener;
    private Context mContext;
    private DownloadFileTask2 mDownloadFileTask;
    /**
     * getItemViewType returns one of these codes and onCreateViewHolder checks it to pick the
     * holder kind.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_FOOTER = 1;

    /**
     * Written only by DownloadImageFileTaskCallBack2 on a successful download.
     */
    private boolean mCanDownload = false;
    private boolean mIsSendingImage = false;

    public RechargeHistoryAdapter2(String type, ArrayList<RechargeHistoryInfo> rechargeHistoryInfos,
                                  RechargeHistoryAdapter rechargeHistoryAdapter,
                                  TabFragment2.OnListFragmentInteractionListener listener, Context context) {
        mType = type;
        mRechargeHistoryValues = rechargeHistoryInfos;
        mRechargeHistoryAdapter = rechargeHistoryAdapter;
        mListener = listener;
        mContext = context;
    }

    public void setListener(TabFragment2.OnListFragmentInteractionListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the list reference and notifies a full data change.
     */
    public void setData(ArrayList<RechargeHistoryInfo> chatRoomInfos) {
        mRechargeHistoryValues = chatRoomInfos;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Create a new view.
        if (viewType == VIEW_TYPE_FOOTER) {
            // A footer is an empty View; its holder keeps null child fields.
            View view = new View(parent.getContext());
            return new ViewHolder(view, true);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_fragment_recharge_history_list, parent, false);
        return new ViewHolder(view);

    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // A footer drops any record and tap action it held before being recycled.
        if (holder.mIsFootView) {
            holder.mRechargeHistoryItem = null;
            holder.mOvertimeItem = null;
            holder.mView.setOnClickListener(null);
        } else {
            if (mType.equals("NORMAL")) {
                final RechargeHistoryInfo rechargeHistoryInfo = mRechargeHistoryValues.get(position);
                holder.mRechargeHistoryItem = rechargeHistoryInfo;

                holder.mBar.setVisibility(View.INVISIBLE);
                holder.mTime.setVisibility(View.VISIBLE);

                // Only the exact string "Y" counts as spending: red with a "-" prefix. Any other
                // value shows green with the raw amount text.
                if(rechargeHistoryInfo.getExpenditure().equals("Y")) {
                    holder.mTime.setTextColor(Color.RED);
                    holder.mTime.setText("-"+rechargeHistoryInfo.getConsumptionAmount());
                } else {
                    holder.mTime.setTextColor(Color.GREEN);
                    holder.mTime.setText(rechargeHistoryInfo.getConsumptionAmount());
                }

                holder.mStoreName.setText( rechargeHistoryInfo.getStoreName());
                // Keeps at most the first 15 characters, so a 20-character remark becomes its
                // first 15; shorter remarks pass through unchanged.
                String remarkStr = rechargeHistoryInfo.getRemark().length() > 15 ?
                        rechargeHistoryInfo.getRemark().substring(0, 15) : rechargeHistoryInfo.getRemark();

                holder.mStoreDesc.setText(remarkStr);

                // The remark text is still set, but the view is hidden, so it does not show.
                holder.mStoreDesc.setVisibility(View.GONE);

                // The consumption date is shown as received, with no reformatting.
                holder.mContent.setText(rechargeHistoryInfo.getConsumptionDate());

                holder.mDetail.setVisibility(View.GONE);

                // Every bound row gets the same bus icon; the record is not read for it.
                setLinePhoto(rechargeHistoryInfo, holder);

                // Reads the holder's current record at tap time, so it reports whatever was bound
                // last to that holder.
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
     * Builds a circular drawable from the bus image, then sets the plain resource, which replaces
     * it as the shown image.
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

        // Null or empty data gives zero rows, so the list is not read for view types.
        if (mRechargeHistoryValues == null || mRechargeHistoryValues.size() == 0)
            return 0;

        return mRechargeHistoryValues.size();
    }


    @Override
    public int getItemViewType(int position) {

        // Footer only for positions at or past the list's end.
        if (position >= mRechargeHistoryValues.size())
            return VIEW_TYPE_FOOTER;
        else
            return VIEW_TYPE_ITEM;
    }

    /**
     * Non-static inner holder; unlike the first adapter's, its one-argument constructor changes no
     * padding or margins.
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

        public RechargeHistoryInfo mRechargeHistoryItem;
        public OvertimeCar mOvertimeItem;

        /**
         * When true, every child-view field is null, and binding only clears the record and click
         * listener.
         */
        public final boolean mIsFootView;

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
         * With false this does the same lookups as the one-argument constructor.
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
     * Download callback that puts the finished image into the given views and updates this
     * adapter's download flags.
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
            // The photo key is stored as the file name used with mFolder to load the image.
            mFileName = photoKey;
            mBackgroudView = backgroundView;
        }

        /**
         * After this, completion and progress events no longer touch any view.
         */
        public void onDestroy() {
            mImageView = null;
            mBackgroudView = null;
            mProgressBar = null;
        }

        @Override
        public void onDownloadCompleted(boolean result) {
            // Nothing is drawn and no flag changes unless the download succeeded and the image
            // view is still set.
            if (mImageView != null && result) {

                if(mProgressBar != null) {
                    mProgressBar.setProgress(100);
                }

                // The bitmap is read back from storage by folder and file name, then shown rounded
                // in the image view and unrounded as the background.
                Bitmap bitmap = ChatImageHelper.getImage(mContext, mFolder, mFileName);
                RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), bitmap);
                roundDrawable.setCircular(true);
                mImageView.setImageDrawable(roundDrawable);

                if (mBackgroudView != null) {
                    BitmapDrawable background = new BitmapDrawable(mContext.getResources(), bitmap);
                    mBackgroudView.setBackground(background);
                }

                mIsSendingImage = false;
                mCanDownload = true;
            }

            // Hide the progress bar after a short delay.
            if (mProgressBar != null) {
                // The progress bar is hidden 300 ms after completion, whatever the result.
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

                // Progress values are passed straight to the bar without scaling.
                mProgressBar.setProgress(progress);
            }

        }
    }
}
