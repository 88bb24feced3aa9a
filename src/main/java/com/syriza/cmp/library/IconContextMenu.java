/*
 * Builds a dialog list of items, each with a title, an optional left icon and an integer action
 * tag, and reports the tag of the item tapped. Items are added to a single adapter that every
 * dialog from createMenu() shares, so items added later also appear in menus built after that. A
 * tap on a row looks up its item by position and passes its actionTag to the listener that is set
 * at that moment.
 */
package com.syriza.cmp.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syriza.cmp.R;

import java.util.ArrayList;

public class IconContextMenu {

	/**
	 * Created in the constructor and kept for the object's lifetime, so items build up across
	 * calls.
	 */
	private IconMenuAdapter menuAdapter = null;
	private IconContextMenuOnClickListener clickHandler = null;
	private Context mContext;
	
	public IconContextMenu(Activity activity) {
		mContext = activity;
		menuAdapter = new IconMenuAdapter(activity);
	}
	
	public void addItem(Resources res, CharSequence title, int imageResourceId, int actionTag) {
		menuAdapter.addItem(new IconContextMenuItem(res, title, imageResourceId, actionTag));
	}
	
	public void addItem(Resources res, int titleResourceId, int imageResourceId, int actionTag) {
		menuAdapter.addItem(new IconContextMenuItem(res, titleResourceId, imageResourceId, actionTag));
	}
	
	public void setOnClickListener(IconContextMenuOnClickListener l){
		clickHandler =  l;
	}
	
	/**
	 * Returns a new dialog on each call without showing it; the title may be null.
	 */
	public Dialog createMenu(String menuTitle) {
		Dialog menuDialog = null;
		
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			
			builder.setTitle(menuTitle);
			
			builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {	
					// The dialog gives the tapped row's position, which is mapped back to the item
					// to get its tag.
					IconContextMenuItem menuItem = (IconContextMenuItem)menuAdapter.getItem(item);
					if(clickHandler != null)
						clickHandler.onClick(menuItem.actionTag);
				}
			});
			
			// A null listener still closes the dialog when Cancel is tapped.
			builder.setNegativeButton(R.string.cancel, null);
			
			menuDialog = builder.create();
		}catch(Exception ex){
			// fall back to the framework dialog builder
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
			
			builder.setTitle(menuTitle);
			
			builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {	
					IconContextMenuItem menuItem = (IconContextMenuItem)menuAdapter.getItem(item);
					if(clickHandler != null)
						clickHandler.onClick(menuItem.actionTag);
				}
			});
			
			builder.setNegativeButton(R.string.cancel, null);
			
			menuDialog = builder.create();
			
		}
		
		// Set in one of the two branches, unless the fallback builder throws too, in which case
		// the exception leaves the method.
		return menuDialog;
	}

	public void showMenu(String menuTitle) {
		Dialog menu = createMenu(menuTitle);
		
		menu.show();
	}
	
	protected class IconContextMenuItem {
		public final CharSequence text;
		public final Drawable image;
		public final int actionTag;

		public IconContextMenuItem(Resources res, int titleResourceId, int imageResourceId, int actionTag) {
			this.text = res.getString(titleResourceId);
			// A resource id of -1 means no icon, and the row then shows text only.
			if(imageResourceId != -1)
			   this.image = res.getDrawable(imageResourceId);
			else
			   this.image = null;
			this.actionTag = actionTag;
		}
		
		/**
		 * Same as the constructor above, but takes the title text directly instead of looking up a
		 * string resource.
		 */
		public IconContextMenuItem(Resources res, CharSequence title, int imageResourceId, int actionTag) {
			this.text = title;
			if(imageResourceId != -1)
			   this.image = res.getDrawable(imageResourceId);
			else
			   this.image = null;
			this.actionTag = actionTag;
		}
		
	}
	
	protected class IconMenuAdapter extends BaseAdapter {
		private Context context = null;
		private ArrayList<IconContextMenuItem> mItems = new ArrayList<IconContextMenuItem>();
		
		public IconMenuAdapter(Context context) {			
			this.context = context; 
		}
		
		public void addItem(IconContextMenuItem item) {
			mItems.add(item);
		}
		
		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			// The action tag is used as the row id, so two items with the same tag share an id.
			return ((IconContextMenuItem)getItem(position)).actionTag;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			IconContextMenuItem item = (IconContextMenuItem)getItem(position);
			
			TextView itemView;
			
			// The 14 dp gap between icon and text is set only when a row is first inflated; a
			// recycled row keeps it.
			if (convertView == null) {				
				LayoutInflater inflater = LayoutInflater.from(context);
				
				itemView = (TextView)inflater.inflate(android.R.layout.select_dialog_item, parent, false);
				
				itemView.setCompoundDrawablePadding((int) toPixel(context.getResources(), 14));
			} else {
				itemView = (TextView)convertView;
			}
			
			itemView.setTag(item);
			itemView.setText(item.text);
			// Passing a null image clears any icon left on a recycled row.
			itemView.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);
			
			return itemView;
		}
		
		/**
		 * Converts dp to pixels with the screen density, for example 14 dp at density 2.0 gives 28
		 * px; the caller truncates the result to an int.
		 */
		private float toPixel(Resources res, int dp) {
			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
		}
	}	
	
	public interface IconContextMenuOnClickListener {
		public void onClick(int menuId);
	}

}
