package com.cynetor.iu.view;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.cynetor.iu.R;
import com.cynetor.iu.activity.Universe;
import com.openglesbook.common.ESShader;
import com.openglesbook.common.ESShapes;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders a sphere textured with the current sky image, viewed from its centre. GL calls run on
 * the GLSurfaceView thread, while setTexture and the depth methods can be called from elsewhere
 * and hand the upload back through queueEvent.
 */
public class UniverseRenderer implements GLSurfaceView.Renderer {
	
	// Constants
	private final String TAG = UniverseRenderer.class.getSimpleName();
	public static final float MIN_FOV = 0.5f;
	public static final float MAX_FOV = 3.0f;
    
    // Constants for the depth textures
    private final int DEPTH = 0;
    private final int NO_DEPTH = 1;
	/**
	 * Only the HI button sets DEPTH; every other wavelength sets NO_DEPTH.
	 */
	private int mWavelengthType = DEPTH;
	private int mCurrentDepthWavelengthPosition = 0;
	/**
	 * HI_RES and LO_RES are used as indexes into the current depth wavelength array, so their
	 * order must match that resource.
	 */
	private final int HI_RES = 0;
	private final int LO_RES = 1;
	private int mCurrentWavelengthDetail = HI_RES;
	
    // Application/render states
	private float mNearFOV = 2.0f;
	private boolean mCalculateMovement = true;
    
    // Declare the program IDs
    private int mProgramObject;

	private int mSamplerLoc; 

	private int mPositionLoc;
	private int mNormalLoc;
	private int mTexCoordLoc;
	
    private int mMVMatrixLoc;
    private int mPMatrixLoc;
    
    // Context for the application
    private Universe mContext;
    
    // References to the OpenGLView and Geometry
    private UniverseOpenGLView mGLView;
	private ESShapes mSphere;
	
	// Array of textures 
	private int[] textures = new int[1];
	private int mTextureId;

	// Depth Array
    private TypedArray mDepthTextureArray;
    private TypedArray mCurrentDepthWavelength;
    private int mNumDepthWavelengths;	

	private float mRatio;
	private InputStream is = null;
	private Bitmap bitmap;
	
	// Matrices
	private float[] mMVMatrix = new float[16];
	private float[] mPMatrix = new float[16];
	
	// Constructor
	public UniverseRenderer(Universe context, UniverseOpenGLView glView){
				
		// Initialize Geometry
		mSphere = new ESShapes();
        
        // Store reference to app context/survey
        mContext = context;
        mGLView = glView;
        
	}
	
	@Override
	public void onDrawFrame(GL10 glUnused) {
		if ( mContext.draw() ) {
		    
		    // Do OpenGL rendering routine
			
		    GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
		    
		    // Enable depth testing
		    GLES20.glEnable ( GLES20.GL_DEPTH_TEST );
			
		    
		    // Enable back face culling
            GLES20.glCullFace ( GLES20.GL_BACK );
            GLES20.glEnable ( GLES20.GL_CULL_FACE );
		    
            // Use the program object
            GLES20.glUseProgram ( mProgramObject );

            // Load the Position, Normal, and Texture Coordinate data
            GLES20.glVertexAttribPointer ( mPositionLoc, 3, GLES20.GL_FLOAT, 
                    false, 0, mSphere.getVertices() );
            GLES20.glVertexAttribPointer(mNormalLoc, 3, GLES20.GL_FLOAT, 
                    false, 0, mSphere.getNormals() );
            GLES20.glVertexAttribPointer(mTexCoordLoc, 2, GLES20.GL_FLOAT,
            		false, 0, mSphere.getTexCoords() );
            
            // Enable the Vertex, Normal, and Texture Coordinates
            GLES20.glEnableVertexAttribArray( mPositionLoc );
            GLES20.glEnableVertexAttribArray ( mNormalLoc );
            GLES20.glEnableVertexAttribArray ( mTexCoordLoc );
                        
            // Bind the texture
            GLES20.glActiveTexture ( GLES20.GL_TEXTURE0 );
            GLES20.glBindTexture ( GLES20.GL_TEXTURE_2D, mTextureId );
            
            // Set the texture sampler to texture unit 0
            GLES20.glUniform1i ( mSamplerLoc, 0 );
            
            // If calculating movement, then calculate the look at matrix based upon the current movement
            if (mCalculateMovement) {
                // The eye stays at the origin and looks towards lmn0 with lmn0up as up. When
                // movement is off, the last matrix is kept and the view freezes.
                Matrix.setLookAtM ( mMVMatrix, 0, 0.0f, 0.0f, 0.0f, mContext.lmn0()[0], mContext.lmn0()[1], mContext.lmn0()[2], mContext.lmn0up()[0], mContext.lmn0up()[1], mContext.lmn0up()[2]);
            }
           
            // Load the model-view and projection matrices
            GLES20.glUniformMatrix4fv ( mPMatrixLoc, 1, false, mPMatrix, 0);
            GLES20.glUniformMatrix4fv ( mMVMatrixLoc, 1, false, mMVMatrix, 0);
                                   
            // Draw the sphere
            GLES20.glDrawElements ( GLES20.GL_TRIANGLES, mSphere.getNumIndices(), GLES20.GL_UNSIGNED_SHORT, mSphere.getIndices() );
             
		}
	}

	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		// Adjust the view based on view window changes, such as screen rotation
	    GLES20.glViewport ( 0, 0, width, height );

        // The cast keeps the ratio fractional. For example, 1080x1920 gives 0.5625, where integer
        // division would give 0. The frustum is then ±0.5625 wide and ±1 high at the near plane.
        mRatio = (float) width / height;
        // The near plane is mNearFOV and the far plane is 20. A larger near value narrows the
        // field of view.
        Matrix.frustumM ( mPMatrix, 0, -mRatio, mRatio, -1, 1, mNearFOV, 20 );
	}

	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {

		Log.i(TAG,"onSurfaceCreated");

		// Reset Matrices
		Matrix.setIdentityM(mMVMatrix, 0);
		// The projection stays identity until onSurfaceChanged supplies the aspect ratio.
		Matrix.setIdentityM(mPMatrix, 0);
		
        // Initialize the shaders and sphere geometry
		initProgram();
	    initGeometry();
	    
	    // Infrared is the starting image. This also sets mWavelengthType to NO_DEPTH, so depth
	    // handling is off until HI is chosen.
	    setTexture(R.id.btn_infrared);
	    
        // Set the background clear color to black
        GLES20.glClearColor ( 0.0f, 0.0f, 0.0f, 0.0f);

	}

	/**
	 * The id must be one of the five wavelength buttons. Any other id leaves the stream null, and
	 * createBitmap then fails when it tries to close it.
	 */
	public void setTexture(int id) {
		is = null;
		switch (id) {
	        case R.id.btn_hi: // HI            	
	        	Log.i("Universe","Switch To HI with Depth");
                mWavelengthType = DEPTH;
	    		is = mContext.getResources().openRawResource(R.drawable.gasssky40);
	            break;
	        case R.id.btn_infrared: // Infrared
	        	Log.i("Universe","Switch To Infrared.");
                mWavelengthType = NO_DEPTH;
	    		is = mContext.getResources().openRawResource(R.drawable.sky_infrared);
	            break;
	        case R.id.btn_xrays:
	        	Log.i("Universe","Switch To XRays.");
                mWavelengthType = NO_DEPTH;
	    		is = mContext.getResources().openRawResource(R.drawable.sky_xrays);
	            break;
	        case R.id.btn_gamma:
	        	Log.i("Universe","Switch To GammaRays.");
                mWavelengthType = NO_DEPTH;
	    		is = mContext.getResources().openRawResource(R.drawable.sky_gamma);
	            break;
	        case R.id.btn_halpha:
	        	Log.i("Universe","Switch To H-Alpha.");
                mWavelengthType = NO_DEPTH;
	    		is = mContext.getResources().openRawResource(R.drawable.sky_halpha);
	            break;
		}
		
		// Decoding happens on the caller's thread. Only the upload is queued, because GL calls
		// need the GL thread.
		createBitmap(is);
        
        // initTexture recycles the bitmap after uploading it. A recycled bitmap therefore means
        // nothing new was decoded, and nothing is queued.
        // Each upload takes the bitmap decoded here, so a later decode can't replace it in the queue.
        final Bitmap decoded = bitmap;
        if (!decoded.isRecycled()) {
            mGLView.queueEvent(new Runnable(){
                public void run() {
                    initTexture(decoded);
                }});
        }
	}
	
	/**
	 * The projection is rebuilt with the last ratio from onSurfaceChanged. The value is not
	 * clamped here to MIN_FOV/MAX_FOV.
	 */
	public void updateFOV(float fov) {
		
		mNearFOV = fov;
		
		Log.i("Renderer", "mNearFOV: " + mNearFOV);

		Matrix.frustumM ( mPMatrix, 0, -mRatio, mRatio, -1, 1, mNearFOV, 20 );    

	}
	
	public float getNearFOV() {
		return mNearFOV;
	}
	
	public void setTextureArrays( TypedArray depthTextures) {
		
		mDepthTextureArray = depthTextures;
		
	}
	
	public void startCalculatingMovement() {
		
		// Set calculating movement to true
		mCalculateMovement = true;
		
	}

	public void stopCalculatingMovement() {
		
		// Set calculating movement to false
		mCalculateMovement = false;
		
	}
	
	public void useLoResTextures() {
		mCurrentWavelengthDetail = LO_RES;
	}
	
	public void useHiResTextures() {
		mCurrentWavelengthDetail = HI_RES;
		// Returning to hi-res reloads the current depth slice so the detail level takes effect at
		// once.
		if (mWavelengthType == DEPTH) this.updateDepthTexturePosition();
	}
	
	/**
	 * Maps a horizontal position to a depth slice index. For width 1000 and 5 slices, the slice
	 * width is 1000/4 = 250, since integer division happens before the float conversion, and x=380
	 * gives round(1.52) = 2. At least two entries are needed, or the division throws.
	 * setTextureArrays must have been called first.
	 */
	public void updateCurrentDepthTexturePosition(float x) {
		int newDepthTexturePosition = -1;
		
		if ( mWavelengthType == DEPTH ) {
			Resources r = mContext.getResources();
			// This is a two-level lookup. The first entry of the depth array names a wavelength
			// array, and that array's first (hi-res) entry is the list whose length is the slice
			// count.
			mCurrentDepthWavelength = r.obtainTypedArray( mDepthTextureArray.getResourceId(0, 0));
			mNumDepthWavelengths = r.obtainTypedArray( mCurrentDepthWavelength.getResourceId(HI_RES, 0)).length();
			
			float sliceAmount = mGLView.getWidth() / (mNumDepthWavelengths-1);
			newDepthTexturePosition = Math.round(x / sliceAmount);
						
			Log.i(TAG, "For XRays, " + "mNumDepthWavelengths: " + mNumDepthWavelengths + " currentPosition: " + newDepthTexturePosition + " last position: " + mCurrentDepthWavelengthPosition);
			
		}
		
		// An index of -1 marks the non-depth case and fails the range check. The texture is
		// reloaded only when the index actually changes.
		if (newDepthTexturePosition >= 0 && newDepthTexturePosition < mNumDepthWavelengths)
			if (mCurrentDepthWavelengthPosition != newDepthTexturePosition) {
				mCurrentDepthWavelengthPosition = newDepthTexturePosition;
				updateDepthTexturePosition();
			}
	}
	
	public void updateDepthTexturePosition() {
	    Resources r = mContext.getResources();
		is = null;

		if ( mWavelengthType == DEPTH ) {
			TypedArray wavelengthTypedArrays = null;
			try {
				// This throws if mCurrentDepthWavelength has not been set yet, which happens when
				// no position update has run. In that case nothing is loaded.
				wavelengthTypedArrays = r.obtainTypedArray( mCurrentDepthWavelength.getResourceId(mCurrentWavelengthDetail, 0));
			} catch (NullPointerException e) {
				Log.i(TAG, "updatedDepthTexturePosition() Texture Lookup Failed! Returning now.");
				return;
			}
			// An index past the end of the list yields resource id 0.
			int wavelengthResource = wavelengthTypedArrays.getResourceId(mCurrentDepthWavelengthPosition, 0);
            is = r.openRawResource(wavelengthResource);
            
            try {
				Log.i(TAG, "\tupdateDepthTexturePosition: " + is.available());
			} catch (IOException e) {
				e.printStackTrace();
			}
			
            createBitmap(is);
			
            // The typed array is released as soon as the resource id has been read.
            wavelengthTypedArrays.recycle();
            
		}
        
        // In the non-depth case no bitmap is decoded here, so the recycled check skips the upload.
        // Each upload takes the bitmap decoded here, so a later decode can't replace it in the queue.
        final Bitmap decoded = bitmap;
        if (!decoded.isRecycled()) {
            mGLView.queueEvent(new Runnable(){
                public void run() {
                    initTexture(decoded);
                }});
        }
	}

    /**
     * The stream is closed even when decoding throws, and failures to close are ignored. The
     * result replaces the shared bitmap field.
     */
    private void createBitmap(InputStream is) {
        try {
			bitmap = BitmapFactory.decodeStream(is);
			Log.i(TAG, "Bitmap: " + bitmap);
        } finally {
            try {
            	is.close();
            } catch(IOException e) {
                // Ignore.
            }
        }
        
	}
    
    /**
     * Must run on the GL thread. The previous texture is deleted first so only one texture name is
     * ever held; textures[0] stays 0 until the first glGenTextures.
     */
    private void initTexture(Bitmap bitmap) {
        
        if ( textures[0] > 0 ) { 
        	GLES20.glDeleteTextures(1, textures, 0 );
        }
        
        GLES20.glGenTextures ( 1, textures, 0 );
        
        mTextureId = textures[0];
        
        // Bind the texture to TEXTURE_2D
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mTextureId );
                
        // Set filtering
        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );

        // Set wrap mode to repeat
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT );

        // Upload the bitmap to the texture, then free it
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // Frees the pixel memory once the texture owns a copy. The recycled checks in setTexture
        // and updateDepthTexturePosition rely on this.
        bitmap.recycle();

	}

	private void initGeometry() {
		mSphere.genSphere( 50, 20.0f );		
	}

	private void initProgram() {
        // The attribute and uniform names are looked up by string in the code below. Renaming one
        // here requires the same change there, or the lookup returns -1.
        String vShaderStr =  
            "attribute vec4 a_position;   \n" +                             
            "attribute vec3 a_normal;     \n" +                      
            "attribute vec2 a_texCoord;   \n"                      	+          
            "uniform mat4 a_mvMatrix;\t  \n"						+		
            "uniform mat4 a_pMatrix;\t  \n"							+
            "varying vec3 v_normal;       \n" +                            
            "varying vec2 v_texCoord;\t  \n"						+
            "void main()                  \n" +                            
            "{                            \n" +   
            "   gl_Position = a_pMatrix * a_mvMatrix * a_position; \n"+                 
            "   v_normal = a_normal;      \n" +                   
            "   v_texCoord = a_texCoord;  \n"					+                        
            "}                            \n";                            

        String fShaderStr =  
        	"precision mediump float;                            \t\n" +    
            "varying vec3 v_normal;                              \t\n" +  
            "varying vec2 v_texCoord;\t  \t\t\t\t\t\t\t\n"			+    
            "uniform sampler2D s_texture;                      \t \t\n" +
            "void main()                                         \t\n" +
            "{                                                   \t\n" +
            "  gl_FragColor = texture2D( s_texture, v_texCoord );\n" +
            "}                                                   \t\n";
       
            // Load the shaders and get a linked program object
            mProgramObject = ESShader.loadProgram ( vShaderStr, fShaderStr );
           
            // Get the attribute locations
            mPositionLoc = GLES20.glGetAttribLocation( mProgramObject, "a_position" );
            mNormalLoc = GLES20.glGetAttribLocation( mProgramObject, "a_normal" );
            mTexCoordLoc = GLES20.glGetAttribLocation( mProgramObject, "a_texCoord" );
            
            // Get the uniform locations
            mMVMatrixLoc = GLES20.glGetUniformLocation( mProgramObject, "a_mvMatrix"); 
            mPMatrixLoc = GLES20.glGetUniformLocation( mProgramObject, "a_pMatrix");
            
            // Get the sampler location
            mSamplerLoc = GLES20.glGetUniformLocation ( mProgramObject, "s_texture" );
		
	}

}
