package com.taltario.camp.qpay.view.qpay_announcement_page;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.AnnouncementModel;
import com.taltario.camp.qpay.data.ImageFilesModel;

/**
 * One announcement in full, from the noticeItem JSON (AnnouncementModel) the list rows send when
 * a picture is tapped: the author with photo, the date, the text and every picture at full width.
 * Nothing is returned.
 */
public class AnnouncementDetailActivity extends AppCompatActivity {
    private Context context;
    private AnnouncementModel noticeItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement_detail);
        context = this;
        new CommonFunction().setActionBarAndStatusBarAndArrow(this, this, R.string.title_announcement, getResources());

        noticeItem = new Gson().fromJson(getIntent().getStringExtra("noticeItem"), AnnouncementModel.class);
        setUI();
    }

    public void setUI() {
        ((TextView) findViewById(R.id.txt_announcement_detail_title)).setText(noticeItem.getCreateUserName());
        ((TextView) findViewById(R.id.txt_announcement_detail_date)).setText(noticeItem.getReplyDateTime());
        ((TextView) findViewById(R.id.txt_announcement_detail_content)).setText(noticeItem.getContent());

        if (noticeItem.getCreateUserPhoto() != null && !noticeItem.getCreateUserPhoto().isEmpty()) {
            Picasso.with(context).load(noticeItem.getCreateUserPhoto()).error(R.mipmap.img_listhead).into((ImageView) findViewById(R.id.img_announcement_detail_user));
        }

        // Every picture in the order sent, as wide as the screen; link cards have no picture.
        LinearLayout linearLayout = findViewById(R.id.linearlayout_announcement_detail_pictures);
        linearLayout.removeAllViews();
        for (ImageFilesModel imageFile : noticeItem.getImageFiles()) {
            if (imageFile.getImageUrl() == null || imageFile.getImageUrl().isEmpty() || imageFile.getImageUrl().equalsIgnoreCase("null")) {
                continue;
            }
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, new CommonFunction().pxFromDp(context, 8), 0, 0);
            imageView.setLayoutParams(params);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            linearLayout.addView(imageView);
            Picasso.with(context).load(imageFile.getImageUrl()).into(imageView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
