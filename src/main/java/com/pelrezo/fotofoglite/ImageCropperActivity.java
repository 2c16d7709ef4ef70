/*
 * Shows the image named by the launching intent's data URI in an ImageCropperView and returns the
 * chosen crop when OK is pressed. onResume starts a BackgroundLoaderTask whenever no bitmap is
 * held. The task shows a progress dialog and loads the image through Utils.getScaledBitmap at a
 * size taken from the display. On completion it hands the bitmap to the view. onPause dismisses
 * the dialog and cancels the task, and onDestroy recycles the bitmap and clears the view. The OK
 * button returns RESULT_OK with the same data URI, the crop edges and the display rotation, or
 * RESULT_CANCELED when nothing was loaded.
 */
package com.pelrezo.fotofoglite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class ImageCropperActivity extends Activity {

	/**
	 * Result extra keys: the four crop edges are stored as floats from a RectF, and the rotation
	 * comes from AccelerometerHandler.getDisplayRotation.
	 */
	public static final String EXTRA_BOTTOM = "BOTTOM";
	public static final String EXTRA_RIGHT = "RIGHT";
	public static final String EXTRA_TOP = "TOP";
	public static final String EXTRA_LEFT = "LEFT";
	public static final String EXTRA_ROTATION = "ROTATION";
	
	
	private ImageCropperView imgView;
	/**
	 * Set by the loader's background work. While it is null, onResume starts another load and OK
	 * returns RESULT_CANCELED.
	 */
	private Bitmap bm;
	private Button btnOk;
	private DisplayMetrics metrics;
	private BackgroundLoaderTask loader;
	
	@Override
	protected void onDestroy() {
		if ( bm != null )
			bm.recycle();
		bm = null;
		imgView.setBitmap(null);
		imgView = null;
		btnOk = null;
		super.onDestroy();
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        setContentView(R.layout.crop);
        metrics = getResources().getDisplayMetrics();
        imgView = (ImageCropperView)findViewById(R.id.viewCropper);
        btnOk = (Button) findViewById(R.id.btnCropOK);
        btnOk.setOnClickListener(okListner);
    }
    
    private View.OnClickListener okListner = new View.OnClickListener(){
    	public void onClick(View v){
    		Intent intent = new Intent();
    		// No bitmap, because there is no data URI, the load failed or it is still running, so
    		// nothing is cropped and the caller gets RESULT_CANCELED.
    		if ( bm != null ){
    			RectF r = new RectF();
    			imgView.getCrop(r);
    			// The same data URI is sent back so the caller can tell which image the crop
    			// applies to.
    			intent.setData(getIntent().getData());
        		intent.putExtra(EXTRA_TOP, r.top);
        		intent.putExtra(EXTRA_LEFT, r.left);
        		intent.putExtra(EXTRA_BOTTOM, r.bottom);
        		intent.putExtra(EXTRA_RIGHT, r.right);
        		// The rotation is read at the moment OK is pressed, not when the image was loaded.
        		intent.putExtra(EXTRA_ROTATION, AccelerometerHandler.getDisplayRotation(ImageCropperActivity.this));
        		setResult(RESULT_OK, intent);
    		} else {
        		setResult(RESULT_CANCELED);
    		}
    		finish();
    	}
    	
    };
    
private class BackgroundLoaderTask extends AsyncTask<Void, Void, Void> {
		
		private ProgressDialog waitdialog;
		

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			waitdialog.dismiss();
			// This runs only for a task that was not cancelled, so bm reaches the view here or
			// later through onResume.
			imgView.setBitmap(bm);
		}



		@Override
		protected void onCancelled() {
			waitdialog.dismiss();
		}



		@Override
		protected Void doInBackground(Void...params) {
			// Without a data URI, bm stays null and the view gets null on completion.
			if(getIntent().getData() != null){
	        	try {
	        		// Scale to the shorter side of the display
	        		int size = metrics.widthPixels;
	        		if (metrics.heightPixels < size)
	        			size = (int)(size * ((float)metrics.heightPixels/size));
					bm = Utils.getScaledBitmap(ImageCropperActivity.this, getIntent().getData(), size, null);
				} catch (Exception e) {
					Log.e(getPackageName(), e.getMessage(), e);
				}
	        }
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate dialog, kept in a field so both onPause and onCancelled can dismiss
			// it.
			waitdialog = ProgressDialog.show(ImageCropperActivity.this, "", getString(R.string.loading), true); 
		}
    	
    }

	@Override
	protected void onPause() {
		if ( this.loader != null ){
			if(loader.waitdialog != null)
				loader.waitdialog.dismiss();
			// Cancelling with interrupt means onPostExecute is not called for this task.
			// onCancelled runs instead and dismisses the dialog a second time.
			loader.cancel(true);
		}
		super.onPause();
	}



	@Override
	protected void onResume() {
		super.onResume();
		// Loads only while no bitmap is held, with a new task on every resume until one succeeds.
		// A bitmap held from a load that was cancelled as it ended goes to the view here.
		if ( bm == null ){
			loader = new BackgroundLoaderTask();
			loader.execute();
		} else {
			imgView.setBitmap(bm);
		}
	}
    
}
