/*
 * Binds a list of AnnouncementModel items to rows of a ListView-style widget, reusing each
 * inflated row through a ViewHolder kept in the row's tag. For each row, getView fills the text,
 * hides every optional view, reloads the author avatar, then picks one of two layouts from the
 * first attachment: up to five inline pictures, or a link card with an optional thumbnail. Every
 * image is loaded by a CommonFunction.DownloadImageFileContextTask given the target view, the
 * context and an id string. Clicking an inline picture opens AnnouncementDetailActivity with the
 * item as JSON, and the link card opens the first attachment's url.
 */
package com.taltario.camp.qpay.view.qpay_announcement_page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.AnnouncementModel;
import com.taltario.camp.qpay.data.ImageFilesModel;

import java.util.ArrayList;

public class ViewAdapter extends BaseAdapter {

    /**
     * The adapter keeps the list it was given, not a copy, so changes the caller makes to it
     * appear after notifyDataSetChanged.
     */
    private ArrayList<AnnouncementModel> ElementsData = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Row width in pixels, used both for the content text width and for picture sizes.
     */
    private int width;
    private int height;
    private Context _Base_context;
    /**
     * Pixels per dp, multiplied by a dp count to get pixels.
     */
    private float pxFromDp;

    /**
     * Holds the row's child views, looked up once at inflation so that reused rows skip
     * findViewById.
     */
    static class ViewHolder {
        TextView Local;
        TextView Name;
        LinearLayout mTitleZone, mLinearLayout, mBtnImageView, rlBorder;
        TextView mTitleHeader, mTitleView, mContentView, mUrlText, mUrlTextDesc;
        View mContainerView, mContentSpace;
        ImageView mImageView, mImageView1, mImageView2, mImageView3, mImageView4, picImageView, mUrlPic;
        AnnouncementModel mItem;
        HorizontalScrollView mScrollView;
        /**
         * The avatar request for this row, kept so it can be cancelled when the row is bound to
         * another item.
         */
        CommonFunction.DownloadImageFileContextTask mPictureTask;
    }

    @Override
    public int getCount() {
        return this.ElementsData.size();
    }

    @Override
    public Object getItem(int position) {
        return this.ElementsData.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The article id serves as the row id.
        return this.ElementsData.get(position).getArticleId();
    }

    public ViewAdapter(ArrayList<AnnouncementModel> ElementsData, LayoutInflater inflater, int width, int height, float pxFromDp, Context context) {
        super();
        this.ElementsData = ElementsData;
        this.inflater = inflater;
        this.width = width;
        this.height = height;
        this._Base_context = context;
        this.pxFromDp = pxFromDp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            Log.e("Exception", "1>>>>>>>>>>>" + position);

            holder = new ViewHolder();

            // Inflated with no parent, so the row is only created here; the adapter view attaches
            // it.
            convertView = this.inflater.inflate(R.layout.list_item_fragment_announcement_list, null);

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

            // The text width is the row width less 48 dp; with a width of 1080 and 3 px per dp
            // that gives 1080 - 144 = 936 px.
            holder.mContentView.setWidth(this.width - (int) (pxFromDp * 48));

            // The holder stored in the tag is what the reuse branch reads back.
            convertView.setTag(holder);
        } else {
            Log.e("Exception", "2>>>>>>>>>>>" + position);
            holder = (ViewHolder) convertView.getTag();
        }

        final AnnouncementModel noticeItem = this.ElementsData.get(position);

        holder.mTitleHeader.setText(noticeItem.getCreateUserName());
        holder.mTitleView.setText(noticeItem.getReplyDateTime());
        holder.mContentView.setText(noticeItem.getContent());
        // A reused row keeps the visibility of its last item, so every optional view is hidden
        // here and the branches below show only what this item needs.
        holder.mBtnImageView.setVisibility(View.GONE);
        holder.mUrlPic.setVisibility(View.GONE);
        holder.mImageView.setVisibility(View.GONE);
        holder.mImageView1.setVisibility(View.GONE);
        holder.mImageView2.setVisibility(View.GONE);
        holder.mImageView3.setVisibility(View.GONE);
        holder.mImageView4.setVisibility(View.GONE);

        // The avatar is cleared, the row's earlier request is cancelled, and a new one is made
        // only when the item has a non-empty photo url.
        holder.picImageView.setImageDrawable(null);
        if (holder.mPictureTask != null) {
            holder.mPictureTask.cancel(false);
        }
        if (noticeItem.getCreateUserPhoto() != null && !noticeItem.getCreateUserPhoto().isEmpty()) {
            // The avatar task gets the creator's user id as its id and false as its flag, where
            // the attachment images below pass true.
            holder.mPictureTask = new CommonFunction.DownloadImageFileContextTask
                    (holder.picImageView, this._Base_context, noticeItem.getCreateUserId(), false, this._Base_context.getContentResolver());
            holder.mPictureTask.execute(noticeItem.getCreateUserPhoto());
        }

        // Only the first attachment is tested. It counts as a picture when its description equals
        // its title ignoring case and the lowercased title contains ".jpg" or ".png"; for example,
        // title "Beach.JPG" with description "beach.jpg" is shown inline.
        if (noticeItem.getImageFiles().size() > 0) {
            // Attached pictures are shown inline; any other attachment is shown as a link
            if (noticeItem.getImageFiles().get(0).getDescription().equalsIgnoreCase(noticeItem.getImageFiles().get(0).getTitle()) &&
                    (noticeItem.getImageFiles().get(0).getTitle().toLowerCase().contains(".jpg") ||
                            noticeItem.getImageFiles().get(0).getTitle().toLowerCase().contains(".png"))) {

                if (noticeItem.getImageFiles().size() == 1) {
                    // A single picture is a square the full row width, so a width of 1080 gives
                    // 1080 x 1080.
                    holder.mImageView.getLayoutParams().width = this.width;
                    holder.mImageView.getLayoutParams().height = this.width;

                    // The id is the article id followed by the picture's two-digit index, so
                    // article 57 gives "5700" here and "5702" for its third picture.
                    CommonFunction.DownloadImageFileContextTask downloadImageTask = new CommonFunction.DownloadImageFileContextTask
                            (holder.mImageView, this._Base_context, String.valueOf(noticeItem.getArticleId()) + "00", true,
                                    this._Base_context.getContentResolver());
                    downloadImageTask.execute(noticeItem.getImageFiles().get(0).getImageUrl());
                    holder.mImageView.setVisibility(View.VISIBLE);
                    holder.mImageView1.setVisibility(View.GONE);
                    holder.mImageView2.setVisibility(View.GONE);
                    holder.mImageView3.setVisibility(View.GONE);
                    holder.mImageView4.setVisibility(View.GONE);
                    holder.mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The item goes to the detail screen as Gson JSON under the
                            // "noticeItem" extra, and the cast means the adapter needs an Activity
                            // context; each inline picture uses the same handler.
                            Intent intent = new Intent(_Base_context, AnnouncementDetailActivity.class);
                            intent.putExtra("noticeItem", new Gson().toJson(noticeItem));
                            ((Activity) _Base_context).startActivityForResult(intent, 0);
                        }
                    });

                } else {
                    // The loop runs over all attachments, but only indices 0 to 4 have a view, so
                    // any attachment past the fifth is not shown.
                    for (int i = 0; i < noticeItem.getImageFiles().size(); i++) {

                        if (i == 0) {
                            // With several pictures, each is the row width less 48 raw pixels wide
                            // and the full row width tall: a width of 1080 gives 1032 x 1080.
                            holder.mImageView.getLayoutParams().width = this.width - 48;
                            holder.mImageView.getLayoutParams().height = this.width;

                            CommonFunction.DownloadImageFileContextTask downloadImageTask = new CommonFunction.DownloadImageFileContextTask
                                    (holder.mImageView, this._Base_context, String.valueOf(noticeItem.getArticleId()) + "00", true,
                                            this._Base_context.getContentResolver());
                            downloadImageTask.execute(noticeItem.getImageFiles().get(0).getImageUrl());
                            holder.mImageView.setVisibility(View.VISIBLE);
                            holder.mImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(_Base_context, AnnouncementDetailActivity.class);
                                    intent.putExtra("noticeItem", new Gson().toJson(noticeItem));
                                    ((Activity) _Base_context).startActivityForResult(intent, 0);
                                }
                            });
                        } else if (i == 1) {
                            holder.mImageView1.getLayoutParams().width = this.width - 48;
                            holder.mImageView1.getLayoutParams().height = this.width;

                            CommonFunction.DownloadImageFileContextTask downloadImageTask = new CommonFunction.DownloadImageFileContextTask
                                    (holder.mImageView1, this._Base_context, String.valueOf(noticeItem.getArticleId()) + "01", true,
                                            this._Base_context.getContentResolver());
                            downloadImageTask.execute(noticeItem.getImageFiles().get(1).getImageUrl());
                            holder.mImageView1.setVisibility(View.VISIBLE);
                            holder.mImageView1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(_Base_context, AnnouncementDetailActivity.class);
                                    intent.putExtra("noticeItem", new Gson().toJson(noticeItem));
                                    ((Activity) _Base_context).startActivityForResult(intent, 0);
                                }
                            });
                        } else if (i == 2) {

                            holder.mImageView2.getLayoutParams().width = this.width - 48;
                            holder.mImageView2.getLayoutParams().height = this.width;

                            CommonFunction.DownloadImageFileContextTask downloadImageTask = new CommonFunction.DownloadImageFileContextTask
                                    (holder.mImageView2, this._Base_context, String.valueOf(noticeItem.getArticleId()) + "02", true,
                                            this._Base_context.getContentResolver());
                            downloadImageTask.execute(noticeItem.getImageFiles().get(2).getImageUrl());
                            holder.mImageView2.setVisibility(View.VISIBLE);
                            holder.mImageView2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(_Base_context, AnnouncementDetailActivity.class);
                                    intent.putExtra("noticeItem", new Gson().toJson(noticeItem));
                                    ((Activity) _Base_context).startActivityForResult(intent, 0);
                                }
                            });
                        } else if (i == 3) {

                            holder.mImageView3.getLayoutParams().width = this.width - 48;
                            holder.mImageView3.getLayoutParams().height = this.width;

                            CommonFunction.DownloadImageFileContextTask downloadImageTask = new CommonFunction.DownloadImageFileContextTask
                                    (holder.mImageView3, this._Base_context, String.valueOf(noticeItem.getArticleId()) + "03", true,
                                            this._Base_context.getContentResolver());
                            downloadImageTask.execute(noticeItem.getImageFiles().get(3).getImageUrl());
                            holder.mImageView3.setVisibility(View.VISIBLE);
                            holder.mImageView3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(_Base_context, AnnouncementDetailActivity.class);
                                    intent.putExtra("noticeItem", new Gson().toJson(noticeItem));
                                    ((Activity) _Base_context).startActivityForResult(intent, 0);
                                }
                            });
                        } else if (i == 4) {

                            holder.mImageView4.getLayoutParams().width = this.width - 48;
                            holder.mImageView4.getLayoutParams().height = this.width;

                            CommonFunction.DownloadImageFileContextTask downloadImageTask = new CommonFunction.DownloadImageFileContextTask
                                    (holder.mImageView4, this._Base_context, String.valueOf(noticeItem.getArticleId()) + "04", true,
                                            this._Base_context.getContentResolver());
                            downloadImageTask.execute(noticeItem.getImageFiles().get(4).getImageUrl());
                            holder.mImageView4.setVisibility(View.VISIBLE);
                            holder.mImageView4.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(_Base_context, AnnouncementDetailActivity.class);
                                    intent.putExtra("noticeItem", new Gson().toJson(noticeItem));
                                    ((Activity) _Base_context).startActivityForResult(intent, 0);
                                }
                            });
                        }

                    }
                }
            } else {
                // The link card has 15 dp of padding above and below, a width of the row width
                // less 30 dp, and a height of 180 dp.
                holder.mBtnImageView.setPadding(0, new CommonFunction().pxFromDp(_Base_context, 15), 0, new CommonFunction().pxFromDp(_Base_context, 15));
                holder.mBtnImageView.getLayoutParams().width = this.width - new CommonFunction().pxFromDp(_Base_context, 30);
                holder.mBtnImageView.getLayoutParams().height = new CommonFunction().pxFromDp(_Base_context, 180);
                holder.mBtnImageView.setVisibility(View.VISIBLE);

                new CommonFunction().addClickEffect(holder.mBtnImageView);
                // Opens the first attachment's url.
                holder.mBtnImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The url is read when the card is clicked, from the item this row was
                        // bound to.
                        new CommonFunction().openUrl(_Base_context, noticeItem.getImageFiles().get(0).getUrl());
                    }
                });

                // A thumbnail is loaded only when the image url is non-null, non-empty and not the
                // literal text "null" in any case.
                if (noticeItem.getImageFiles().get(0).getImageUrl() != null && !noticeItem.getImageFiles().get(0).getImageUrl().isEmpty() && !noticeItem.getImageFiles().get(0).getImageUrl().equalsIgnoreCase("null")) {
                    // The thumbnail takes 40% of the row width less 50 dp: with a width of 1080
                    // and 3 px per dp, (1080 - 150) x 0.4 = 372 px.
                    holder.mUrlPic.getLayoutParams().width = (int) ((this.width - new CommonFunction().pxFromDp(_Base_context, 50)) * 0.4);
                    CommonFunction.DownloadImageFileContextTask downloadImageTask = new CommonFunction.DownloadImageFileContextTask
                            (holder.mUrlPic, this._Base_context, String.valueOf(noticeItem.getArticleId()), true,
                                    this._Base_context.getContentResolver());
                    downloadImageTask.execute(noticeItem.getImageFiles().get(0).getImageUrl());

                    holder.mUrlPic.setVisibility(View.VISIBLE);
                } else {
                    holder.mUrlPic.setVisibility(View.GONE);
                }

                // The title and size are set on every bind, since a reused row may show a
                // different card.
                holder.mUrlText.setText(noticeItem.getImageFiles().get(0).getTitle());
                holder.mUrlText.setTextSize(17);
                holder.mUrlText.setTextColor(Color.parseColor("#000000"));
                holder.mUrlTextDesc.setText(noticeItem.getImageFiles().get(0).getDescription());

            }
            // The content spacer is hidden when any attachment is shown and shown only for items
            // without attachments.
            holder.mContentSpace.setVisibility(View.GONE);
        } else {
            holder.mImageView.setVisibility(View.GONE);
            holder.mContentSpace.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
