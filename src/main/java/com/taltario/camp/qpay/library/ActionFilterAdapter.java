/*
 * Supplies a list of FilterModel entries to a list widget, drawing each one as a colored text
 * block with a check control. The list given to the two-argument constructor is kept by reference,
 * so changes to it appear on the next getCount or getView. hasChecked and getCheckedItem use the
 * same test: an entry counts only if it is checked and its filter value is not the empty string.
 */
package com.taltario.camp.qpay.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.FilterModel;

import java.util.ArrayList;

public class ActionFilterAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<FilterModel> mlstFilterModel;

    public ActionFilterAdapter(Context context){
    }

    public ActionFilterAdapter(Context context, ArrayList<FilterModel> lstFilterModel){
        mContext = context;
        mlstFilterModel = lstFilterModel ;
    }

    @Override
    public int getCount() {
        return mlstFilterModel.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public boolean hasChecked(){
        boolean isDone = false;
        for( FilterModel model : mlstFilterModel ) {
            if (model.IsChecked() && !model.FilterValue().equals("")){
                isDone = true;
                break;
            }
        }
        return isDone;
    }

    /**
     * Returns the first entry that passes the hasChecked test. When no entry passes, it returns a
     * new FilterModel rather than null, and hasChecked tells the two cases apart.
     */
    public FilterModel getCheckedItem(){
        FilterModel model = new FilterModel();
        for( FilterModel item : mlstFilterModel ) {
            if (item.IsChecked() && !item.FilterValue().equals("")){
                model = item;
                break;
            }
        }
        return model;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses a recycled row when one is offered and inflates the layout only when none is.
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_filter_list_nocheck_item, parent, false);

        FilterModel model = mlstFilterModel.get(position);
        View viewLeftBar  = convertView.findViewById(R.id.viewLeftBar);
        TextView tvwFilterText = (TextView) convertView.findViewById(R.id.tvwFilterText);
        Checkable ctvFilter = (Checkable) convertView.findViewById(R.id.ctvFilter);

        // The layout must wrap tvwFilterText directly in a LinearLayout, or this cast fails. The
        // color goes on that wrapper so the whole text block takes it.
        LinearLayout llFilterTextBlock = (LinearLayout)tvwFilterText.getParent();
        llFilterTextBlock.setBackgroundColor( model.FilterColor() );
        tvwFilterText.setText( model.FilterText() );
        ctvFilter.setChecked(model.IsChecked());
        return convertView;
    }
}
