/*
 * Shows a second full-screen page of text with the same setup as its sibling pages: no title bar,
 * fullscreen, then its layout. After inflating, it gives the title the bold typeface and the body
 * the light one, both taken from the AppModel singleton. Only btn_close reacts, by finishing the
 * activity.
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

public class TheScientist extends Activity {
	
	private TextView mTitle;
	private TextView mBody;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
       	// These window flags must be set before setContentView, or requestWindowFeature fails.
       	requestWindowFeature(Window.FEATURE_NO_TITLE);
       	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
       	setContentView(R.layout.the_scientist);
       	initFonts();
       	
	}
	
	private void initFonts(){
		mTitle = (TextView) findViewById(R.id.txt_scientist_title);
		mTitle.setTypeface(AppModel.getInstance().getGothamBold());
		mBody = (TextView) findViewById(R.id.txt_scientist_copy);
		mBody.setTypeface(AppModel.getInstance().getGothamLight());
	}
	
    public void onClick(View v) {
    	// Ids other than btn_close do nothing here.
    	switch ( v.getId() ) {
    	case R.id.btn_close:
    		this.finish();
    		break;
    	}
    }

}
