/*
 * Runs the full-screen sky viewer: after confirming OpenGL ES 2.0, it inflates the layout around a
 * UniverseOpenGLView, wires the wavelength radio group, buttons and touch handling, and leaves
 * vector math to UniverseMath. Touches drive a small NONE/DRAG/ZOOM state machine whose drag and
 * pinch values go to the view's renderer, while a finger going down or up switches it between low-
 * and high-resolution textures. An idle timer posted on the GL view's Handler fades the overlay UI
 * out after the last interaction; a touch fades it back, and clicks and wavelength changes restart
 * the timer, which is held off while the directions or info window is open. Pause and resume are
 * passed on to both UniverseMath and the view.
 */
package com.cynetor.iu.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynetor.iu.Main;
import com.cynetor.iu.R;
import com.cynetor.iu.model.AppModel;
import com.cynetor.iu.utils.UniverseMath;
import com.cynetor.iu.view.UniverseOpenGLView;

public class Universe extends Activity implements OnCheckedChangeListener, OnTouchListener, OnClickListener {
	
	private final String TAG = Universe.class.getSimpleName();
	
	private UniverseMath mUniverseMath;
	
	private UniverseOpenGLView mUniverseOpenGLView;
	
	/**
	 * Idle time before the overlay fades; each startScreenListener call restarts the full count.
	 */
	private final int SCREEN_TIMEOUT_TIME = 3750; // milliseconds
	
	private View mUniverseUI;
	private RelativeLayout mDirectionsView;
	private RelativeLayout mInfoView;
	private RadioGroup mRadioGroup;
	private TextView mBtnHelp;
	private TextView mBtnInfo;
	
	/**
	 * True only while the HI wavelength is checked; it gates horizontal drag forwarding in
	 * onTouch.
	 */
	private boolean mDragUniverse = false;
	
	/**
	 * Id of the checked radio button, starting at infrared; setInfoType picks the info text from
	 * it.
	 */
	private int mCurrentWavelength = R.id.btn_infrared;
	
	private Animation mFadeInUIAnim;
	private Animation mFadeOutUIAnim;
	private Animation mShowWindowAnim;
	
	private boolean mHasTouchedScreen = false;
	
	/**
	 * Posted by startScreenListener and removed by stopScreenListener; when it runs, the overlay
	 * fades out.
	 */
	private Runnable mRunnableScreenListener = new Runnable() {
        public void run() {
            hideUI();
       }
 	};
	
    private void initScreenListener() {
		Log.i(TAG, "initScreenListener() " + mRunnableScreenListener);
		startScreenListener();
	}
    
    private void startScreenListener() {
		// Removing first keeps at most one post pending, so each call restarts the countdown
		// instead of queueing a second one.
		stopScreenListener();
		try {
			// The timer is not armed while directions or info are showing, so an open window keeps
			// the overlay visible; if the view has no Handler yet, the catch logs and nothing is
			// posted.
			if ( mDirectionsView.getVisibility() != View.VISIBLE && mInfoView.getVisibility() != View.VISIBLE ) {
				mUniverseOpenGLView.getHandler().postDelayed(mRunnableScreenListener, SCREEN_TIMEOUT_TIME);
			}
		} catch ( NullPointerException e ) {
			Log.i(TAG, "startScreenListener() Runnable Does Not Exist!");
		}
	}
	
	private void stopScreenListener() {
		try {
			// Same null-Handler guard as startScreenListener; removing a runnable that is not
			// queued has no effect.
			mUniverseOpenGLView.getHandler().removeCallbacks(mRunnableScreenListener);
		} catch ( NullPointerException e ) {
			Log.i(TAG, "stopScreenListener() Runnable Not In Queue!");
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
       	// These flags must precede setContentView, which happens later in initProgram.
       	requestWindowFeature(Window.FEATURE_NO_TITLE);
       	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
 		// initProgram must run first because it sets the layout and binds every view the later
 		// steps use; initDirections runs before initScreenListener so a first-run directions
 		// window keeps the timer from being armed.
 		if ( detectOpenGLES20() ) {
 			initProgram();
 			initDirections();
 			initScreenListener();
 			initInfo();
 			initTouch();
 			hideFingerSwipeIcon();
 			hideInfo();
 		}
 		else {
 			// Without ES 2.0 the activity closes without ever setting a layout.
 			Log.e("Universe Activity", "OpenGL ES 2.0 not supported on device.  Exiting...");
 			finish();
 		}
	}
	
	private boolean detectOpenGLES20() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion holds the major version in the upper 16 bits and the minor version in the
		// lower 16, so 0x20000 is 2.0; a 3.0 device reports 0x30000 and also passes.
		return (info.reqGlEsVersion >= 0x20000);
	}
	
	private void initProgram() {
		mUniverseMath = new UniverseMath(this);
		mUniverseMath.init();
		setContentView(R.layout.universe);
		mUniverseOpenGLView = (UniverseOpenGLView) findViewById(R.id.universe_opengl_view);
		// This activity is the touch listener of the GL view, so every touch on the sky reaches
		// onTouch.
		mUniverseOpenGLView.setOnTouchListener(this);
		mUniverseUI = findViewById(R.id.universe_ui_layout);
		mDirectionsView = (RelativeLayout) findViewById(R.id.directions_layout);
		mInfoView = (RelativeLayout) findViewById(R.id.info_layout);
		mRadioGroup = (RadioGroup) findViewById(R.id.radio_group);
		mRadioGroup.setOnCheckedChangeListener(this);
		mBtnHelp = (TextView) findViewById(R.id.btn_help);
		mBtnHelp.setTypeface(AppModel.getInstance().getGothamBook());
		mBtnInfo = (TextView) findViewById(R.id.btn_info);
		mBtnInfo.setTypeface(AppModel.getInstance().getGothamBook());
		// The three animations are loaded once and reused by every later show and hide call.
		mFadeInUIAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in_ui);
		mFadeOutUIAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out_ui);
		mShowWindowAnim = AnimationUtils.loadAnimation(this, R.anim.show_window);
		Log.i(TAG, "LST: " + mUniverseMath.getLST() + " CurrentLatitude: " + AppModel.getInstance().getCurrentLatitude());
	}
	
	private void initDirections() {
 		TextView directionsTitle = (TextView) findViewById(R.id.directions_title);
		directionsTitle.setTypeface(AppModel.getInstance().getGothamThin());
		TextView directionsBody = (TextView) findViewById(R.id.directions_body);
 		directionsBody.setTypeface(AppModel.getInstance().getGothamLight());
 		TextView directionsCopy = (TextView) findViewById(R.id.directions_bottom_copy);
 		directionsCopy.setTypeface(AppModel.getInstance().getGothamLight());
 		Log.i(TAG, "initDirections() hasViewed: " + AppModel.getInstance().getHasViewed());
 		// Directions open on their own only while the flag is false; it is set in AppModel and
 		// written to SharedPreferences with commit(), which writes synchronously, so the value is
 		// stored before the method returns.
 		if ( AppModel.getInstance().getHasViewed() == false ) {
 			AppModel.getInstance().setHasViewed(true);
 			showDirections();
 			Log.i(TAG, "initDirections() hasViewed: " + AppModel.getInstance().getHasViewed());
 			SharedPreferences prefs = this.getSharedPreferences(Main.PREFS_NAME, Context.MODE_PRIVATE);
 			SharedPreferences.Editor editor = prefs.edit();
 			editor.putBoolean(Main.PREF_HAS_VIEWED, AppModel.getInstance().getHasViewed());
 			editor.commit();
 		} else {
 			hideDirections();
 		}
 	}
	
	private void initInfo() {
 		TextView title = (TextView) findViewById(R.id.info_title);
		title.setTypeface(AppModel.getInstance().getGothamThin());
		TextView body = (TextView) findViewById(R.id.info_body);
		body.setTypeface(AppModel.getInstance().getGothamLight());
 	}

	@Override
	protected void onPause() {
		super.onPause();
		mUniverseMath.onPause();
		mUniverseOpenGLView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mUniverseMath.onResume();
		mUniverseOpenGLView.onResume();
		// Landscape is requested on every resume, and the idle timer is armed again so the overlay
		// still fades after the user returns.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		startScreenListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public boolean draw() {		
		boolean returnValue;
		// Vectors are recomputed only when UniverseMath reports its sensor available; a false
		// return tells the caller no fresh vectors were made.
		if ( mUniverseMath.isSensorAvailable() ) {
			mUniverseMath.calcVectors();
			returnValue = true;
		} else {
			Log.e(TAG, "Sensor not available!");
			returnValue = false;
		}
		return returnValue;
	}
	
	public void onClick(View v) {
		Log.i(TAG, "onClick: " + v);
		// Every click stops the timer first, and only the two close-window cases arm it again, so
		// the overlay cannot fade while help or info is open.
		stopScreenListener();
		switch ( v.getId() ) {
		case R.id.btn_help:
			showDirections();
			break;
		case R.id.btn_info:
			showInfo();
			break;
		case R.id.btn_close:
			this.finish();
			break;
		case R.id.btn_close_info:
			hideInfo();
			startScreenListener();
			break;
		case R.id.btn_close_directions:
			hideDirections();
			startScreenListener();
			break;
		}
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Log.i(TAG, "Checked: " + group.getCheckedRadioButtonId());
		// The id is read from the group rather than from checkedId; the renderer switches texture,
		// and the id is kept for setInfoType.
		mUniverseOpenGLView.getRenderer().setTexture(group.getCheckedRadioButtonId());
		mCurrentWavelength = group.getCheckedRadioButtonId();
		// Windows are closed before the timer is armed, because startScreenListener will not post
		// while either one is visible.
		checkWindows();
		startScreenListener();
		// Only HI turns on horizontal dragging and shows the swipe hint; any other id turns both
		// off.
		switch ( mCurrentWavelength ) {
		case R.id.btn_hi:
			// Here we set up the slide finger swipe thing.
			showFingerSwipeIcon();
			mDragUniverse = true;
			break;
		default:
			hideFingerSwipeIcon();
			mDragUniverse = false;
			break;
		}
	}

	private void checkWindows() {
		checkDirections();
		checkInfo();
	}
	
	private void checkDirections() {
		if ( mDirectionsView.getVisibility() == View.VISIBLE ) {
			hideDirections();
		}
	}
	
	private void checkInfo() {
		if ( mInfoView.getVisibility() == View.VISIBLE ) {
			hideInfo();
		}
	}
	
	private void showDirections() {
		// The guard keeps a repeat tap from replaying the animation, and info is closed first so
		// at most one window is visible.
		if ( mDirectionsView.getVisibility() != View.VISIBLE ) {
			checkInfo();
			mDirectionsView.setVisibility(View.VISIBLE);
			mDirectionsView.startAnimation(mShowWindowAnim);
		}
	}
	
	private void hideDirections() {
		mDirectionsView.setVisibility(View.GONE);
		Log.i(TAG, "hideDirections()" + (mDirectionsView.getVisibility() == View.VISIBLE));
	}
	
	private void showFingerSwipeIcon() {
		findViewById(R.id.btn_slidefinger).setVisibility(View.VISIBLE);
	}

	private void hideFingerSwipeIcon() {
		findViewById(R.id.btn_slidefinger).setVisibility(View.GONE);
	}
	
	private void showInfo() {
		if ( mInfoView.getVisibility() != View.VISIBLE ) {
			// Text is set before the window appears so it matches the current wavelength; an id
			// not listed leaves the previous text in place.
			setInfoType();
			checkDirections();
			mInfoView.setVisibility(View.VISIBLE);
			mInfoView.startAnimation(mShowWindowAnim);
		}
	}
	
	private void hideInfo() {
		mInfoView.setVisibility(View.GONE);
	}
	
	private void setInfoType() {
		TextView title = (TextView) findViewById(R.id.info_title);
		TextView body = (TextView) findViewById(R.id.info_body);
		switch ( mCurrentWavelength ) {
		case R.id.btn_infrared:
			title.setText(R.string.info_ir_title);
			body.setText(R.string.info_ir_body);
			break;
		case R.id.btn_xrays:
			title.setText(R.string.info_xrays_title);
			body.setText(R.string.info_xrays_body);
			break;
		case R.id.btn_gamma:
			title.setText(R.string.info_gamma_title);
			body.setText(R.string.info_gamma_body);
			break;
		case R.id.btn_halpha:
			title.setText(R.string.info_halpha_title);
			body.setText(R.string.info_halpha_body);
			break;
		case R.id.btn_hi:
			title.setText(R.string.info_hi_title);
			body.setText(R.string.info_hi_body);
			break;
		default:
			break;
		}
	}
	
	private void showUI() {
		// Visibility is set before the fade-in starts so the animation can be seen.
		mUniverseUI.setVisibility(View.VISIBLE);
		mUniverseUI.startAnimation(mFadeInUIAnim);
	}
	
	private void hideUI() {
		// The overlay stays visible during the fade and becomes GONE only when it ends; the
		// listener removes itself so the shared animation keeps no stale callback.
		mUniverseUI.startAnimation(mFadeOutUIAnim);
		mFadeOutUIAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) { }
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationEnd(Animation animation) {
				mFadeOutUIAnim.setAnimationListener(null);
				mUniverseUI.setVisibility(View.GONE);
		    } 
		});
	}
	
	private float maxZoom;     // Maximum Zoom Factor
	private float minZoom;     // Minimum Zoom Factor
	private RectF viewRect;    // View Rectangle
	
	private void initTouch() {
		// Set Min / Max Zoom Levels
		maxZoom = 4f;
		minZoom = 0.25f;
		viewRect = new RectF(0, 0, mUniverseOpenGLView.getWidth(), mUniverseOpenGLView.getHeight());
		
	}
	
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * DRAG after the first finger goes down, ZOOM after a second finger lands more than 10 px
	 * away, NONE after any finger lifts.
	 */
	int mode = NONE;
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	private float[] matrixValues = new float[9];
	
	public boolean onTouch(View v, MotionEvent event) {

		// ACTION_MASK strips the pointer index bits, so second-finger down and up events match
		// their cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				Log.i(TAG, "------------------ACTION_DOWN");
				// A touch stops the timer and brings back the overlay; the renderer uses
				// low-resolution textures and stops calculating movement until ACTION_UP restores
				// both.
				stopScreenListener();
				if ( mUniverseUI.getVisibility() != View.VISIBLE ) {
					showUI();
				}
				mUniverseOpenGLView.getRenderer().useLoResTextures();
				mUniverseOpenGLView.getRenderer().stopCalculatingMovement();
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = DRAG;
				break;
			case MotionEvent.ACTION_UP:
				Log.i(TAG, "------------------ACTION_UP");
				startScreenListener();
				mUniverseOpenGLView.getRenderer().useHiResTextures();
				mUniverseOpenGLView.getRenderer().startCalculatingMovement();
				mode = NONE;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				Log.i(TAG, "------------------ACTION_POINTER_UP");
				// Lifting any one finger ends both drag and zoom; the remaining finger does
				// nothing until a fresh ACTION_DOWN.
				mode = NONE;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				Log.i(TAG, "------------------ACTION_POINTER_DOWN");
				oldDist = spacing(event);
				Log.d(TAG, "oldDist=" + oldDist);
				// Fingers 10 px or less apart do not start a zoom: pointers at (0,0) and (6,8) are
				// exactly 10 apart, so the mode stays DRAG.
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
					Log.d(TAG, "mode=ZOOM" );
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if ( mode == DRAG && mDragUniverse ) {
					// Only in HI mode is the raw x position passed to the renderer.
					mUniverseOpenGLView.getRenderer().updateCurrentDepthTexturePosition(event.getX());
				} else if (mode == ZOOM) {
 					float newDist = spacing(event);
 					Log.i(TAG, "New Distance: " + (oldDist - newDist));
 					// oldDist stays fixed during the pinch, so the value sent counts from the
 					// start of the pinch and is positive when the fingers close: 200 then 150
 					// sends 50.
 					mUniverseOpenGLView.sendPinchToRenderer(oldDist - newDist);
				}
				break;
		}
		// Returning true consumes the down event, so the view keeps receiving the rest of the
		// gesture.
		return true;
	}

	/**
	 * Euclidean distance between pointers 0 and 1, so the event must carry at least two pointers;
	 * (0,0) and (30,40) give 50.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	/**
	 * Writes the average of the first two pointers into point; (0,0) and (30,40) give (15,20).
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	public float[] lmn0() //Central vector of the light
	{
		// This is UniverseMath's own array rather than a copy, so callers share it with
		// UniverseMath.
		return mUniverseMath.lmn0;
	}


	public float[] lmn0up() //Vector normal to central vector between this and north celestial pole
	{
		// Returns the array held by UniverseMath, in the same way as lmn0.
		return mUniverseMath.lmn0up;
	}
}
