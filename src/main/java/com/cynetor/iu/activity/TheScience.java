/*
 * Shows a full-screen page of text: the title bar is removed and fullscreen is set before the
 * layout is inflated, then the title and body text get the bold and light typefaces shared through
 * the AppModel singleton. A click on btn_close finishes the activity.
 */
package com.cynetor.iu.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cynetor.iu.R;
import com.cynetor.iu.model.AppModel;

public class TheScience extends Activity {

	private TextView mTitle;
	private TextView mBody;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
       	// Both window calls come before setContentView, since requestWindowFeature must run before
       	// any content is added.
       	requestWindowFeature(Window.FEATURE_NO_TITLE);
       	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
       	setContentView(R.layout.the_science);
       	initFonts();
       	
	}
	
	private void initFonts(){
		mTitle = (TextView) findViewById(R.id.txt_science_title);
		mTitle.setTypeface(AppModel.getInstance().getGothamBold());
		mBody = (TextView) findViewById(R.id.txt_science_copy);
		mBody.setTypeface(AppModel.getInstance().getGothamLight());
	}
	
    public void onClick(View v) {
    	// Any view id other than btn_close falls through and is ignored.
    	switch ( v.getId() ) {
    	case R.id.btn_close:
    		this.finish();
    		break;
    	}
    }

}
