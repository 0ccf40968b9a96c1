/*
 * Shows a full-screen credits page whose title and body use the bold and light typefaces from
 * AppModel. A click on btn_close finishes the activity, and a click on the link button builds a
 * web address from a string resource and hands it to the system as a view intent, so another app
 * opens it. Other clicked ids are ignored.
 */
package com.cynetor.iu.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cynetor.iu.R;
import com.cynetor.iu.model.AppModel;

public class XperiaStudio extends Activity {

	private TextView mTitle;
	private TextView mBody;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
       	// The window changes come first because requestWindowFeature must precede setContentView.
       	requestWindowFeature(Window.FEATURE_NO_TITLE);
       	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
       	setContentView(R.layout.xperia_studio);
       	initFonts();
       	
	}

	private void initFonts(){
		mTitle = (TextView) findViewById(R.id.txt_xperia_title);
		mTitle.setTypeface(AppModel.getInstance().getGothamBold());
		mBody = (TextView) findViewById(R.id.txt_xperia_copy);
		mBody.setTypeface(AppModel.getInstance().getGothamLight());
	}
	
    public void onClick(View v) {
    	switch ( v.getId() ) {
    	case R.id.btn_close:
    		this.finish();
    		break;
    	case R.id.btn_xperia_link:
    		Uri xperiaStudioLink = Uri.parse("http://" + getResources().getString(R.string.page_link_xperia));
    		Intent xperiaStudioIntent = new Intent(Intent.ACTION_VIEW, xperiaStudioLink);
    		startActivity(xperiaStudioIntent);
    		break;
    	}
    }

}
