/*
 * Displays one notice on its own screen: the title, content and date arrive as string extras under
 * the ARG_ keys and are copied into three TextViews, and the action bar's up arrow acts as the
 * back button.
 */
package com.taltario.camp.qpay.view.notice;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltario.camp.qpay.R;

public class NoticeContentActivity extends AppCompatActivity {

    public static final String ARG_TITLE = "title";
    public static final String ARG_CONTENT = "content";
    public static final String ARG_DATE = "date";
    public static final String ARG_APPPARAMETER = "appParameter";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_content);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = (TextView) findViewById(R.id.title);
        TextView tvContent = (TextView) findViewById(R.id.content);
        TextView tvDate = (TextView) findViewById(R.id.date);

        Intent intent = getIntent();
        // A missing extra yields null, which leaves the TextView empty.
        tvTitle.setText(intent.getStringExtra(NoticeContentActivity.ARG_TITLE));
        tvContent.setText(intent.getStringExtra(NoticeContentActivity.ARG_CONTENT));
        tvDate.setText(intent.getStringExtra(NoticeContentActivity.ARG_DATE));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The up arrow reports android.R.id.home; it goes back and returns true to mark the
            // item handled, while other items fall through to the default handling.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
