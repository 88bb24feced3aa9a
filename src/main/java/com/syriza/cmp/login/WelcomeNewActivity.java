/*
 * Posts a callback on the image view that sets RESULT_OK and finishes 888 ms after onCreate, so a
 * caller waiting for a result gets success.
 */
package com.syriza.cmp.login;

import android.app.Activity;
import android.os.Bundle;

import com.syriza.cmp.R;

/**
 * Welcome Activity 
 * Shows the welcome view and finishes with RESULT_OK after a short delay.
 */
public class WelcomeNewActivity extends Activity {
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_welcome_new);
	       
            Runnable gotoNextCallback = new Runnable() {
	        	@Override
	        	public void run() {
	        		gotoNext();
	        	}
	        };	        	
        	// The callback runs on the main thread through the view's message queue.
        	findViewById(R.id.image).postDelayed(gotoNextCallback, 888L);
	    }
      
	    private void gotoNext() {
	        setResult(RESULT_OK);
	        finish();
	    }
	    
}
