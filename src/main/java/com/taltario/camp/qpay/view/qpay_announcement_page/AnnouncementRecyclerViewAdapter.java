/*
 * Binds a list of announcement models to RecyclerView rows that show the author name, reply time,
 * text, avatar and any attached files. onBindItemViewHolder looks at the first attached file to
 * choose a layout: either one full-width image or a row of up to five images, or a link-preview
 * card. Pictures load through Picasso with a transformation that keeps each bitmap's aspect ratio.
 * The width and height set by setSide are read both when binding and when each ViewHolder is
 * built, so setSide should run before rows are created. The list is held by reference: setData
 * replaces it, addData appends to it, and both then refresh every row.
 */
package com.taltario.camp.qpay.view.qpay_announcement_page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.AnnouncementModel;
import com.taltario.camp.qpay.data.ImageFilesModel;
import com.taltario.camp.qpay.library.QRecyclerViewAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

/**
 * Row creation and binding are the base adapter's hooks, overridden here as onCreateItemViewHolder
 * and onBindItemViewHolder rather than the usual RecyclerView methods.
 */
public class AnnouncementRecyclerViewAdapter extends QRecyclerViewAdapter<AnnouncementRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list object itself, not a copy, so addData also changes the list the caller
     * passed in, and getData hands this same list to the base adapter.
     */
    private List<AnnouncementModel> mValues;
    private final Context context;
    private AnnouncementListFragment.OnListFragmentInteractionListener mListener;
    private LruCache<String,Bitmap> mMemoryCache;
    /**
     * Pixel sizes supplied through setSide. They stay 0 until that call, and every image and card
     * size below is derived from them.
     */
    private int height=0;
    private int width=0;
    /**
     * Density factor from setSide, used only by the ViewHolder constructor to turn 67dp into
     * pixels for the content text width.
     */
    private float pxFromDp;
    private OnItemClickListener mOnItemClickListener = null;
    Dialog dialog;
    View imgEntryView;
    boolean isImageFitToScreen;

    public AnnouncementRecyclerViewAdapter(List<AnnouncementModel> items,
                                                  AnnouncementListFragment.OnListFragmentInteractionListener listener,
                                                  RecyclerView recyclerView, Context context) {
        super(recyclerView);
        mValues = items;
        mListener = listener;
        this.context = context;

        // The cache budget is one eighth of the heap limit, measured in kilobytes. For example, a
        // 256 MB limit gives 262144 KB, so the budget is 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entries are sized in kilobytes so they match the kilobyte budget given to the
                // constructor. Without this, each bitmap would count as 1 and the cache would hold
                // up to 32768 bitmaps instead of 32768 KB.
                return bitmap.getByteCount() / 1024;
            }
        };

        // A maximum of 0 means holders of view type 1 are never kept in the shared recycled pool
        // and are created again when needed.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 0);
        recyclerView.setHasFixedSize(true);
        // Keeps up to 100 off-screen rows bound, so scrolling back to them skips
        // onBindItemViewHolder and the image loads it starts.
        recyclerView.setItemViewCacheSize(100);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    }

    /**
     * Must be called before rows are inflated. The ViewHolder constructor reads width and pxFromDp
     * once, so holders built earlier keep a content width based on 0.
     */
    public void setSide(int width, int height, float pxFromDp){
        this.width=width;
        this.height=height;
        this.pxFromDp=pxFromDp;
    }

    public void setListener(AnnouncementListFragment.OnListFragmentInteractionListener mListener){
        this.mListener = mListener;
    }

    /**
     * Replaces the list reference and redraws every row, with no per-item change animation.
     */
    public void setData(List<AnnouncementModel> list){
        this.mValues = list;
        this.notifyDataSetChanged();
    }

    /**
     * Appends to the current list in place, so mValues must be a list that supports addAll, and
     * then refreshes all rows.
     */
    public void addData(List<AnnouncementModel> list){
        this.mValues.addAll(list);
        this.notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_fragment_announcement_list, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Joins the decimal code of every char and keeps the first nine digits. For example, "Hello"
     * gives 72,101,108,108,111, which join to "72101108108111", so the result is "721011081". If
     * the joined digits are fewer than nine, as with "ab" giving "9798", substring throws
     * StringIndexOutOfBoundsException.
     */
    public static String toAscii(String str){
        StringBuilder sb = new StringBuilder();
        char ch[] = str.toCharArray();
        for (char c : ch) {
            sb.append((int)c);
        }

        return sb.toString().substring(0,9);

    }

    @Override
    public void onBindItemViewHolder(final ViewHolder holder, int position) {
        // Storing the model on the holder lets code that has only the holder, such as toString,
        // reach the item.
        final AnnouncementModel noticeItem = mValues.get(position);
        holder.mItem = noticeItem;

        holder.mTitleHeader.setText(noticeItem.getCreateUserName());
        holder.mTitleView.setText(noticeItem.getReplyDateTime());
        holder.mContentView.setText(noticeItem.getContent());

        // Holders are reused for other positions, so every optional view starts hidden here. Only
        // the branch chosen below turns the views it fills back on.
        holder.mBtnImageView.setVisibility(View.GONE);
        holder.mUrlPic.setVisibility(View.GONE);
        holder.mImageView.setVisibility(View.GONE);
        holder.mImageView1.setVisibility(View.GONE);
        holder.mImageView2.setVisibility(View.GONE);
        holder.mImageView3.setVisibility(View.GONE);
        holder.mImageView4.setVisibility(View.GONE);

        Log.e("Error",">>>>"+String.valueOf(position));

            // Cancelling first stops an avatar still loading for the row's previous item from
            // landing in this reused view, and clearing the drawable removes the old picture when
            // the new item has no photo.
            Picasso.with(context).cancelRequest(holder.picImageView);
            holder.picImageView.setImageDrawable(null);
            // The avatar is loaded only for a non-null, non-empty photo URL. Otherwise the view
            // stays blank from the step above.
            if (noticeItem.getCreateUserPhoto()!= null) {
                if (noticeItem.getCreateUserPhoto().isEmpty()!=true) {
                    Picasso.with(context).load(noticeItem.getCreateUserPhoto()).into(holder.picImageView);
                }
            }

        // Rows with no files skip all image and card work and show the content spacer instead.
        if(noticeItem.getImageFiles().size() > 0) {
            // The first file counts as an image only when its description equals its title,
            // ignoring case, and that title contains ".jpg" or ".png", also ignoring case. For
            // example, a file titled "Photo.PNG" with description "photo.png" counts as an image.
            // Any other first file, such as one titled "News" described "Read more", produces the
            // link card.
            if (noticeItem.getImageFiles().get(0).getDescription() .equalsIgnoreCase(noticeItem.getImageFiles().get(0).getTitle()) && (noticeItem.getImageFiles().get(0).getTitle().toLowerCase().contains(".jpg") || noticeItem.getImageFiles().get(0).getTitle().toLowerCase().contains(".png"))) {

            // With exactly one file, the single image fills the row width with 20dp of padding on
            // each side. With two or more files, the loop below fills up to five narrower views.
            if (noticeItem.getImageFiles().size() == 1) {
                // Scales the image to the view's width, keeping its aspect ratio
                Transformation transformation = new Transformation() {
                    @Override
                    public Bitmap transform(Bitmap source) {
                        // The target width is read from the layout params when Picasso runs the
                        // transform. The width set just before the load call is therefore the one
                        // used.
                        int targetWidth = holder.mImageView.getLayoutParams().width;

                        // A zero-width source would make the aspect ratio divide by zero, so it is
                        // returned unscaled.
                        if (source.getWidth() == 0) {
                            return source;
                        }

                        // The height follows the source's proportions. For example, an 800x600
                        // source with a target width of 1000 gives a ratio of 0.75 and a height of
                        // 750.
                        double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                        int targetHiegth = (int) (targetWidth * aspectRatio);

                        if (targetHiegth != 0 && targetWidth != 0) {
                            // Picasso requires a transformation that returns a new bitmap to
                            // recycle the source itself. When the sizes already match, the same
                            // bitmap comes back and must not be recycled.
                            Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHiegth, false);
                            if (result != source) {
                                // Same bitmap is returned if sizes are the same
                                source.recycle();
                            }
                            return result;
                        } else {
                            return source;
                        }
                    }

                    @Override
                    public String key() {
                        // Picasso caches transformed results under this key. Including the current
                        // width keeps bitmaps scaled for one width from being reused at another.
                        return "transformation" + " desiredWidth" + holder.mImageView.getLayoutParams().width;
                    }
                };
                // The size is set before the load call because both transform and key read these
                // layout params. Setting it afterwards would scale the image to the old width and
                // file it under a stale cache key.
                holder.mImageView.getLayoutParams().width = width;
                holder.mImageView.getLayoutParams().height = (int) (height * 46.9 / 100.0);
                // In the multi-image branch this padding is set back to 0, because a recycled
                // holder would otherwise keep the 20dp inset.
                holder.mImageView.setPadding(new CommonFunction().pxFromDp(context, 20), 0, new CommonFunction().pxFromDp(context, 20), 0);
                Picasso.with(context).load(noticeItem.getImageFiles().get(0).getImageUrl()).transform(transformation).into(holder.mImageView);
                holder.mImageView.setVisibility(View.VISIBLE);
                holder.mImageView1.setVisibility(View.GONE);
                holder.mImageView2.setVisibility(View.GONE);
                holder.mImageView3.setVisibility(View.GONE);
                holder.mImageView4.setVisibility(View.GONE);
                holder.mImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the image opens the detail screen with the whole item serialized
                        // to JSON under "noticeItem", using request code 0. The context must be an
                        // Activity, or the cast throws ClassCastException.
                        Intent intent = new Intent(context, AnnouncementDetailActivity.class);
                        intent.putExtra("noticeItem", new Gson().toJson(noticeItem));
                        ((Activity) context).startActivityForResult(intent, 0);
                    }
                });
            }
            else
            {
                // Only indices 0 to 4 have a matching view. A sixth file or any later one goes
                // through the loop without changing anything, so at most five images appear.
                for(int i=0; i<noticeItem.getImageFiles().size(); i++){
                    if (i==0){
                        Transformation transformation = new Transformation() {
                            @Override
                            public Bitmap transform(Bitmap source) {
                                int targetWidth = holder.mImageView.getLayoutParams().width;

                                if (source.getWidth() == 0) {
                                    return source;
                                }

                                double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                                int targetHiegth = (int) (targetWidth * aspectRatio);

                                if (targetHiegth != 0 && targetWidth != 0) {
                                    Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHiegth, false);
                                    if (result != source) {
                                        // Same bitmap is returned if sizes are the same
                                        source.recycle();
                                    }
                                    return result;
                                } else {
                                    return source;
                                }
                            }

                            @Override
                            public String key() {
                                return "transformation" + " desiredWidth" + holder.mImageView.getLayoutParams().width;
                            }
                        };
                        // Each image in the row is the stored width minus 67 raw pixels, unlike
                        // the content text, which subtracts 67dp. For example, a width of 1080
                        // gives 1013 pixels per image.
                        holder.mImageView.getLayoutParams().width = (width-67);
                        // Clears the 20dp side padding that the single-image case puts on this
                        // same view, because a reused holder may carry it over.
                        holder.mImageView.setPadding(0, 0, 0, 0);
                        holder.mImageView.getLayoutParams().height=(int) (height*46.9/100.0);
                        Picasso.with(context).load(noticeItem.getImageFiles().get(0).getImageUrl()).transform(transformation).into(holder.mImageView);
                        holder.mImageView.setVisibility(View.VISIBLE);
                        holder.mImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, AnnouncementDetailActivity.class);
                                intent.putExtra("noticeItem", new Gson().toJson(noticeItem));
                                ((Activity) context).startActivityForResult(intent, 0);
                            }
                        });
                    } else if (i==1){
                        Transformation transformation = new Transformation() {
                            @Override
                            public Bitmap transform(Bitmap source) {
                                int targetWidth = holder.mImageView1.getLayoutParams().width;

                                if (source.getWidth() == 0) {
                                    return source;
                                }

                                double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                                int targetHiegth = (int) (targetWidth * aspectRatio);

                                if (targetHiegth != 0 && targetWidth != 0) {
                                    Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHiegth, false);
                                    if (result != source) {
                                        // Same bitmap is returned if sizes are the same
                                        source.recycle();
                                    }
                                    return result;
                                } else {
                                    return source;
                                }
                            }

                            @Override
                            public String key() {
                                return "transformation" + " desiredWidth" + holder.mImageView1.getLayoutParams().width;
                            }
                        };
                        // The second image follows the same scale, size and click steps as the
                        // first, using mImageView1 and file 1. The cases for files 2 to 4 repeat
                        // this with their own views.
                        holder.mImageView1.getLayoutParams().width = (width-67);
                        holder.mImageView1.getLayoutParams().height=(int) (height*46.9/100.0);
                        Picasso.with(context).load(noticeItem.getImageFiles().get(1).getImageUrl()).transform(transformation).into(holder.mImageView1);
                        holder.mImageView1.setVisibility(View.VISIBLE);
                        holder.mImageView1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, AnnouncementDetailActivity.class);
                                intent.putExtra("noticeItem", new Gson().toJson(noticeItem));
                                ((Activity) context).startActivityForResult(intent, 0);
                            }
                        });
                    } else if (i==2){

                        Transformation transformation = new Transformation() {
                            @Override
                            public Bitmap transform(Bitmap source) {
                                int targetWidth = holder.mImageView2.getLayoutParams().width;

                                if (source.getWidth() == 0) {
                                    return source;
                                }

                                double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                                int targetHiegth = (int) (targetWidth * aspectRatio);

                                if (targetHiegth != 0 && targetWidth != 0) {
                                    Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHiegth, false);
                                    if (result != source) {
                                        // Same bitmap is returned if sizes are the same
                                        source.recycle();
                                    }
                                    return result;
                                } else {
                                    return source;
                                }
                            }

                            @Override
                            public String key() {
                                return "transformation" + " desiredWidth" + holder.mImageView2.getLayoutParams().width;
                            }
                        };
                        holder.mImageView2.getLayoutParams().width = (width-67);
                        holder.mImageView2.getLayoutParams().height=(int) (height*46.9/100.0);
                        Picasso.with(context).load(noticeItem.getImageFiles().get(2).getImageUrl()).transform(transformation).into(holder.mImageView2);
                        holder.mImageView2.setVisibility(View.VISIBLE);
                        holder.mImageView2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, AnnouncementDetailActivity.class);
                                intent.putExtra("noticeItem", new Gson().toJson(noticeItem));
                                ((Activity) context).startActivityForResult(intent, 0);
                            }
                        });
                    } else if (i==3){

                        Transformation transformation = new Transformation() {
                            @Override
                            public Bitmap transform(Bitmap source) {
                                int targetWidth = holder.mImageView3.getLayoutParams().width;

                                if (source.getWidth() == 0) {
                                    return source;
                                }

                                double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                                int targetHiegth = (int) (targetWidth * aspectRatio);

                                if (targetHiegth != 0 && targetWidth != 0) {
                                    Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHiegth, false);
                                    if (result != source) {
                                        // Same bitmap is returned if sizes are the same
                                        source.recycle();
                                    }
                                    return result;
                                } else {
                                    return source;
                                }
                            }

                            @Override
                            public String key() {
                                return "transformation" + " desiredWidth" + holder.mImageView3.getLayoutParams().width;
                            }
                        };
                        holder.mImageView3.getLayoutParams().width = (width-67);
                        holder.mImageView3.getLayoutParams().height=(int) (height*46.9/100.0);
                        Picasso.with(context).load(noticeItem.getImageFiles().get(3).getImageUrl()).transform(transformation).into(holder.mImageView3);
                        holder.mImageView3.setVisibility(View.VISIBLE);
                        holder.mImageView3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, AnnouncementDetailActivity.class);
                                intent.putExtra("noticeItem", new Gson().toJson(noticeItem));
                                ((Activity) context).startActivityForResult(intent, 0);
                            }
                        });
                    } else if (i==4){

                        Transformation transformation = new Transformation() {
                            @Override
                            public Bitmap transform(Bitmap source) {
                                int targetWidth = holder.mImageView4.getLayoutParams().width;

                                if (source.getWidth() == 0) {
                                    return source;
                                }

                                double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                                int targetHiegth = (int) (targetWidth * aspectRatio);

                                if (targetHiegth != 0 && targetWidth != 0) {
                                    Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHiegth, false);
                                    if (result != source) {
                                        // Same bitmap is returned if sizes are the same
                                        source.recycle();
                                    }
                                    return result;
                                } else {
                                    return source;
                                }
                            }

                            @Override
                            public String key() {
                                return "transformation" + " desiredWidth" + holder.mImageView4.getLayoutParams().width;
                            }
                        };
                        holder.mImageView4.getLayoutParams().width = (width-67);
                        holder.mImageView4.getLayoutParams().height=(int) (height*46.9/100.0);
                        Picasso.with(context).load(noticeItem.getImageFiles().get(4).getImageUrl()).transform(transformation).into(holder.mImageView4);
                        holder.mImageView4.setVisibility(View.VISIBLE);
                        holder.mImageView4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, AnnouncementDetailActivity.class);
                                intent.putExtra("noticeItem", new Gson().toJson(noticeItem));
                                ((Activity) context).startActivityForResult(intent, 0);
                            }
                        });
                    }
                }
             }
            } else {
                // The link card spans the width minus 30dp, is 180dp tall, and has 15dp of padding
                // above and below. All dp values are converted to pixels by
                // CommonFunction.pxFromDp.
                holder.mBtnImageView.setPadding(0, new CommonFunction().pxFromDp(context, 15), 0, new CommonFunction().pxFromDp(context, 15));
                holder.mBtnImageView.getLayoutParams().width = (width - new CommonFunction().pxFromDp(context, 30));
                holder.mBtnImageView.getLayoutParams().height = new CommonFunction().pxFromDp(context, 180);
                holder.mBtnImageView.setVisibility(View.VISIBLE);

                new CommonFunction().addClickEffect(holder.mBtnImageView);
                // The whole card is clickable and hands the first file's link to
                // CommonFunction.openUrl.
                holder.mBtnImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the first file's getUrl, not its getImageUrl.
                        new CommonFunction().openUrl(context, noticeItem.getImageFiles().get(0).getUrl());
                    }
                });

                // This transform scales the card's thumbnail by the same aspect rule as the images
                // above, using mUrlPic's width.
                Transformation transformation = new Transformation() {
                    @Override
                    public Bitmap transform(Bitmap source) {
                        int targetWidth = holder.mUrlPic.getLayoutParams().width;

                        if (source.getWidth() == 0) {
                            return source;
                        }

                        double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                        int targetHiegth = (int) (targetWidth * aspectRatio);

                        if (targetHiegth != 0 && targetWidth != 0) {
                            Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHiegth, false);
                            if (result != source) {
                                // Same bitmap is returned if sizes are the same
                                source.recycle();
                            }
                            return result;
                        } else {
                            return source;
                        }
                    }

                    @Override
                    public String key() {
                        return "transformation" + " desiredWidth" + holder.mUrlPic.getLayoutParams().width;
                    }
                };

                // A thumbnail is shown only if the image URL is non-null, non-empty and not the
                // literal text "null" in any letter case. Otherwise the card shows text only.
                if (noticeItem.getImageFiles().get(0).getImageUrl() != null && !noticeItem.getImageFiles().get(0).getImageUrl().isEmpty() && !noticeItem.getImageFiles().get(0).getImageUrl().equalsIgnoreCase("null")) {
                    // The thumbnail takes 40% of the width left after 50dp. For example, if
                    // pxFromDp gives 150 for 50dp and the width is 1080, then 930 times 0.4 gives
                    // 372 pixels.
                    holder.mUrlPic.getLayoutParams().width = (int) ((width - new CommonFunction().pxFromDp(context, 50)) * 0.4);

                    Picasso.with(context).load(noticeItem.getImageFiles().get(0).getImageUrl()).transform(transformation).into(holder.mUrlPic);

                    holder.mUrlPic.setVisibility(View.VISIBLE);
                }else{
                    holder.mUrlPic.setVisibility(View.GONE);
                }

                // The card's title and description text come from the same first file that decided
                // the layout.
                holder.mUrlText.setText(noticeItem.getImageFiles().get(0).getTitle());
                holder.mUrlText.setTextSize(17);
                holder.mUrlText.setTextColor(Color.parseColor("#000000"));
                holder.mUrlTextDesc.setText(noticeItem.getImageFiles().get(0).getDescription());
            }
            // Any row that has files hides the spacer, whether it shows images or the link card.
            holder.mContentSpace.setVisibility(View.GONE);
        } else {
            // Rows without files show the spacer that stands in for the missing media.
            holder.mImageView.setVisibility(View.GONE);
            holder.mContentSpace.setVisibility(View.VISIBLE);
        }

        // Every row gets the same unread background colour resource, whatever the item holds.
        int colorResId = R.color.list_item_unread_color;
        holder.itemView.setBackgroundColor(
                ContextCompat.getColor(holder.itemView.getContext(), colorResId));
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        public final View mContainerView;
        public final LinearLayout mTitleZone;
        public final TextView mTitleHeader;
        public final TextView mTitleView;
        public final TextView mContentView;
        public final View mContentSpace;
        public final ImageView mImageView;
        public final ImageView mImageView1;
        public final ImageView mImageView2;
        public final ImageView mImageView3;
        public final ImageView mImageView4;
        public final HorizontalScrollView mScrollView;
        public final ImageView picImageView;
        public final LinearLayout mLinearLayout;
        public final LinearLayout mBtnImageView;
        public final ImageView mUrlPic;
        public final TextView mUrlText;
        public final TextView mUrlTextDesc;

        public AnnouncementModel mItem;
        Display display;

        /**
         * An inner class, so the constructor can read the adapter's width and pxFromDp fields. All
         * view lookups happen once here, and later binds reuse these references.
         */
        public ViewHolder(View view) {
            super(view);
            mContainerView = view.findViewById(R.id.container);
            mTitleZone = (LinearLayout) view.findViewById(R.id.titlezone);
            mTitleHeader = (TextView) view.findViewById(R.id.txt_title);
            mTitleView = (TextView) view.findViewById(R.id.txt_date);
            mContentView = (TextView) view.findViewById(R.id.txt_content);
            mContentSpace = view.findViewById(R.id.view_content);
            mImageView = (ImageView) view.findViewById(R.id.img_content);
            mImageView1 = (ImageView) view.findViewById(R.id.img_content1);
            mImageView2 = (ImageView) view.findViewById(R.id.img_content2);
            mImageView3 = (ImageView) view.findViewById(R.id.img_content3);
            mImageView4 = (ImageView) view.findViewById(R.id.img_content4);
            mScrollView = (HorizontalScrollView) view.findViewById(R.id.scrollView_img_content);
            picImageView = (ImageView)view.findViewById(R.id.img_pay_icon);
            mLinearLayout = (LinearLayout) view.findViewById(R.id.layout3);
            mBtnImageView = (LinearLayout) view.findViewById(R.id.btn_imageView);
            mUrlPic = (ImageView) view.findViewById(R.id.img_url_pic);
            mUrlText = (TextView) view.findViewById(R.id.txt_url_pic);
            mUrlTextDesc = (TextView) view.findViewById(R.id.txt_url_pic_desc);
            // The text width is the stored width minus 67dp in pixels. For example, 1080 with
            // pxFromDp 3.0 gives 1080 - 201 = 879. If setSide has not run yet, both values are 0
            // and the width becomes 0.
            mContentView.setWidth(width - (int)(pxFromDp * 67));
        }

        @Override
        public String toString() {
            // Adds the current content text to the default holder description, which helps when
            // holders are logged.
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    @Override
    public List<?> getData() {
        return mValues;
    }

    /**
     * Callback shape that receives the clicked view and its adapter position.
     */
    public interface OnItemClickListener{
        void onItemClick(View view, int position);
    }

}
