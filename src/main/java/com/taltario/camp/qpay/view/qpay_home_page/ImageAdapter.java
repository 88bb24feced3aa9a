/*
 * Supplies a grid with six square tiles, each an icon stacked over a label, greying the icon and
 * label of any action whose allow flag passed to the constructor is false. The constructor fixes
 * the icon list and the usable width. getView then sizes each tile from that width and the column
 * count, and builds new child views on every call. The icon and label arrays are read at the same
 * position.
 */
package com.taltario.camp.qpay.view.qpay_home_page;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltario.camp.qpay.R;

public class ImageAdapter extends BaseAdapter {
    private Context mContext;
    private int width;
    private int height;
    private int numColumns;
    /**
     * Icon per tile, filled in the constructor; positions 1, 3, 4 and 5 take a grey drawable when
     * their flag is false.
     */
    private Integer[] mThumbIds;

    /**
     * Label per tile, read at the same index as mThumbIds, so both arrays must keep six entries in
     * the same order.
     */
    private Integer[] mThumbStrings = {
            R.string.icon_scan,
            R.string.icon_code,
            R.string.icon_transactionlog,
            R.string.icon_recharge,
            R.string.icon_code_receipt,
            R.string.btn_transfer
    };

    private boolean mAllowDisplayQRCode;
    private boolean mAllowBankTransaction;
    private boolean mAllowTransferPoint;
    private boolean mAllowReceivePoint;

    public ImageAdapter(Context c, int width, int height, int numColumns, boolean allowDisplayQRCode, boolean allowBankTransaction, boolean allowTransferPoint, boolean allowReceivePoint) {
        mContext = c;
        // Only 83% of the given width is used for tiles, so 1000 px becomes 830, and with 3
        // columns each tile gets 276 px after integer division.
        this.width = (int) (width * 0.83);
        this.height = height;
        this.numColumns = numColumns;

        mAllowDisplayQRCode = allowDisplayQRCode;
        mAllowBankTransaction = allowBankTransaction;
        mAllowTransferPoint = allowTransferPoint;
        mAllowReceivePoint = allowReceivePoint;

        mThumbIds = new Integer[]{
                R.mipmap.btn_scan,
                mAllowDisplayQRCode ? R.mipmap.btn_mycode2 : R.mipmap.btn_mycode_gray,
                R.mipmap.btn_record,
                mAllowBankTransaction ? R.mipmap.btn_deposit2 : R.mipmap.btn_deposit_gray,
                mAllowReceivePoint ? R.mipmap.btn_receive : R.mipmap.btn_mycode_gray,
                mAllowTransferPoint ? R.mipmap.btn_transfer_pink : R.mipmap.btn_transfer_gray
        };
    }

    public int getCount() {
        return mThumbIds.length;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Multiplies by screen density: at density 3.0, 12 dp becomes 36 px, and callers truncate the
     * result to int.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }


    // create an icon and label view for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView textImageview;
        TextView labelTextView;
        LinearLayout layout;

        if (convertView == null) {  // if it's not recycled, initialize some attributes
            layout = new LinearLayout(mContext);
            layout.setLayoutParams(new AbsListView.LayoutParams(width / numColumns, width / numColumns));
            // Top padding is set only on new tiles; a recycled tile keeps the padding it was given
            // when created.
            layout.setPadding(0, (int) pxFromDp(mContext, 12), 0, 0);
            layout.setOrientation(LinearLayout.VERTICAL);

            textImageview = new ImageView(mContext);
            // The icon is 60 dp narrower than its tile: a 276 px tile at density 3.0 gives 276 -
            // 180 = 96 px square.
            textImageview.setLayoutParams(new ViewGroup.LayoutParams(
                    width / numColumns - (int) pxFromDp(mContext, 60),
                    width / numColumns - (int) pxFromDp(mContext, 60)));
            textImageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            layout.addView(textImageview);

            labelTextView = new TextView(mContext);
            labelTextView.setLayoutParams(new ViewGroup.LayoutParams(
                    width / numColumns, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(labelTextView);


        } else {
            // Both branches build the same child views, so recycling saves only the creation of
            // the LinearLayout itself.
            layout = (LinearLayout) convertView;
            // The recycled tile's old icon and label go before the new ones are added.
            layout.removeAllViews();
            layout.setOrientation(LinearLayout.VERTICAL);

            textImageview = new ImageView(mContext);
            textImageview.setLayoutParams(new ViewGroup.LayoutParams(
                    width / numColumns - (int) pxFromDp(mContext, 60),
                    width / numColumns - (int) pxFromDp(mContext, 60)));
            textImageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            layout.addView(textImageview);

            labelTextView = new TextView(mContext);
            labelTextView.setLayoutParams(new ViewGroup.LayoutParams(
                    width / numColumns, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(labelTextView);
        }

        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // The drawable is set as the background, so the CENTER_CROP scale type does not apply to
        // it.
        textImageview.setBackgroundResource(mThumbIds[position]);
        // The cast works because adding the view to the LinearLayout replaced its plain ViewGroup
        // params with LinearLayout ones.
        LinearLayout.LayoutParams ivLayout = (LinearLayout.LayoutParams) textImageview.getLayoutParams();
        ivLayout.setMargins((int) pxFromDp(mContext, 12), 0, (int) pxFromDp(mContext, 12), (int) pxFromDp(mContext, 12));

            // Labels start dark grey and turn light grey only at a position whose flag is false;
            // positions 0 and 2 have no flag and stay dark. For example, with bank transactions
            // disallowed, position 3 is greyed.
            labelTextView.setTextColor(Color.parseColor("#4A4A4A"));
            if(!mAllowDisplayQRCode && position==1)
                labelTextView.setTextColor(Color.parseColor("#C9C9CE"));
            else if(!mAllowBankTransaction && position==3)
                labelTextView.setTextColor(Color.parseColor("#C9C9CE"));
            else if(!mAllowReceivePoint && position==4)
                labelTextView.setTextColor(Color.parseColor("#C9C9CE"));
            else if(!mAllowTransferPoint && position==5)
                labelTextView.setTextColor(Color.parseColor("#C9C9CE"));
        labelTextView.setText(mThumbStrings[position]);
        labelTextView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        labelTextView.bringToFront();
        LinearLayout.LayoutParams layout2 = (LinearLayout.LayoutParams) labelTextView.getLayoutParams();
        layout2.setMargins(0, 0, 0, (int) pxFromDp(mContext, 20));

        return layout;
    }
}
