/*
 * RecyclerView adapter that shows Announcement items, filling each
 * list_item_fragment_common_problem_list row with the item's title and release date. setData
 * replaces the list reference, while addData appends into the list currently held; both redraw
 * every row. getData hands the same live list to the QRecyclerViewAdapter base class, which calls
 * the item create and bind hooks.
 */
package com.taltario.camp.qpay.view.qpay_setting_passcode_page;

import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.Announcement;
import com.taltario.camp.qpay.library.QRecyclerViewAdapter;

import java.util.List;

public class CommonProblemAdapter extends QRecyclerViewAdapter<CommonProblemAdapter.ViewHolder> {

    private List<Announcement> mValues;
    private int height = 0;
    private int width = 0;
    private float pxFromDp;

    /**
     * The list is kept by reference rather than copied, so later changes the caller makes to it
     * appear after the next notify.
     */
    public CommonProblemAdapter(List<Announcement> mValues,RecyclerView recyclerView) {
        super(recyclerView);
        this.mValues = mValues;
    }

    public void setSide(int width, int height, float pxFromDp) {
        this.width = width;
        this.height = height;
        this.pxFromDp = pxFromDp;
    }

    public void setData(List<Announcement> values) {
        mValues = values;
        notifyDataSetChanged();
    }
    public void addData(List<Announcement> values) {
        // Appends into the list most recently given, so that list must be mutable, and the
        // caller's own list grows as well.
        mValues.addAll(values);
        notifyDataSetChanged();
    }
    @Override
    public ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_fragment_common_problem_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(final ViewHolder holder, int position) {
        // position indexes straight into mValues, so the base class must pass positions within
        // getData's size.
        final Announcement item = mValues.get(position);
        holder.mItem = item;
        holder.mTitleHeader.setText(item.getAnnouncementTitle());
        // The release date goes into the txt_date view held in mTitleView.
        holder.mTitleView.setText(item.getAnnouncementReleaseDate());
        // Every row gets the unread background colour, whatever the item's state.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.list_item_unread_color));
        holder.mContainerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            }
        });
    }

    @Override
    public List<?> getData() {
        // Returns the live list rather than a copy, and the base class reads it through this
        // method.
        return mValues;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mContainerView;
        public final LinearLayout mTitleZone;
        public final TextView mTitleHeader;
        public final TextView mTitleView;
        public Announcement mItem;
        Display display;

        public ViewHolder(View view) {
            super(view);
            // Child views are looked up once per holder and reused each time the row is bound.
            mContainerView = view.findViewById(R.id.container);
            mTitleZone = view.findViewById(R.id.titlezone);
            mTitleHeader = view.findViewById(R.id.txt_title);
            mTitleView = view.findViewById(R.id.txt_date);
        }


        @Override
        public String toString() {
            return super.toString() + " ''";
        }
    }
}
