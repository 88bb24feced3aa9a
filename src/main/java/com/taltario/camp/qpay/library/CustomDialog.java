/*
 * Recolors the platform title divider of an AlertDialog and empties the dialog's button bar layout
 * unless the caller asks for one. Both steps run in onCreate, after the dialog's views exist.
 */
package com.taltario.camp.qpay.library;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.taltario.camp.qpay.R;

public class CustomDialog extends AlertDialog
{	
	/**
	 * Defaults to false, so a dialog made with the one-argument constructor has its button bar
	 * emptied in onCreate.
	 */
	private boolean mHasButtonBar = false;
	public CustomDialog(Context context) {
		super(context);
	}
	
	public CustomDialog(Context context, boolean hasButtonBar) {
		super(context);
		mHasButtonBar = hasButtonBar;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Resources resources = this.getContext().getResources();
	    int default_color = resources.getColor(android.R.color.holo_orange_light);
	    int color = Color.parseColor("#FF97CE68");
	    // The platform view ids are looked up by name at runtime. The divider check covers layouts
	    // where no such view is found.
	    int titleId = resources.getIdentifier("alertTitle", "id", "android");
	    View title = findViewById(titleId);
	    int dividerId = resources.getIdentifier("titleDivider", "id", "android");
	    View divider = findViewById(dividerId);
	    if (divider != null) 
	    {
	        divider.setBackgroundColor(color);
	    }
	       
	    LinearLayout layoutButtonBar = (LinearLayout) findViewById(R.id.layoutButtonBar);
	    if (!mHasButtonBar) 
	    	layoutButtonBar.removeAllViewsInLayout();
	}
}
