/*
 * Turns NoticeModel items into rows of the notice list. Each title is built from the amount and
 * the optional message title in the item's AppParameter JSON, and the date line comes from the
 * create date. A tap hands the row's item to the host's OnListFragmentInteractionListener with
 * isLongPress false. Rows are created and bound through QRecyclerViewAdapter's
 * onCreateItemViewHolder and onBindItemViewHolder hooks, and getData exposes the current list to
 * that base class.
 */
package com.taltario.camp.qpay.view.notice;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.NoticeModel;
import com.taltario.camp.qpay.library.QRecyclerViewAdapter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeRecyclerViewAdapter extends QRecyclerViewAdapter<NoticeRecyclerViewAdapter.ViewHolder> {

    /**
     * Holds the list object it was given, so addData also changes the caller's list.
     */
    private List<NoticeModel> mValues;
    private NoticeListFragment.OnListFragmentInteractionListener mListener;

    public NoticeRecyclerViewAdapter( List<NoticeModel> items, NoticeListFragment.OnListFragmentInteractionListener listener, RecyclerView recyclerView){
        super( recyclerView);

        mValues = items;
        mListener = listener;

    }

    /**
     * Lets the fragment swap in the current host, since the adapter is kept across views.
     */
    public void setListener( NoticeListFragment.OnListFragmentInteractionListener listener){
        mListener = listener;
    }

    public void setData( List<NoticeModel> items ){
        mValues = items;
        notifyDataSetChanged();
    }

    /**
     * Appends in place to the list last given, then redraws every row.
     */
    public void addData( List<NoticeModel> items ){

        mValues.addAll( items);

        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateItemViewHolder( ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_fragment_notice_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(final ViewHolder holder, int position) {
        // mItem is updated on every bind, so the click listener reading holder.mItem reports the
        // row's current item even after recycling.
        NoticeModel noticeModel = mValues.get(position);
        holder.mItem = noticeModel;

        String strAmount="";
        holder.mTitleView.setText("");
        // An empty AppParameter leaves the title empty. A missing or non-integer Amount throws
        // JSONException, which is logged, and then the title stays empty.
        if( !noticeModel.getAppParameter().isEmpty()){
            try {
                JSONObject jsonO = new JSONObject( noticeModel.getAppParameter());
                // A value whose text contains '-' (any negative amount) gets the first color; zero
                // and positive amounts get the second.
                String strColor = (String.valueOf( jsonO.getInt("Amount")).contains("-")? "#D0021B":"#4ECD00");
                // Masks the title's current text color and formats it as six hex digits. For black
                // text, 0xFF000000 & 0x4a4a4a is 0, giving "#000000".
                String strTextColor = String.format("#%06X", (holder.mTitleView.getCurrentTextColor() & 0x4a4a4a));
                // Positive amounts get a leading '+'; for example, 150 becomes "+" followed by
                // FormatCost(150). Zero and negative amounts are formatted without one.
                strAmount=(jsonO.getInt("Amount") > 0 ?
                        new CommonFunction().getColoredSpanned("+" + new CommonFunction().FormatCost(jsonO.getInt("Amount")), strColor) :
                        new CommonFunction().getColoredSpanned( new CommonFunction().FormatCost(jsonO.getInt("Amount")), strColor));
                // A present, non-null MessageTitle is placed before the amount, in the masked text
                // color.
                if( !jsonO.isNull("MessageTitle")) {
                    strAmount = new CommonFunction().getColoredSpanned(jsonO.getString("MessageTitle"), strTextColor) + strAmount;
                }
                {
                    // Html.fromHtml turns the colored markup into styled text.
                    holder.mTitleView.setText( Html.fromHtml(strAmount));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The content line is given the date text but hidden; only mDateView shows it.
        holder.mContentView.setText(new CommonFunction().ConvertToDateString( noticeModel.getCreateDate()));
        holder.mContentView.setVisibility(View.GONE);
        holder.mDateView.setText(new CommonFunction().ConvertToDateString( noticeModel.getCreateDate()));

        holder.mTitleHeader.setText("");

        // The title zone is collapsed to 1 pixel high on every bind, so no row ever shows a
        // header.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.mTitleZone.getLayoutParams();
        //取控件mTitleZone当前的布局参数
        params.height = 1;
        holder.mTitleZone.setLayoutParams(params);

        // Every row gets the read background color, whatever the item.
        holder.itemView.setBackgroundColor( ContextCompat.getColor(holder.itemView.getContext(), R.color.list_item_read_color));

        holder.mContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                // Send item back to fragment for opening.
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem, false);
                }
            }
        });
    }


    /**
     * The base class reads the rows from here.
     */
    @Override
    public List<?> getData() {
        return mValues;
    }

    /**
     * Looks up a row's views once per inflated layout. mItem is reassigned on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mContainerView;
        public final TextView mTitleHeader;
        public final TextView mTitleView;
        public final LinearLayout mTitleZone;
        public final TextView mContentView;
        public final TextView mDateView;
        public  NoticeModel mItem;

        public ViewHolder( View view) {
            super(view);

            mContainerView = view.findViewById(R.id.container);
            mTitleZone  = (LinearLayout) view.findViewById(R.id.titlezone);
            mTitleHeader = (TextView) view.findViewById(R.id.titleheader);
            mTitleView = (TextView) view.findViewById(R.id.title);
            mContentView = (TextView) view.findViewById(R.id.content);
            mDateView = (TextView) view.findViewById(R.id.date);
        }

        @Override
        public String toString() {
            // Appends the content text, which holds the date, to the default description.
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
