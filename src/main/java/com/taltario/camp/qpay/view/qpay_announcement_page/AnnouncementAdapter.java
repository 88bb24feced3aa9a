/*
 * Binds announcement items to list rows, showing the author's photo and then either up to five
 * picture slots or a link card built from the item's first attached file. getView inflates the row
 * layout once, caches its child views in a ViewHolder stored as the row's tag, and on each call
 * sets the visibility of every slot, so a recycled row follows the current item. A tap on a
 * picture opens AnnouncementDetailActivity with the item as JSON, and a tap on a link card opens
 * the first file's URL. All image and card sizes come from the width and pxFromDp values given to
 * the second constructor. Other methods find a row position by article id, copy or expose the
 * backing list, and store callback objects supplied by the caller.
 */
package com.taltario.camp.qpay.view.qpay_announcement_page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.CommonFunction.DownloadImageFileContextTask;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.Announcement;
import com.taltario.camp.qpay.data.AnnouncementModel;
import com.taltario.camp.qpay.data.ImageFilesModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The list passed to super is the same reference kept in mData, so getView reads items from the
 * list that ArrayAdapter counts.
 */
public class AnnouncementAdapter extends ArrayAdapter<AnnouncementModel> {
	private LayoutInflater mInflater;
	private ArrayList<AnnouncementModel> mData;
	private Context mContext;
	/**
	 * mResource is the row layout that getView inflates; mResource_dropdown is set only by the
	 * first constructor.
	 */
	private int mResource, mResource_dropdown;
	/**
	 * width is the row width in pixels and is the base for every size set in getView; height is
	 * stored but not read in the code here.
	 */
	private int height = 0, width = 0;
	/**
	 * Pixels per dp, used to take 48dp off the content text width when a holder is created.
	 */
	private float pxFromDp;
	private AnnouncementModel tmpRadioSelectItem;
	/**
	 * -1 means no selection; getSelectedIndex and setSelectedIndex only store and return it, and
	 * nothing in getView reads it.
	 */
	int selectedIndex = -1;
	private onSwitchItemChangeListener mOnSwitchItemChangeListener = null;
	private onSwitchItemChangeListener mOnSwitchItemChangeListener2 = null;
	private onTextChangeListener mOnTextChangeListener = null;
	private onCheckBoxChangeListener mOnCheckBoxChangeListener = null;
	private onRadioButtonChangeListener mOnRadioButtonChangeListener = null;
	private onButtonClickListener mOnButtonClickListener = null;

	/**
	 * Registers the dropdown layout with ArrayAdapter. width, height and pxFromDp keep their
	 * default of 0, and getView computes all its sizes from them.
	 */
	public AnnouncementAdapter(Context context, int resource, int mDropdownResource, ArrayList<AnnouncementModel> data) {
		super(context, resource, data);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mData = data;
		mResource = resource;
		mResource_dropdown = mDropdownResource;
		this.setDropDownViewResource(mResource_dropdown);
	}

	/**
	 * Sets no dropdown resource, so getDropDownView falls back to whatever ArrayAdapter uses by
	 * default.
	 */
	public AnnouncementAdapter(Context context, int resource, ArrayList<AnnouncementModel> data, int width, int height, float pxFromDp) {
		super(context, resource, data);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mData = data;
		mResource = resource;
		this.height = height;
		this.width = width;
		this.pxFromDp = pxFromDp;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	/**
	 * Delegates to ArrayAdapter, which fills a TextView in the dropdown layout with the item's
	 * toString().
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(position, convertView, parent);
	}

	/**
	 * Builds one row: reuses or inflates the view, restarts the author photo download, then picks
	 * one of three layouts from the item's image files.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Any exception during binding is caught below, and the view is returned in whatever state
		// it reached.
		try {
			final AnnouncementModel item = mData.get(position);
			// A null item returns the recycled view unchanged, which is null when the list
			// supplied none.
			if (item == null)
				return convertView;

			if (convertView == null) {
				convertView = mInflater.inflate(mResource, null);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			// A missing tag means the view was just inflated, so the findViewById lookups run once
			// per inflated view, not once per bind.
			if (holder == null) {
				holder = new ViewHolder();
				holder.mContainerView = convertView.findViewById(R.id.container);

				holder.mTitleZone = (LinearLayout) convertView.findViewById(R.id.titlezone);
				holder.mTitleHeader = (TextView) convertView.findViewById(R.id.txt_title);
				holder.mTitleView = (TextView) convertView.findViewById(R.id.txt_date);
				holder.mContentView = (TextView) convertView.findViewById(R.id.txt_content);
				holder.mContentSpace = convertView.findViewById(R.id.view_content);
				holder.mImageView = (ImageView) convertView.findViewById(R.id.img_content);
				holder.mImageView1 = (ImageView) convertView.findViewById(R.id.img_content1);
				holder.mImageView2 = (ImageView) convertView.findViewById(R.id.img_content2);
				holder.mImageView3 = (ImageView) convertView.findViewById(R.id.img_content3);
				holder.mImageView4 = (ImageView) convertView.findViewById(R.id.img_content4);
				holder.mScrollView = (HorizontalScrollView) convertView.findViewById(R.id.scrollView_img_content);

				holder.picImageView = (ImageView) convertView.findViewById(R.id.img_pay_icon);
				holder.mLinearLayout = (LinearLayout) convertView.findViewById(R.id.layout3);

				holder.mBtnImageView = (LinearLayout) convertView.findViewById(R.id.btn_imageView);
				holder.mUrlPic = (ImageView) convertView.findViewById(R.id.img_url_pic);
				holder.mUrlText = (TextView) convertView.findViewById(R.id.txt_url_pic);
				holder.mUrlTextDesc = (TextView) convertView.findViewById(R.id.txt_url_pic_desc);

				// Runs only at holder creation. For example, width 1080 with pxFromDp 3.0 gives a
				// text width of 1080 - 144 = 936.
				holder.mContentView.setWidth(width - (int) (pxFromDp * 48f));
				convertView.setTag(holder);
			}

			// The photo is cleared first, the row's earlier download is cancelled, and a new one
			// starts only for a non-empty URL.
			holder.picImageView.setImageDrawable(null);
			if (holder.mPictureTask != null) {
				holder.mPictureTask.cancel(false);
			}
			if (item.getCreateUserPhoto() != null && !item.getCreateUserPhoto().isEmpty()) {
				holder.mPictureTask = new CommonFunction.DownloadImageFileContextTask(holder.picImageView, mContext, item.getCreateUserId(), false, mContext.getContentResolver());
				holder.mPictureTask.execute(item.getCreateUserPhoto());
			}

			final ViewHolder mViewHolder = holder;

			// With at least one file, the first file decides between picture slots and a link
			// card. With none, every slot and the card are hidden and the content spacer is shown
			// instead.
			if (item.getImageFiles().size() > 0) {
				//檢查第一筆資料是不是圖片
				if (item.getImageFiles().get(0).getDescription().equalsIgnoreCase(item.getImageFiles().get(0).getTitle()) && (item.getImageFiles().get(0).getTitle().toLowerCase().contains(".jpg") || item.getImageFiles().get(0).getTitle().toLowerCase().contains(".png"))) {
					// Reached when the first file's description equals its title ignoring case and
					// the lowercased title contains .jpg or .png. For example, title Photo.JPG
					// with description photo.jpg passes, while report.pdf goes to the link card.
					// Only the first file is tested.
					mViewHolder.mBtnImageView.setVisibility(View.GONE);
					// A single picture gets a square slot width by width; the key is the article
					// id plus "00", so article 57 gives "5700".
					if (item.getImageFiles().size() == 1) {
						mViewHolder.mImageView.getLayoutParams().width = width;
						mViewHolder.mImageView.getLayoutParams().height = width;
						DownloadImageFileContextTask mNoticePictureTask = new CommonFunction.DownloadImageFileContextTask(mViewHolder.mImageView, mContext, String.valueOf(item.getArticleId()) + "00", true, mContext.getContentResolver());
						mNoticePictureTask.execute(item.getImageFiles().get(0).getImageUrl());
						mViewHolder.mImageView.setVisibility(View.VISIBLE);
						mViewHolder.mImageView1.setVisibility(View.GONE);
						mViewHolder.mImageView2.setVisibility(View.GONE);
						mViewHolder.mImageView3.setVisibility(View.GONE);
						mViewHolder.mImageView4.setVisibility(View.GONE);

						// Serializes the whole item with Gson under "noticeItem" and starts the
						// detail screen with request code 0. mContext must be an Activity, and the
						// cast runs at tap time, outside getView's try block.
						mViewHolder.mImageView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent mIntent = new Intent(mContext, AnnouncementDetailActivity.class);
								Gson gson = new Gson();
								mIntent.putExtra("noticeItem", gson.toJson(item));
								((Activity) mContext).startActivityForResult(mIntent, 0);
							}
						});
					} else {
						// Slots 1 to 4 are hidden first, so a recycled row that showed more
						// pictures keeps none beyond those the loop shows again.
						mViewHolder.mImageView1.setVisibility(View.GONE);
						mViewHolder.mImageView2.setVisibility(View.GONE);
						mViewHolder.mImageView3.setVisibility(View.GONE);
						mViewHolder.mImageView4.setVisibility(View.GONE);
						// Index i fills slot i only for 0 to 4, so files from the sixth onward get
						// no slot. Each slot is width - 48 wide and width tall; width 1080 gives
						// 1032 by 1080.
						for (int i = 0; i < item.getImageFiles().size(); i++) {
							if (i == 0) {
								// The 48 here is raw pixels, unlike the dp-based 48 used for the
								// text width.
								mViewHolder.mImageView.getLayoutParams().width = width - 48;
								mViewHolder.mImageView.getLayoutParams().height = width;
								DownloadImageFileContextTask mNoticePictureTask1 = new CommonFunction.DownloadImageFileContextTask(mViewHolder.mImageView, mContext, String.valueOf(item.getArticleId()) + "00", true, mContext.getContentResolver());
								mNoticePictureTask1.execute(item.getImageFiles().get(0).getImageUrl());
								mViewHolder.mImageView.setVisibility(View.VISIBLE);
								mViewHolder.mImageView.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent mIntent = new Intent(mContext, AnnouncementDetailActivity.class);
										Gson gson = new Gson();
										mIntent.putExtra("noticeItem", gson.toJson(item));
										((Activity) mContext).startActivityForResult(mIntent, 0);
									}
								});
							} else {
								if (i == 1) {
									mViewHolder.mImageView1.getLayoutParams().width = width - 48;
									mViewHolder.mImageView1.getLayoutParams().height = width;
									// Each slot passes its own index as the download key suffix.
									DownloadImageFileContextTask mNoticePictureTask2 = new CommonFunction.DownloadImageFileContextTask(mViewHolder.mImageView1, mContext, String.valueOf(item.getArticleId()) + "01", true, mContext.getContentResolver());
									mNoticePictureTask2.execute(item.getImageFiles().get(1).getImageUrl());
									mViewHolder.mImageView1.setVisibility(View.VISIBLE);
									mViewHolder.mImageView1.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											Intent mIntent = new Intent(mContext, AnnouncementDetailActivity.class);
											Gson gson = new Gson();
											mIntent.putExtra("noticeItem", gson.toJson(item));
											((Activity) mContext).startActivityForResult(mIntent, 0);
										}
									});
								} else if (i == 2) {
									mViewHolder.mImageView2.getLayoutParams().width = width - 48;
									mViewHolder.mImageView2.getLayoutParams().height = width;
									DownloadImageFileContextTask mNoticePictureTask3 = new CommonFunction.DownloadImageFileContextTask(mViewHolder.mImageView2, mContext, String.valueOf(item.getArticleId()) + "02", true, mContext.getContentResolver());
									mNoticePictureTask3.execute(item.getImageFiles().get(2).getImageUrl());
									mViewHolder.mImageView2.setVisibility(View.VISIBLE);
									mViewHolder.mImageView2.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											Intent mIntent = new Intent(mContext, AnnouncementDetailActivity.class);
											Gson gson = new Gson();
											mIntent.putExtra("noticeItem", gson.toJson(item));
											((Activity) mContext).startActivityForResult(mIntent, 0);
										}
									});
								} else if (i == 3) {
									mViewHolder.mImageView3.getLayoutParams().width = width - 48;
									mViewHolder.mImageView3.getLayoutParams().height = width;
									DownloadImageFileContextTask mNoticePictureTask4 = new CommonFunction.DownloadImageFileContextTask(mViewHolder.mImageView3, mContext, String.valueOf(item.getArticleId()) + "03", true, mContext.getContentResolver());
									mNoticePictureTask4.execute(item.getImageFiles().get(3).getImageUrl());
									mViewHolder.mImageView3.setVisibility(View.VISIBLE);
									mViewHolder.mImageView3.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											Intent mIntent = new Intent(mContext, AnnouncementDetailActivity.class);
											Gson gson = new Gson();
											mIntent.putExtra("noticeItem", gson.toJson(item));
											((Activity) mContext).startActivityForResult(mIntent, 0);
										}
									});
								} else if (i == 4) {
									mViewHolder.mImageView4.getLayoutParams().width = width - 48;
									mViewHolder.mImageView4.getLayoutParams().height = width;
									DownloadImageFileContextTask mNoticePictureTask5 = new CommonFunction.DownloadImageFileContextTask(mViewHolder.mImageView4, mContext, String.valueOf(item.getArticleId()) + "04", true, mContext.getContentResolver());
									mNoticePictureTask5.execute(item.getImageFiles().get(4).getImageUrl());
									mViewHolder.mImageView4.setVisibility(View.VISIBLE);
									mViewHolder.mImageView4.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											Intent mIntent = new Intent(mContext, AnnouncementDetailActivity.class);
											Gson gson = new Gson();
											mIntent.putExtra("noticeItem", gson.toJson(item));
											((Activity) mContext).startActivityForResult(mIntent, 0);
										}
									});
								}
							}
						}
					}
				} else {
					// Link card: all picture slots are hidden, and the card gets 15dp top and
					// bottom padding, a width of width minus 30dp and a height of 180dp.
					mViewHolder.mImageView.setVisibility(View.GONE);
					mViewHolder.mImageView1.setVisibility(View.GONE);
					mViewHolder.mImageView2.setVisibility(View.GONE);
					mViewHolder.mImageView3.setVisibility(View.GONE);
					mViewHolder.mImageView4.setVisibility(View.GONE);
					mViewHolder.mBtnImageView.setPadding(0, new CommonFunction().pxFromDp(mContext, 15), 0, new CommonFunction().pxFromDp(mContext, 15));
					mViewHolder.mBtnImageView.getLayoutParams().width = width - new CommonFunction().pxFromDp(mContext, 30);
					mViewHolder.mBtnImageView.getLayoutParams().height = new CommonFunction().pxFromDp(mContext, 180);
					mViewHolder.mBtnImageView.setVisibility(View.VISIBLE);
					new CommonFunction().addClickEffect(mViewHolder.mBtnImageView);
					mViewHolder.mBtnImageView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// The click opens the first file's getUrl().
							new CommonFunction().openUrl(mContext, item.getImageFiles().get(0).getUrl());
						}
					});

					// A thumbnail is shown only when the first file's image URL is non-null,
					// non-empty and not the text "null" in any case. Its width is 40% of width
					// minus 50dp; if 50dp converts to 150px, width 1080 gives (1080 - 150) * 0.4 =
					// 372px.
					if (item.getImageFiles().get(0).getImageUrl() != null && !item.getImageFiles().get(0).getImageUrl().isEmpty() && !item.getImageFiles().get(0).getImageUrl().equalsIgnoreCase("null")) {
						mViewHolder.mUrlPic.getLayoutParams().width = (int) ((width - new CommonFunction().pxFromDp(mContext, 50)) * 0.4);
						// This key is the bare article id, without the two-digit slot suffix used
						// for picture slots.
						DownloadImageFileContextTask mNoticePictureTask = new CommonFunction.DownloadImageFileContextTask(mViewHolder.mUrlPic, mContext, String.valueOf(item.getArticleId()), true, mContext.getContentResolver());
						mNoticePictureTask.execute(item.getImageFiles().get(0).getImageUrl());
						mViewHolder.mUrlPic.setVisibility(View.VISIBLE);
					} else {
						mViewHolder.mUrlPic.setVisibility(View.GONE);
					}
					// setTextSize with a bare float uses sp units.
					mViewHolder.mUrlText.setText(item.getImageFiles().get(0).getTitle());
					mViewHolder.mUrlText.setTextSize(17);
					mViewHolder.mUrlText.setTextColor(Color.parseColor("#000000"));
					mViewHolder.mUrlTextDesc.setText(item.getImageFiles().get(0).getDescription());
				}
				// The spacer is hidden whenever the item has files, whichever of the two layouts
				// was chosen.
				mViewHolder.mContentSpace.setVisibility(View.GONE);
			} else {
				mViewHolder.mImageView.setVisibility(View.GONE);
				mViewHolder.mImageView1.setVisibility(View.GONE);
				mViewHolder.mImageView2.setVisibility(View.GONE);
				mViewHolder.mImageView3.setVisibility(View.GONE);
				mViewHolder.mImageView4.setVisibility(View.GONE);
				mViewHolder.mBtnImageView.setVisibility(View.GONE);
				mViewHolder.mContentSpace.setVisibility(View.VISIBLE);
			}

			return convertView;
		}
		catch (Exception e) {
			return convertView;
		}
	}

	/**
	 * Lives in the row's tag, so its fields are filled once per inflated view. mPictureTask is the
	 * only download it keeps, which lets getView cancel the author photo task when the row is
	 * reused.
	 */
	static class ViewHolder {
		View mContainerView, mContentSpace;
		LinearLayout mTitleZone, mLinearLayout, mBtnImageView;
		TextView mTitleHeader, mTitleView, mContentView, mUrlText, mUrlTextDesc;
		AnnouncementModel mItem;
		ImageView mImageView,mImageView1,mImageView2,mImageView3,mImageView4, picImageView, mUrlPic;
		HorizontalScrollView mScrollView;
		DownloadImageFileContextTask mPictureTask;
	}

	/**
	 * Compares each article id, as a string, with ID and returns the first match, or -1 if none
	 * matches. For example, "57" matches an item whose article id is 57, and a null ID matches
	 * nothing.
	 */
	public int getIDPosition(final String ID) {
		for (int i = 0; i < mData.size(); i++) {
			if (String.valueOf(mData.get(i).getArticleId()).equals(ID)) {
				return i;
			}
		}
		return -1;
	}

	public AnnouncementModel getSelectedItem() {
		return tmpRadioSelectItem;
	}

	/**
	 * Each setter replaces the previously stored listener, and passing null clears it.
	 */
	public void setOnSwitchItemChangeListener(onSwitchItemChangeListener mListener) {
		this.mOnSwitchItemChangeListener = mListener;
	}

	/**
	 * Returns the first switch listener only; the second one set by setOnSwitchItem2ChangeListener
	 * has no getter.
	 */
	public onSwitchItemChangeListener getOnSwitchItemChangeListener() {
		return this.mOnSwitchItemChangeListener;
	}

	public void setOnSwitchItem2ChangeListener(onSwitchItemChangeListener mListener) {
		this.mOnSwitchItemChangeListener2 = mListener;
	}

	public void setOnTextChangeListener(onTextChangeListener mListener) {
		this.mOnTextChangeListener = mListener;
	}

	public void setOnRadioButtonChangeListener(onRadioButtonChangeListener mListener) {
		this.mOnRadioButtonChangeListener = mListener;
	}

	public void setOnCheckBoxChangeListener(onCheckBoxChangeListener mListener) {
		this.mOnCheckBoxChangeListener = mListener;
	}

	public void setOnButtonClickListener(onButtonClickListener mListener) {
		this.mOnButtonClickListener = mListener;
	}

	/**
	 * Returns a new list holding the same item objects in the same order. Adding to or removing
	 * from it leaves mData unchanged, but edits to an item are shared.
	 */
	public List<AnnouncementModel> getSelectList() {
		List<AnnouncementModel> mList = new ArrayList<AnnouncementModel>();
		for (int i = 0; i < mData.size(); i++) {
			mList.add(mData.get(i));
		}
		return mList;
	}
	
	/**
	 * Returns the backing list itself, so changes through it alter the rows the adapter shows once
	 * notifyDataSetChanged is called.
	 */
	public ArrayList<AnnouncementModel> getDataList() {
		return this.mData;
	}

	/**
	 * The callback types are abstract classes, not interfaces, so callers supply them as
	 * subclasses and cannot pass lambdas.
	 */
	public static abstract class onSwitchItemChangeListener
	{
		public abstract void onSwitchItemChange(CompoundButton buttonView, OnCheckedChangeListener listener, AnnouncementModel object, boolean isChecked, int position);
	}

	public static abstract class onTextChangeListener
	{
		/**
		 * This callback receives an Announcement, not the AnnouncementModel used by the other
		 * callbacks.
		 */
		public abstract void onTextSubmit(EditText mEditText, Announcement originalItem, int position);
	}

	public static abstract class onRadioButtonChangeListener
	{
		public abstract void onRadioButtonChange(CompoundButton buttonView, OnCheckedChangeListener listener, AnnouncementModel object, int position);
	}

	public static abstract class onCheckBoxChangeListener
	{
		public abstract void onCheckBoxChange(CompoundButton buttonView, OnCheckedChangeListener listener, AnnouncementModel object, boolean isChecked, int position);
	}

	public static abstract class onButtonClickListener
	{
		/**
		 * Receives the item and its position in the list.
		 */
		public abstract void onButtonClick(AnnouncementModel object, int position);
	}
}
