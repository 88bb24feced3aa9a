/*
 * Fills a RecyclerView with payee accounts: each row shows the account's name and plant name
 * beside a photo that Picasso loads and crops to a circle. A tap passes the row's account, the
 * whole list and the companion TransferAdapter to the fragment listener with the tag "CLICK2". The
 * row count and view type both come from the current list, which setData replaces before
 * refreshing every row. Holders come in two shapes, an inflated row and a bare footer view whose
 * widget fields stay null, and binding checks that flag first. An inner download callback can
 * later place a circular image into a view and update the adapter's download flags.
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

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.syriza.cmp.library.DownloadFileTask2;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.OvertimeCar;
import com.taltario.camp.qpay.data.PayeeAccountModel;
import com.taltario.camp.qpay.data.TransactionLogModel;
import com.taltario.camp.qpay.library.ChatImageHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class TransferAdapter2 extends RecyclerView.Adapter<TransferAdapter2.ViewHolder>{
    private Context mContext;
    private TabFragment2.OnListFragmentInteractionListener mListener;
    private ArrayList<PayeeAccountModel> mTransferValues;
    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder; the footer
     * code gets a plain View with no inflated layout.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_FOOTER = 1;
    /**
     * Row mode: onBindViewHolder fills a row only when this equals "NORMAL".
     */
    private String mType;
    /**
     * Handed unchanged to the listener on every row click; this adapter calls nothing on it
     * itself.
     */
    private TransferAdapter mTransactionLogAdapter;
    private DownloadFileTask2 mDownloadFileTask;
    /**
     * Both flags are written only by DownloadImageFileTaskCallBack2 after a successful download,
     * which sets mCanDownload true and mIsSendingImage false.
     */
    private boolean mCanDownload = false;
    private boolean mIsSendingImage = false;

    public TransferAdapter2(String type, ArrayList<PayeeAccountModel> transferValues, TransferAdapter transactionLogAdapter, TabFragment2.OnListFragmentInteractionListener listener, Context context) {
        this.mType = type;
        this.mTransferValues = transferValues;
        this.mTransactionLogAdapter = transactionLogAdapter;
        mListener = listener;
        mContext = context;
    }

    public void setListener(TabFragment2.OnListFragmentInteractionListener listener)
    {
        mListener = listener;
    }

    /**
     * Keeps the caller's list reference instead of copying it; notifyDataSetChanged then rebinds
     * every row, because no per-item change is reported.
     */
    public void setData(ArrayList<PayeeAccountModel> array)
    {
        mTransferValues = array;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // A footer has no layout to inflate, so an empty View is wrapped in a holder flagged as a
        // footer.
        if (viewType == VIEW_TYPE_FOOTER) {
            View view = new View(parent.getContext());
            return new ViewHolder(view, true);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_fragment_transfer_list, parent, false);
        return new TransferAdapter2.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final TransferAdapter2.ViewHolder holder, int position) {

        // A footer holder's widget fields are all null, so binding must stop here before touching
        // them; clearing the item references and the click listener keeps a reused holder from
        // carrying an earlier row's data.
        if (holder.mIsFootView) {
            holder.mTransferItem = null;
            holder.mOvertimeItem = null;
            holder.mView.setOnClickListener(null);
            return;
        }

        if (mType.equals("NORMAL")) {

            // The position indexes the list directly; getItemCount reports exactly the list size,
            // so every bound position is in range.
            holder.mTransferItem = mTransferValues.get(position);

            // Crops the downloaded photo to a centred square and then paints it as a circle, so
            // every row shows a round avatar whatever the source's shape.
            Transformation transformation = new Transformation() {

                @Override
                public Bitmap transform(Bitmap source) {
                    // The square takes the shorter side and is centred on the longer one: for a
                    // 200x120 source, size is 120, x is 40 and y is 0.
                    int size = Math.min(source.getWidth(), source.getHeight());

                    int x = (source.getWidth() - size) / 2;
                    int y = (source.getHeight() - size) / 2;

                    Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
                    // createBitmap may hand back the source itself when the crop covers all of it,
                    // so only a distinct source is recycled.
                    if (squaredBitmap != source) {
                        source.recycle();
                    }

                    Bitmap bitmap = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());

                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    paint.setShader(shader);
                    paint.setAntiAlias(true);

                    // The circle is centred at (r, r) with radius r, so it touches all four edges;
                    // for size 120 that is centre (60, 60), radius 60, and the corners are left
                    // undrawn.
                    float r = size / 2f;
                    canvas.drawCircle(r, r, r, paint);

                    // The circle has already been painted from squaredBitmap through the shader,
                    // so it can be released; only the new circular bitmap goes back to Picasso.
                    squaredBitmap.recycle();
                    return bitmap;
                }

                // Picasso uses this string in the cache key of the transformed image; because it
                // is constant, every use of this transformation shares one key.
                @Override
                public String key() {
                    return "transformation desiredWidth";
                }
            };

            // If the load fails, the car image from resources is shown instead.
            Picasso.with(mContext).load("https://fs.files.example").transform(transformation).error(R.mipmap.img_car).into(holder.mPhoto);

            // Holders are recycled, so each unused widget is hidden explicitly on every bind
            // rather than trusting the layout's defaults.
            holder.mBar.setVisibility(View.GONE);
            holder.mTime.setVisibility(View.GONE);
            holder.mDetail.setVisibility(View.GONE);
            holder.mStoreName.setText(holder.mTransferItem.getName());
            holder.mStoreDesc.setText(holder.mTransferItem.getCompanyPlantName());
            holder.mStoreDesc.setVisibility(View.VISIBLE);
            holder.mContent.setVisibility(View.GONE);

            // The listener reads holder.mTransferItem at tap time, so it reports whichever account
            // the holder was last bound to.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (null != mListener) {
                        mListener.onListFragmentInteraction(mTransactionLogAdapter, mTransferValues, holder.mTransferItem, "CLICK2");
                    }
                }
            });
        }
    }

    private void setLinePhoto(TransactionLogModel data, ViewHolder viewHolder){

        Bitmap src = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.img_bus); // 获得图片资源
        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), src);
        circularBitmapDrawable.setCircular(true);
        viewHolder.mPhoto.setImageDrawable(circularBitmapDrawable);
        viewHolder.mPhoto.setImageResource(R.mipmap.img_bus);
    }

    @Override
    public int getItemCount() {

        // A null list counts as zero rows, so an adapter built before its data arrives shows
        // nothing instead of failing.
        if (mTransferValues == null || mTransferValues.size() == 0) return 0;
        else return mTransferValues.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Because the count equals the list size, positions run from 0 to size-1 and all map to
        // items; with 3 accounts, positions 0, 1 and 2 are item rows.
        if (position >= mTransferValues.size()) return VIEW_TYPE_FOOTER;
        else return VIEW_TYPE_ITEM;
    }

    /**
     * Looks up the row's child views once per inflated row, so binding needs no repeated
     * findViewById calls; the two item fields record which data the row currently shows.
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
        public PayeeAccountModel mTransferItem;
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
         * When isFootView is true, every widget field is a final null, so callers must check
         * mIsFootView before using any of them.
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
     * Receives progress and completion from a ChatImageHelper download, then shows the saved file
     * as a circular image and, optionally, as a view background.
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
         * Drops the view references so that a completion arriving after teardown updates no view.
         */
        public void onDestroy()
        {
            mImageView = null;
            mBackgroudView = null;
            mProgressBar = null;
        }

        /**
         * The image is applied only while the view reference is still held and the download
         * succeeded; the progress bar is hidden either way.
         */
        public void onDownloadCompleted(boolean sucessed)
        {
            if (null != mImageView && sucessed)
            {
                if (mProgressBar != null) mProgressBar.setProgress(100);
                // The callback gets only a success flag, so the bitmap is read back from local
                // storage by folder and file name.
                Bitmap imageBitmap = ChatImageHelper.getImage(mContext, mFolder, mFileName);
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), imageBitmap);
                circularBitmapDrawable.setCircular(true);
                mImageView.setImageDrawable(circularBitmapDrawable);

                if (null != mBackgroudView)
                {
                    BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), imageBitmap);
                    mBackgroudView.setBackground(drawable);
                }
                // These assignments change the enclosing adapter's fields, not fields of the
                // callback.
                mIsSendingImage = false;
                mCanDownload = true;
            }

            // Hiding the bar 300 ms later leaves the final progress visible briefly, and this runs
            // whether or not the download succeeded.
            if (null != mProgressBar) mProgressBar.postDelayed(new Runnable() { public void run() { mProgressBar.setVisibility(View.GONE); } } , 300);
        }

        public void onDownloadProgressChanged(int percent)
        {
            if (mProgressBar != null) mProgressBar.setProgress(percent);
        }
    }
}
