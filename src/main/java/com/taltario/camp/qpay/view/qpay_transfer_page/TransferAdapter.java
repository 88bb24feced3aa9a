/*
 * Binds a list of PayeeAccountModel rows into RecyclerView cells, each showing a circular portrait
 * loaded by Picasso, the payee name, plant name and department. A tap on a row is reported to the
 * fragment listener with the proc string CLICK1. Rows are filled in only when mType is NORMAL.
 * ViewHolder also has a footer form whose child views are all null, and binding checks mIsFootView
 * before touching any of them. DownloadImageFileTaskCallBack2 is an inner callback that shows a
 * downloaded image as a circular drawable and updates the adapter's download flags.
 */
package com.taltario.camp.qpay.view.qpay_transfer_page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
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
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.OvertimeCar;
import com.taltario.camp.qpay.data.PayeeAccountModel;
import com.taltario.camp.qpay.data.TransactionLogModel;
import com.taltario.camp.qpay.library.ChatImageHelper;
import com.taltario.camp.qpay.view.qpay_transaction_log_page.TransactionLogAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class TransferAdapter extends RecyclerView.Adapter<TransferAdapter.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder; the footer
     * type gets a bare View.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_FOOTER = 1;
    private DownloadFileTask2 mDownloadFileTask;
    private String mType;
    private TabFragment1.OnListFragmentInteractionListener mListener;
    private Context mContext;
    private ArrayList<PayeeAccountModel> mTransferListValues;
    /**
     * Handed back as the first argument of each click callback and not used for binding.
     */
    private TransferAdapter mTransactionLogAdapter;
    /**
     * Set to true, together with clearing mIsSendingImage, only by a successful download in
     * DownloadImageFileTaskCallBack2.
     */
    private boolean mCanDownload = false;
    private boolean mIsSendingImage = false;

    /**
     * data may be null; getItemCount then reports 0, so nothing is bound.
     */
    public TransferAdapter(String type, ArrayList<PayeeAccountModel> data, TransferAdapter adapter, TabFragment1.OnListFragmentInteractionListener listener, Context con) {
        mType = type;
        mTransferListValues = data;
        mTransactionLogAdapter = adapter;
        mListener = listener;
        mContext = con;
    }

    public void setListener(TabFragment1.OnListFragmentInteractionListener listener) {
        mListener = listener;
    }

    public void setData(ArrayList<PayeeAccountModel> act_values) {
        // The list reference is kept rather than copied, and notifyDataSetChanged rebinds every
        // visible row because no finer change is known.
        mTransferListValues = act_values;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Footer cells need no layout, so a plain View with the footer flag set is enough.
        if (viewType == VIEW_TYPE_FOOTER) {
            View footerView = new View(parent.getContext());
            return new ViewHolder(footerView, true);
        } else {
            // attachToRoot is false because RecyclerView adds the view itself and needs the parent
            // only for layout params.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_fragment_transfer_list, parent,
                    false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Footer cells clear their items and click listener, so a reused holder keeps no stale
        // payee or handler.
        if (holder.mIsFootView) {
            holder.mTransferListModelItem = null;
            holder.mOvertimeItem = null;
            holder.mView.setOnClickListener(null);
        } else {
            // mType must be non-null here; with any type other than NORMAL, the cell keeps
            // whatever it showed before.
            if (mType.equals("NORMAL")) {
                final PayeeAccountModel transferListModelItem = mTransferListValues.get(position);

                // crops the portrait to a centered square and draws it as a circle
                Transformation imageTransformation = new Transformation() {

                    @Override
                    public Bitmap transform(Bitmap target) {
                        // Example: a 300x200 bitmap gives squareSize 200 and offsets x 50, y 0, so
                        // the middle 200x200 square is kept.
                        int squareSize = Math.min(target.getWidth(), target.getHeight());

                        int x = (target.getWidth() - squareSize) / 2;
                        int y = (target.getHeight() - squareSize) / 2;
                        Bitmap squaredBitmap = Bitmap.createBitmap(target, x, y, squareSize, squareSize);
                        // createBitmap can return the input itself when the crop covers all of it.
                        // Picasso expects a transform to recycle its input only when it returns a
                        // different bitmap, so this check keeps a bitmap that is still in use from
                        // being recycled.
                        if (squaredBitmap != target) {
                            target.recycle();
                        }
                        Bitmap bitmap = Bitmap.createBitmap(squareSize, squareSize, squaredBitmap.getConfig());

                        Canvas canvas = new Canvas(bitmap);
                        Paint paint = new Paint();
                        // The shader paints the squared image, and the circle centred at (r, r)
                        // with radius r (100 in the example) leaves the corners unpainted.
                        BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        paint.setShader(shader);
                        paint.setAntiAlias(true);

                        float r = squareSize / 2f;
                        canvas.drawCircle(r, r, r, paint);
                        // The squared copy is no longer needed once it has been drawn onto the
                        // output bitmap.
                        squaredBitmap.recycle();
                        return bitmap;
                    }

                    @Override
                    public String key() {
                        // Picasso uses this key to tell cached transformed results apart; it can
                        // be constant because the transform takes no parameters.
                        return "transformation" + " desiredWidth";
                    }
                };

                // img_user is shown when the portrait URL fails to load.
                Picasso.with(mContext).load(transferListModelItem.getPortraitUrl())
                        .transform(imageTransformation)
                        .error(R.mipmap.img_user)
                        .into(holder.mPhoto);


                holder.mTransferListModelItem = transferListModelItem;
                // The bar, time and detail visibilities are reset on every bind, so a recycled
                // cell always starts from the same state.
                holder.mBar.setVisibility(View.INVISIBLE);
                holder.mTime.setVisibility(View.VISIBLE);
                holder.mStoreName.setText(transferListModelItem.getName());
                holder.mStoreDesc.setText(transferListModelItem.getCompanyPlantName());
                holder.mStoreDesc.setVisibility(View.VISIBLE);
                holder.mContent.setText(transferListModelItem.getDepName()) ;
                holder.mDetail.setVisibility(View.GONE);
                // The listener reads holder.mTransferListModelItem at click time, so a recycled
                // holder reports the payee it shows now, not the one it was first bound to.
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // mListener may be null, in which case taps do nothing.
                        if (null != mListener) {
                            mListener.onListFragmentInteraction(mTransactionLogAdapter, mTransferListValues, holder.mTransferListModelItem, "CLICK1");
                        }
                    }
                });
            }

        }
    }


    private void setLinePhoto(TransactionLogModel transactionLogModelItem, TransactionLogAdapter.ViewHolder holder) {
        Bitmap src = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.img_bus);
        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(mContext.getResources(), src);
        dr.setCircular(true);
        holder.mPhoto.setImageDrawable(dr);
        holder.mPhoto.setImageResource(R.mipmap.img_bus);
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give 0, and no footer row is added to the count.
        if (mTransferListValues == null || mTransferListValues.size() == 0) {
            return 0;
        }
        return mTransferListValues.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions at or past the list size map to the footer type.
        if (position >= mTransferListValues.size()) {
            return VIEW_TYPE_FOOTER;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    /**
     * Download callback: on success it loads the saved image by folder and file name and shows it
     * as a circle, and also as a background when a background view was given.
     */
    public class DownloadImageFileTaskCallBack2 implements ChatImageHelper.DownloadFileTaskCallBack {
        private Context mContext;
        private String mFolder;
        private String mPhotoKey;
        private String mFileName;
        private ImageView mImageView;
        private View mBackgroudView;
        private ProgressBar mProgressBar;

        /**
         * folder and name locate the saved file that onDownloadCompleted reads; backgroundView may
         * be null.
         */
        public DownloadImageFileTaskCallBack2(Context con, String folder, String name, ImageView imageView, View backgroundView) {
            mContext = con;
            mFolder = folder;
            mImageView = imageView;
            mFileName = name;
            mBackgroudView = backgroundView;
        }

        /**
         * Dropping the view references makes a later completion skip all image updates, so a
         * finished download cannot touch views that are gone.
         */
        public void onDestroy() {
            mImageView = null;
            mBackgroudView = null;
            mProgressBar = null;
        }

        @Override
        public void onDownloadCompleted(boolean success) {
            // Nothing is drawn on failure or after onDestroy, and the adapter flags change only on
            // this success path.
            if (mImageView != null && success) {
                if (mProgressBar != null) {
                    mProgressBar.setProgress(100);
                }
                Bitmap bitmap = ChatImageHelper.getImage(mContext, mFolder, mFileName);
                RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(mContext.getResources(), bitmap);
                dr.setCircular(true);
                mImageView.setImageDrawable(dr);

                if (mBackgroudView != null) {
                    BitmapDrawable backgroundBitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
                    mBackgroudView.setBackground(backgroundBitmapDrawable);
                }
                // These write the outer adapter's fields, marking that no send is in progress and
                // that downloads are allowed.
                mIsSendingImage = false;
                mCanDownload = true;
            }
            if (mProgressBar != null) {
                // The bar is hidden 300 ms later, after the final 100 percent has been shown, on
                // both success and failure.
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
            if (mProgressBar != null) {
                mProgressBar.setProgress(progress);
            }
        }
    }

    /**
     * Caches a row's child views once per cell; footer holders set only mView and mIsFootView.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final boolean mIsFootView;
        public final LinearLayout mContainer;
        public final View mBar;
        public final ImageView mPhoto;
        public final ImageView mDetail;
        public final TextView mContent;
        public final TextView mStoreName;
        public final TextView mStoreDesc;
        public final TextView mTime;
        /**
         * The payee this cell shows, read by the click listener; null for footers.
         */
        public PayeeAccountModel mTransferListModelItem;
        public OvertimeCar mOvertimeItem;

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
         * Same as the two-argument form with isFootView false; onCreateViewHolder uses it for
         * every item cell.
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
}
