/*
 * Shows a list of elements, each drawn as a text row from its toString(), and changes the backing
 * list in place when the drag-sort listener callbacks report a drop or removal. It has no copy of
 * its own: every change is made to the List passed in, so the caller sees the new order straight
 * away, and notifyDataSetChanged() then redraws the rows.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syriza.cmp.R;

import java.util.List;

public class DragSortListAdapter<E> extends BaseAdapter implements DragSortListView.DragSortListener {

    private List<E> mData;
    private Context mContext;

    public DragSortListAdapter(Context context, List<E> data) {
        mContext = context;
        mData = data;
    }

    @Override
    public int getCount() {

        // A null list counts as empty, so no row is ever asked for.
        return mData == null ? 0 : mData.size();

    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row's position, so an element's id changes once it is moved.
        return position;
    }

    @Override
    public View getView(final int position, View mView, ViewGroup parent) {

        // A recycled row is reused as it is, and only its text is reset below.
        if (mView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            mView = layoutInflater.inflate(R.layout.list_item_handle_right, parent, false);
        }

        final TextView textView = (TextView) mView.findViewById(R.id.text);
        textView.setText(mData.get(position).toString());

        return mView;
    }

    @Override
    public void drop(int from, int to) {

        // The target index applies to the list after the removal: with [A,B,C,D], drop(0,2) gives
        // [B,C,D] and then [B,C,A,D].
        E item = mData.remove(from);
        mData.add(to, item);
        notifyDataSetChanged();

    }

    @Override
    public void drag(int from, int to) {

    }

    @Override
    public void remove(int which) {
        mData.remove(which);
        notifyDataSetChanged();
    }
}
