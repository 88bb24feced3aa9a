/*
 * Shows the crash report that ErrorReporter schedules, reading the report text from the "Report"
 * extra. On creation it also records the report through AppTrackerHelper for the user stored in
 * preferences. The upload button posts the report and exits once the server answers, while the
 * other button and Back exit at once with status 100.
 */
package com.syriza.cmp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.AppTrackerHelper;
import com.syriza.cmp.restapi.API_ErrorLog;

import java.net.HttpURLConnection;

public class ErrorReporterActivity extends Activity {

	private String mCurrentUser;
	private String mReport;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.activity_error_reporter);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                getApplicationInfo().icon);

        AppSharedSystemPreference Pref=new AppSharedSystemPreference(this);
    	mCurrentUser=Pref.getCurrentUserFromPreference();

    	Intent aIntent=getIntent();
    	mReport=aIntent.getStringExtra("Report");


		Button butten = (Button) findViewById(R.id.button1);
		butten.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UploadErrorToServer();
			}
		});

		Button butten2 = (Button) findViewById(R.id.button2);
		butten2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.exit(100);
			}
		});

		// The screen cannot be dismissed by touching outside it.
		setFinishOnTouchOutside(false);
		// Runs on each onCreate, so a recreated activity records the report again.
		AppTrackerHelper.recordUncaughtError(this, mCurrentUser, mReport);
	}


	@Override
	public void onBackPressed() {
		System.exit(100);
	}

	private void UploadErrorToServer()
	{
		String aCaption = "Crash Report from " + this.getApplicationInfo().loadLabel(this.getPackageManager());
		// Uses the four-argument constructor, unlike the debug path in ErrorReporter.
		API_ErrorLog aAPI_ErrorLog=new API_ErrorLog(this, mCurrentUser, aCaption,mReport);
		aAPI_ErrorLog.setCallBack(new API_ErrorLog.API_ErrorLogCallBack() {

			@Override
			public void handleResponse(Context pContext, int pHttpCode) {
				if(pHttpCode== HttpURLConnection.HTTP_OK){
					 Toast.makeText(pContext, R.string.report_success, Toast.LENGTH_SHORT).show();
				 }else{
					 Toast.makeText(pContext, R.string.report_failed, Toast.LENGTH_SHORT).show();
				 }
				// The process exits whatever the HTTP code, right after the toast is queued.
				System.exit(100);
			}
		});
		aAPI_ErrorLog.post();
	}

}
