/*
 * Fills a RecyclerView with recharge-history rows from a list of RechargeHistoryInfo, and holds a
 * callback class that shows a downloaded image. onCreateViewHolder picks either a plain empty View
 * or an inflated row layout by view type. When the adapter type is "NORMAL", onBindViewHolder
 * writes the amount, store name, date and a circular bus icon into the row. A row click hands the
 * separate RechargeHistoryAdapter, the whole list and the row's item to the fragment listener. The
 * download callback updates the adapter's mIsSendingImage and mCanDownload flags after a success.
 */
package com.taltario.camp.qpay.view.qpay_recharge_page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

public class RechargeHistoryAdapter3 extends RecyclerView.Adapter<RechargeHistoryAdapter3.ViewHolder>  {


    /**
     * Backing list, replaced whole by setData and read by position when binding, so its order is
     * the on-screen order.
     */
    private ArrayList<RechargeHistoryInfo> mRechargeHistoryValues;
    private TabFragment3.OnListFragmentInteractionListener mListener;
    /**
     * Only passed through to the listener on a click; this adapter never calls it.
     */
    private RechargeHistoryAdapter mRechargeHistoryAdapter;
    private Context mContext;
    /**
     * Binding fills a row only when this equals "NORMAL"; for any other value onBindViewHolder
     * sets nothing on item rows.
     */
    private String mType;


    public RechargeHistoryAdapter3(String type, ArrayList<RechargeHistoryInfo>items, RechargeHistoryAdapter rechargeHistoryAdapter, TabFragment3.OnListFragmentInteractionListener listener, Context context) {

        mType=type;
        mRechargeHistoryValues=items;
        mRechargeHistoryAdapter=rechargeHistoryAdapter;
        mListener=listener;
        mContext=context;
    }

    public void setListener(TabFragment3.OnListFragmentInteractionListener listener){
        mListener=listener;
    }
    /**
     * Keeps the reference as given instead of copying it, then notifyDataSetChanged rebinds every
     * visible row.
     */
    public void setData(ArrayList<RechargeHistoryInfo> RechargeHistoryList) {

        mRechargeHistoryValues=RechargeHistoryList;

        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views so binding avoids repeated findViewById. Footer holders have no
     * child views and keep all view fields null, so code must check mIsFootView before touching
     * them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder   {

        public final View mView;

        /**
         * Set on each bind and read when the row is tapped, so the click reports the item the
         * holder shows at that moment.
         */
        public RechargeHistoryInfo mRechargeHistoryItem;
        public final ImageView mPhoto;
        public final TextView mContent;
        public final TextView mStoreName;
        public final TextView mStoreDesc;
        public final TextView mTime;
        public final View mBar;
        public final ImageView mDetail;
        public final boolean mIsFootView;
        public final LinearLayout mContainer;
        public OvertimeCar mOvertimeItem;

        public ViewHolder(View view, boolean isFooter) {
            super(view);
            mView = view;

            mIsFootView=isFooter;
            // A footer is a bare View without these ids, so the lookups are skipped. Both branches
            // still assign every final field, because Java requires each final field to be set
            // exactly once.
            if(!isFooter) {

                mContainer = view.findViewById(R.id.container);

                mBar = view.findViewById(R.id.view2);
                mPhoto =  view.findViewById(R.id.image);
                mDetail =  view.findViewById(R.id.detail);
                mContent =  view.findViewById(R.id.content);
                mStoreName =  view.findViewById(R.id.txt_store);
                mStoreDesc =  view.findViewById(R.id.txt_store_desc);
                mTime =  view.findViewById(R.id.time);
            }else{

                mContainer=null;
                mBar = null;
                mPhoto =   null;
                mDetail =   null;
                mContent =   null;
                mStoreName =  null;
                mStoreDesc =  null;
                mTime = null;
            }

        }
        /**
         * Used for item rows; it does the same lookups as the non-footer branch above.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIsFootView=false;
            mContainer = view.findViewById(R.id.container);

            mBar = view.findViewById(R.id.view2);
            mPhoto =  view.findViewById(R.id.image);
            mDetail =  view.findViewById(R.id.detail);
            mContent =  view.findViewById(R.id.content);
            mStoreName =  view.findViewById(R.id.txt_store);
            mStoreDesc =  view.findViewById(R.id.txt_store_desc);
            mTime =  view.findViewById(R.id.time);
        }

    }

    public RechargeHistoryAdapter3.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Footer rows get an empty View with no layout or content.
        if(viewType==VIEW_TYPE_FOOTER){


            View footView = new View(parent.getContext());

            return new ViewHolder(footView,true);

        }else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_fragment_recharge_history_list, parent, false);

            return new RechargeHistoryAdapter3.ViewHolder(view);
        }

    }


    public void onBindViewHolder(@NonNull final RechargeHistoryAdapter3.ViewHolder holder, int position) {

        // Clearing the item references and the click listener stops a recycled holder from
        // reporting an old item when tapped.
        if(holder.mIsFootView){

            holder.mRechargeHistoryItem=null;

            holder.mOvertimeItem=null;
            holder.mView.setOnClickListener(null);

        }else{

            if (mType.equals("NORMAL")) {


                RechargeHistoryInfo item = mRechargeHistoryValues.get(position);

                holder.mRechargeHistoryItem = item;
                // INVISIBLE rather than GONE, so the bar still takes up its space and every row
                // keeps the same layout.
                holder.mBar.setVisibility(View.INVISIBLE);
                holder.mTime.setVisibility(View.VISIBLE);

                // Expenditure "Y" shows the amount in red with a minus sign, so "50" becomes
                // "-50"; any other value shows it green and unchanged. equals is called on the
                // returned value, so getExpenditure must not return null.
                if(item.getExpenditure().equals("Y")){

                    holder.mTime.setTextColor(Color.RED);
                    holder.mTime.setText("-"+item.getConsumptionAmount());

                }else{
                    holder.mTime.setTextColor(Color.GREEN);
                    holder.mTime.setText(item.getConsumptionAmount());
                }

                holder.mStoreName.setText(item.getStoreName());

                // Remarks longer than 15 characters are cut to their first 15, so a 20-character
                // remark keeps characters 0 to 14. The view is then set to GONE, so the text is
                // stored but not shown.
                String desc=item.getRemark().length()>15?item.getRemark().substring(0,15):item.getRemark();
                holder.mStoreDesc.setText(desc);
                holder.mStoreDesc.setVisibility(View.GONE);

                holder.mContent.setText(item.getConsumptionDate());
                holder.mDetail.setVisibility(View.GONE);

                setLinePhoto(item,holder);

                // A new listener is set on each bind. It checks mListener at click time, so a
                // listener supplied later through setListener is still used.
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {

                            mListener.onListFragmentInteraction(mRechargeHistoryAdapter, mRechargeHistoryValues,holder.mRechargeHistoryItem,"CLICK");

                        }
                    }
                });
            }


        }

    }


    /**
     * Decodes the img_bus mipmap from resources on every bind and wraps it in a circular
     * RoundedBitmapDrawable for the row's photo view.
     */
    private void setLinePhoto(RechargeHistoryInfo item, ViewHolder holder) {
        Bitmap tmpBitmap;

        tmpBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.img_bus);

        RoundedBitmapDrawable mLineStoreImageFrameRoundedBitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), tmpBitmap);
        mLineStoreImageFrameRoundedBitmapDrawable.setCircular(true);
        holder.mPhoto.setImageDrawable(mLineStoreImageFrameRoundedBitmapDrawable);
        holder.mPhoto.setImageResource(R.mipmap.img_bus);

    }

    public int getItemCount() {

        // A null list and an empty list both give zero rows.
        if(mRechargeHistoryValues!=null&&mRechargeHistoryValues.size()!=0){
            return mRechargeHistoryValues.size();
        }else {
            return 0;
        }

    }

    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_FOOTER = 1;
    /**
     * Positions at or past the list size are reported as footers, and smaller positions as items.
     */
    public int getItemViewType(int position) {

        if (position >= mRechargeHistoryValues.size()) {

            return VIEW_TYPE_FOOTER;

        } else {

            return VIEW_TYPE_ITEM;
        }
    }

    /**
     * These flags are shared by the adapter and every DownloadImageFileTaskCallBack2 instance.
     */
    private DownloadFileTask2 mDownloadFileTask;
    private boolean mCanDownload=false;
    private boolean mIsSendingImage=false;
    /**
     * Receives progress and completion events from ChatImageHelper downloads and puts the finished
     * image into the given ImageView, and optionally into a background view. onDestroy drops the
     * view references so later events leave the UI alone.
     */
    public class DownloadImageFileTaskCallBack2 implements ChatImageHelper.DownloadFileTaskCallBack {

        private ImageView mImageView;
        private ProgressBar mProgressBar;
        private String mFolder;
        private String mFileName;
        private Context mContext;


        private String mPhotoKey;
        private View mBackgroudView;
        public DownloadImageFileTaskCallBack2(Context context,String folder, String fileName, ImageView imageView,View backgroundView){

            mContext=context;
            mFolder=folder;
            mImageView=imageView;
            mFileName=fileName;
            mBackgroudView=backgroundView;


        }

        /**
         * After this call, onDownloadCompleted skips the image step because mImageView is null.
         */
        public void onDestroy(){

            mImageView=null;

            mBackgroudView=null;

            mProgressBar=null;

        }

        public void onDownloadCompleted(boolean isSuccess) {

            // Nothing is drawn on failure or after onDestroy. The shared flags change only when
            // the view is still present and the download succeeded.
            if (mImageView!=null) {

                if(isSuccess){
                    if(mProgressBar!=null) {
                        mProgressBar.setProgress(100);
                    }

                    // Reads the saved file back from the same folder and file name the download
                    // used, then shows it as a circle in the image view.
                    Bitmap bitmap = ChatImageHelper.getImage(mContext,mFolder,mFileName);

                    RoundedBitmapDrawable storeImageFrameRoundedBitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), bitmap);
                    storeImageFrameRoundedBitmapDrawable.setCircular(true);
                    mImageView.setImageDrawable(storeImageFrameRoundedBitmapDrawable);

                    if(mBackgroudView!=null) {
                        // The background gets the same bitmap uncropped, as a plain
                        // BitmapDrawable.
                        Drawable background = new BitmapDrawable(mContext.getResources(), bitmap);
                        mBackgroudView.setBackground(background);
                    }
                    mIsSendingImage=false;

                    mCanDownload=true;

                }

            }

            // Hides the progress bar 300 ms later whether or not the download succeeded, so a full
            // bar can show briefly.
            if(mProgressBar!=null) {
                mProgressBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        mProgressBar.setVisibility(View.GONE);

                    }
                }, 300);
            }
        }

        /**
         * Progress is applied only while a progress bar is set.
         */
        public void onDownloadProgressChanged(int progress) {

            if(mProgressBar!=null) {
                mProgressBar.setProgress(progress);
            }

        }

    }

}
