/*
 * Binds a list of donate-code models into RecyclerView rows, showing each model's name and code. A
 * tapped row is reported to the listener together with the tag "CLICK", the stored adapter
 * reference and the current list. The list is held by reference: setData swaps in another list and
 * redraws every row. A view-holder variant with no child views serves the footer view type.
 */
package com.taltario.camp.qpay.view.qpay_transaction_log_page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.InvoiceDoateCodeModel;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that can display a {@link InvoiceDoateCodeModel} and makes a call to the
 * specified {@link InvoiceDonatorAdapter.OnListFragmentInteractionListener}.
 */
public class InvoiceDonatorAdapter extends RecyclerView.Adapter<InvoiceDonatorAdapter.ViewHolder> {

    private InvoiceDonatorAdapter.OnListFragmentInteractionListener mListener;
    private Context mContext;
    /**
     * The item type inflates the donator row layout. The footer type gets an empty plain View.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_FOOTER = 1;

    private ArrayList<InvoiceDoateCodeModel> mtransactionLogModelValues;
    /**
     * This reference is stored only so it can be passed back to the listener on each click.
     */
    private InvoiceDonatorAdapter mTransactionLogAdapter;
    private String mType;

    public InvoiceDonatorAdapter(String type,
                                 ArrayList<InvoiceDoateCodeModel> invoiceModelValues,
                                 InvoiceDonatorAdapter templeteAdapter,
                                 InvoiceDonatorAdapter.OnListFragmentInteractionListener listener,
                                 Context context) {
        mType = type;
        mtransactionLogModelValues = invoiceModelValues;
        mTransactionLogAdapter = templeteAdapter;
        mListener = listener;
        mContext = context;
    }

    public void setListener(InvoiceDonatorAdapter.OnListFragmentInteractionListener listener) {
        mListener = listener;
    }

    /**
     * This swaps the list reference rather than copying it. notifyDataSetChanged then rebinds
     * every visible row.
     */
    public void setData(ArrayList<InvoiceDoateCodeModel> invoiceModelValues) {
        mtransactionLogModelValues = invoiceModelValues;
        notifyDataSetChanged();
    }

    @Override
    public InvoiceDonatorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_FOOTER) {
            return new ViewHolder(new View(parent.getContext()),true);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_fragment_donator_list, parent, false);

        return new InvoiceDonatorAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final InvoiceDonatorAdapter.ViewHolder holder, int position) {
        // A footer holder clears its bound item and click listener, so a reused view reports
        // nothing.
        if(holder.mIsFootView){
            holder.mTransactionLogModelItem = null;
            holder.mView.setOnClickListener(null);
            return;
        }
        InvoiceDoateCodeModel myViewModel = mtransactionLogModelValues.get(position);

        // Crops the source to a centred square and draws it as a circle. For example, a 300x200
        // source gives size 200, x offset 50 and y offset 0, and the result is a 200x200 bitmap
        // with a circle of radius 100.
        Transformation transformation = new Transformation() {

            @Override
            public Bitmap transform(Bitmap source) {

                int size = Math.min(source.getWidth(), source.getHeight());

                int x = (source.getWidth() - size) / 2;
                int y = (source.getHeight() - size) / 2;

                Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);

                // The source is recycled only when createBitmap returned a new bitmap, because
                // createBitmap can return the source itself when the crop covers the whole image.
                if (squaredBitmap != source) {
                    source.recycle();
                }

                Bitmap bitmap = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());

                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                paint.setAntiAlias(true);

                float r = size / 2f;
                canvas.drawCircle(r, r, r, paint);

                squaredBitmap.recycle();
                return bitmap;
            }

            @Override
            public String key() {
                // Picasso uses this fixed key to cache the transformed result.
                return "transformation" + " desiredWidth";
            }
        };

        holder.mTransactionLogModelItem = myViewModel;
        holder.mStoreName.setText(myViewModel.getName());
        holder.mContent.setText(myViewModel.getDonateCode());

        // The click handler reads holder.mTransactionLogModelItem at the moment of the tap, so a
        // recycled holder reports the item bound to it at that time.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    Log.d("InvoiceDonatorActivity", "--onClick--");
                    // Notify the listener that an item has been selected.
                    mListener.onListFragmentInteraction(mTransactionLogAdapter, mtransactionLogModelValues, holder.mTransactionLogModelItem, "CLICK");
                }
            }
        });
    }



    @Override
    public int getItemCount() {

        // A null or empty list gives a count of zero, so onBindViewHolder is never asked to index
        // into it.
        if(mtransactionLogModelValues == null || mtransactionLogModelValues.size() == 0)
            return 0;

        return mtransactionLogModelValues.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the end of the list is given the footer type. Every other
        // position is a normal item.
        if(position>=mtransactionLogModelValues.size()) {
            return VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_ITEM;
    }

    /**
     * This defines an interface to notify listener of RecyclerViews
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(
                InvoiceDonatorAdapter templeteAdapter,
                ArrayList<InvoiceDoateCodeModel> invoiceModelValues,
                InvoiceDoateCodeModel InvoiceDoateCodeModel,
                String clickType
        );
    }

    /**
     * Reports a reload request made up of a type, a period and a flag for showing errors.
     */
    public interface OnReloadDataListener {
        void onReloadData(String type, String period, boolean showErrorMsg);
    }



    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final LinearLayout mContainer;
        public final TextView mContent;
        public final TextView mStoreName;
        public InvoiceDoateCodeModel mTransactionLogModelItem;
        public final boolean mIsFootView;

        /**
         * When isFootView is true, all child view fields are null. In that case only mView and
         * mIsFootView may be used.
         */
        public ViewHolder(View view,boolean isFootView) {
            super(view);
            mView = view;
            mIsFootView=isFootView;
            if(mIsFootView){
                mContainer =null;
                mContent =null;
                mStoreName =null;
                return ;
            }
            mContainer =  (LinearLayout)view.findViewById(R.id.container);
            mContent = (TextView)view.findViewById(R.id.content);
            mStoreName = (TextView)view.findViewById(R.id.txt_store);
        }

        /**
         * This constructor always builds an item holder and looks up the container, content and
         * store-name views in the inflated row.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIsFootView=false;
            mContainer =  (LinearLayout)view.findViewById(R.id.container);
            mContent = (TextView)view.findViewById(R.id.content);
            mStoreName = (TextView)view.findViewById(R.id.txt_store);
        }
    }
}
