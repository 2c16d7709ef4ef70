/*
 * Runs the fogged-glass drawing screen. It picks an OpenGL or 2D render view from a preference and
 * builds a popup menu and an options menu over a SteamyEngine. It feeds that engine with
 * microphone amplitude, shake events and a finger-size calibration. Each resume that finds no
 * background starts BackgroundLoaderTask on a worker thread, which tries a cropped image from the
 * intent, then the saved background file, then a logo. Picking a new image goes from the gallery
 * to the cropper through onActivityResult, which drops the old background so the following
 * onResume reloads it. The waitForActivityResult flag keeps onResume from doing that setup while
 * the crop activity is still pending.
 */
package com.pelrezo.fotofoglite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DrawingActivity
  extends Activity
  implements IRenderView.Callback, AccelerometerHandler.OnShakeListener, ColorPickerDialog.OnColorChangedListener, SteamyEngine.OnTouchListener
{
  /**
   * Request codes told apart in onActivityResult; a successful gallery pick leads on to a crop
   * request.
   */
  private static final int REQUEST_GALLERY_PICK = 4242;
  private static final int REQUEST_CROP = 4243;
  public static final String FILENAME_SHARE = "fotofog0.jpg";
  /**
   * The background file sits in app-private storage: getBackground writes it after each successful
   * crop, and the loader reads it back when no image URI is set.
   */
  public static final String FILENAME_BACKGROUND = "background.png";
  public static final String FILENAME_FOREGROUND = "foreground.png";
  
  private IRenderView render;
  /**
   * Current background, shared by the UI thread and the loader's worker thread; null makes
   * onResume start a loader.
   */
  private IScreenBitmap bmBackground;
  private SteamyEngine engine;
  private DisplayMetrics metrics;
  private QuickAction quickAction;
  private AccelerometerHandler accelHandler;
  private Button btnSettings = null;
  /**
   * Derived in onResume as 2000 scaled by the stored percentage, e.g. the default 50 gives 1000.
   */
  private int shakeThreshold;
  /**
   * Set while the crop activity is pending so that onResume skips its setup; every activity result
   * clears it first.
   */
  private boolean waitForActivityResult = false;

  /**
   * Stored percentage divided by 100, e.g. 25 gives 0.25; in update, amplitudes above it thicken
   * the foreground fog.
   */
  private float micSensitivity;
  private AudioRecordSoundMeter soundMeter;
  private SharedPreferences mSharedPref;
  private SteamyTraceFactory traceFactory;
  
  /**
   * Running sums for calibration in onTouch; dividing them by touch gives the average pressure and
   * size.
   */
  private float pressure;
  private float size;
  private int touch;

  /**
   * Crop bounds as fractions of the decoded image, filled from the cropper's intent extras by
   * setupFromIntent.
   */
  private RectF rectF = new RectF();
  private Uri imageUri;
  /**
   * Rotation in degrees; 0 and 180 match the image width to the screen width, while other values
   * match it to the screen height.
   */
  private int imageRotation;
  
  public ProgressDialog waitdialog;

  /**
   * Fills bmBackground off the UI thread, with a progress dialog shown from onPreExecute until
   * onPostExecute or onCancelled dismisses it.
   */
  private class BackgroundLoaderTask
  extends AsyncTask<Void, Void, Void>
  {
    /**
     * True when the logo stood in because nothing else could be loaded; the fog is then filled at
     * once and the usage toast is skipped.
     */
    private boolean splashScreen = false;
    
    public ProgressDialog waitdialog;

    protected void onCancelled() { 
      Log.v(getPackageName(),"onCancelled");
      waitdialog.dismiss();
      // A load that ended after the check in doInBackground is dropped here, unless a newer task
      // has taken it over.
      if (loader == this && null != bmBackground) {
        bmBackground.recycle();
        bmBackground = null;
      }
    }
    
    @Override
    protected Void doInBackground(Void... params)
    { 
      Log.v(getPackageName(),"doInBackground");
      // An existing background is kept, and each fallback below only runs while every earlier one
      // has left it null.
      if (null == bmBackground) {
        if (imageUri != null)
          bmBackground = getBackground(imageUri, rectF, imageRotation);
        if (null == bmBackground)
        {
          try
          {
            // Fallback: the PNG that getBackground saved after the last successful crop.
            FileInputStream in = openFileInput(FILENAME_BACKGROUND);
            Bitmap bm = BitmapFactory.decodeStream(in);
            in.close();
            bmBackground = render.createBitmap(bm);
          }
          catch (Exception e)
          {
            Log.e(getPackageName(),e.getMessage(),e);
          }
        }
    
        // Last fallback: a logo sized to the screen, flagged as a splash screen.
        if (null == bmBackground) {
          Bitmap bmLogo = Utils.getLogo(getApplicationContext(), 
              metrics.widthPixels, metrics.heightPixels);
          
          bmBackground = render.createBitmap(bmLogo);
          splashScreen = true;
        }
      }
      
      // A cancel from onPause during the load frees the result, so the next resume starts from a
      // null background.
      if (isCancelled()) {
        bmBackground.recycle();
        Utils.gc();
        bmBackground=null;
      }
      
      Log.v(getPackageName(),"doInBackground returned");
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);

      Log.v(getPackageName(),"onPostExecute");
      waitdialog.dismiss();
      // The settings button waits 10 seconds, then fades out over 10 seconds; fillAfter keeps it
      // transparent afterwards.
      AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
      a.setDuration(10000);
      a.setFillAfter(true);
      a.setStartOffset(10000);
      btnSettings.setAnimation(a);
      btnSettings.invalidate();
      // Only a background that holds a bitmap is handed to the engine and resumes it.
      if ((null != bmBackground) && (null != bmBackground.getBitmap())) 
      { 
        engine.setBackground(bmBackground);
        if (splashScreen)
          engine.fill(220);
        engine.OnResume();
        if (!splashScreen)
          Toast.makeText(DrawingActivity.this,getString(R.string.toastInstructions),Toast.LENGTH_LONG).show();
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      
      Log.v(getPackageName(),"onPreExecute");
      // Indeterminate dialog, kept in the task's field so that onPause can dismiss it.
      waitdialog = ProgressDialog.show(DrawingActivity.this,"",getString(R.string.loading),true);
    }

  }
  
  /**
   * Latest loader started by onResume; onPause cancels it, and onCancelled compares against it so
   * a stale task does not free a newer background.
   */
  private BackgroundLoaderTask loader;
  
  /* (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
    
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
    mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    
    metrics = getResources().getDisplayMetrics();		

    // OpenGL is the default from API 11 up. When it is chosen only by that default, true is
    // written back so the preference holds the choice explicitly.
    if (mSharedPref.getBoolean(Preferences.KEY_ENABLE_OPENGL, Build.VERSION.SDK_INT >= 11)) {
      if (!mSharedPref.getBoolean(Preferences.KEY_ENABLE_OPENGL, false)) {
        SharedPreferences.Editor ed = mSharedPref.edit();
        ed.putBoolean(Preferences.KEY_ENABLE_OPENGL, true);
        ed.commit();
      }
      setContentView(R.layout.main_opengl);
      render = (IRenderView) findViewById(R.id.glSteamyView);
    } else {
      setContentView(R.layout.main_2d);
      render = (IRenderView) findViewById(R.id.classicSteamyView);
    }
    
    btnSettings = (Button) findViewById(R.id.btnSettings);    
    // The button sits top-right when the height is less than the width, as in landscape, and
    // bottom-right otherwise.
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
        ViewGroup.LayoutParams.WRAP_CONTENT, 
        (metrics.heightPixels<metrics.widthPixels) ? Gravity.TOP|Gravity.RIGHT : Gravity.BOTTOM|Gravity.RIGHT);
    lp.setMargins(10, 10, 10, 10);
    btnSettings.setLayoutParams(lp);

    ActionItem aiPreference = new ActionItem();
    aiPreference.setTitle(getString(R.string.preferences));
    aiPreference.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_preferences));
    ActionItem aiShare = new ActionItem();
    aiShare.setTitle(getString(R.string.share));
    aiShare.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_share));
    ActionItem aiSave = new ActionItem();
    aiSave.setTitle(getString(R.string.save));
    aiSave.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_save));
    ActionItem aiClear = new ActionItem();
    aiClear.setTitle(getString(R.string.clear));
    aiClear.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));
    ActionItem aiForeground = new ActionItem();
    aiForeground.setTitle(getString(R.string.foreground));
    aiForeground.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_edit));
    ActionItem aiGallery = new ActionItem();
    aiGallery.setTitle(getString(R.string.gallery));
    aiGallery.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_gallery));

    // Items are added in the order that onItemClick's positions rely on: 0 gallery, 1 foreground
    // colour, 2 clear, 3 save, 4 share, 5 preferences.
    quickAction = new QuickAction(this);
    quickAction.addActionItem(aiGallery);
    quickAction.addActionItem(aiForeground);
    quickAction.addActionItem(aiClear);
    quickAction.addActionItem(aiSave);
    quickAction.addActionItem(aiShare);
    quickAction.addActionItem(aiPreference);
    // Fades the settings button out over half a second once the popup closes.
    quickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {
      public void onDismiss() {
        AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
        a.setDuration(500);
        a.setFillAfter(true);
        btnSettings.setAnimation(a);
        btnSettings.invalidate();
      }
    });
    
    quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
      public void onItemClick(int pos) {
        AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
        a.setDuration(500);
        a.setFillAfter(true);
        btnSettings.setAnimation(a);
        btnSettings.invalidate();

        // pos is the index of the item in the order it was added above.
        switch (pos)
        {
          case 0:
            startGallery();
            break;
          case 1:
            startColorPicker();
            break;
          case 2:
            engine.clear();
            break;
          case 3:
            startSave(false);
            break;
          case 4:
            startSave(true);
            break;
          case 5:
            startPreferences();
            break;
            
        }
      }
    });
    
    btnSettings.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        quickAction.show(v);
      }
    });

    // Fades the button in on press; returning false lets the click go on to the listener that
    // opens the popup.
    btnSettings.setOnTouchListener(new Button.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        if (MotionEvent.ACTION_DOWN == event.getAction()) {
            AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
            a.setDuration(300);
            a.setFillAfter(true);
            btnSettings.setAnimation(a);
            btnSettings.invalidate();
        }
        return false;
      }
    });
        
    soundMeter = new AudioRecordSoundMeter(this);
    accelHandler = new AccelerometerHandler(this);
    
    // Picks up any crop result passed in at start, so the first onResume loads that image.
    setupFromIntent(getIntent());
    
    // The trace factory gets the screen density and a trace image decoded as ARGB_8888.
    traceFactory = new SteamyTraceFactory();
    traceFactory.dpi = metrics.densityDpi;
    
    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
    traceFactory.bitmap = BitmapFactory.decodeResource(getResources(), R.raw.trace, opts);
    
    engine = new SteamyEngine(getApplicationContext(), render);
    engine.setTraceFactory(traceFactory);
    engine.registerCallbacks(this);
    
    engine.setColor(mSharedPref.getInt(Preferences.KEY_FOG_COLOR, Color.argb(220, 135, 135, 135)));
    
    // Until a calibration has been stored, touches go to onTouch to measure finger size.
    if (mSharedPref.getBoolean(Preferences.KEY_NEED_CALIBRATION, true)) {
      engine.setOnTouchListener(this);
    }
  }
  
  /**
   * Copies the crop bounds, URI and rotation from a cropper result, with missing bounds defaulting
   * to 1 and missing rotation to 0; an intent without data clears imageUri so the loader falls
   * back to the saved file.
   */
  protected void setupFromIntent(Intent intent) {
    if (null != intent && intent.getData() != null) {
      rectF.top = intent.getFloatExtra(ImageCropperActivity.EXTRA_TOP, 1);
      rectF.left = intent.getFloatExtra(ImageCropperActivity.EXTRA_LEFT, 1);
      rectF.bottom = intent.getFloatExtra(ImageCropperActivity.EXTRA_BOTTOM, 1);
      rectF.right = intent.getFloatExtra(ImageCropperActivity.EXTRA_RIGHT, 1);
      imageUri = intent.getData();
      imageRotation = intent.getIntExtra(ImageCropperActivity.EXTRA_ROTATION, 0);
    }
    else imageUri = null;
  }

  /**
   * Decodes imageUri near screen size, cuts out the crop fraction, rotates and scales it to fill
   * the screen height, saves it as the background PNG and wraps it for the renderer. It returns
   * null on a null URI or any decode or crop failure.
   */
  protected IScreenBitmap getBackground(Uri imageUri, RectF rect, int orientation) {
    if (imageUri == null)
      return null;
    
    BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.inDither = false;
    opt.inPurgeable = true;
    opt.inInputShareable = true;
    opt.inTempStorage = new byte[32 * 1024];

    Bitmap bmRaw = null;
    Bitmap bm;
    
    try
    {
      int screenWidth;

      // At 90 or 270 degrees the image's width will lie along the screen's height.
      if (orientation == 0 || orientation == 180) 
      { 
        screenWidth = metrics.widthPixels;
      } 
      else 
      {
        screenWidth = metrics.heightPixels; 
      }
        
      // Requests enough width that the cropped part spans the screen: a 720-pixel screen and a
      // crop 0.5 wide ask for 720 / 0.5 = 1440.
      int expectedWidth = (int) (screenWidth / rect.width());

      bmRaw = Utils.getScaledBitmap(this, imageUri, expectedWidth, opt);
            
      /* Create Rotating & Scaling Matrix */

      Matrix m = new Matrix();
      
      // Rotation pivots on the centre of the size that opt reports after decoding.
      m.setRotate(orientation, (float) opt.outWidth / 2,
          (float) opt.outHeight / 2);

      float scale;
      
      if (orientation == 0 || orientation == 180) 
      {
        // The scale makes the cropped height fill the screen height, or the width when rotated;
        // e.g. 1280 / (0.5 * 2000) = 1.28.
        scale = metrics.heightPixels / (rect.height() * opt.outHeight);
      }
      else 
      {
        scale = metrics.widthPixels / (rect.height() * opt.outHeight);
      }

      // preScale puts the scaling before the rotation set above.
      m.preScale(scale, scale);

      // The source rectangle is the crop fractions times the decoded size, drawn with filtering.
      bm = Bitmap.createBitmap(bmRaw,
            (int) (rect.left * opt.outWidth),
            (int) (rect.top * opt.outHeight),
            (int) (rect.width() * opt.outWidth),
            (int) (rect.height() * opt.outHeight),
            m, true);
      
      // createBitmap can return its source unchanged, and then the raw bitmap is the result and
      // must stay alive.
      if (bm != bmRaw)
        bmRaw.recycle();
    }
    catch (Exception e)
    {
      Log.e(this.getPackageName(),e.getMessage(),e);
      // This runs on the loader's worker thread, which has no Looper for a toast.
      final String message = e.getMessage();
      runOnUiThread(new Runnable() {
        public void run() {
          Toast.makeText(DrawingActivity.this, message, Toast.LENGTH_LONG).show();
        }
      });
      if (bmRaw != null)
        bmRaw.recycle();
      return null;
    }
      
    Utils.gc();
    
    IScreenBitmap result = null;
    if (bm != null)
    {
      try
      {
        // A failed write is only logged; the image is still used, but a later start without a URI
        // cannot fall back to it.
        FileOutputStream out = openFileOutput(FILENAME_BACKGROUND,
            MODE_PRIVATE);
        bm.compress(CompressFormat.PNG, 100, out);
        out.close();
      }
      catch (Exception e)
      {
        Log.e(this.getPackageName(),e.getMessage(),e);
      }

      result = render.createBitmap(bm);
    }

    return result;
  }
  
  /* (non-Javadoc)
   * @see android.app.Activity#onDestroy()
   */
  @Override
  protected void onDestroy()
  {
    // Frees the bitmaps, stops the sound meter and accelerometer, and drops every reference the
    // activity holds.
    super.onDestroy();
   
    Log.v(getPackageName(),"onDestroy");
    if (null != bmBackground)
      bmBackground.recycle();
    bmBackground = null;
    render.OnDestroy();
    render = null;
    engine.OnDestroy();
    engine = null;
    soundMeter.stop();
    soundMeter = null;
    accelHandler.pause();
    accelHandler = null;
    quickAction = null;
    if (traceFactory.bitmap != null) {
      traceFactory.bitmap.recycle();
    }
    traceFactory.bitmap = null;
    traceFactory = null;
    mSharedPref = null;
    btnSettings = null;
    System.gc();
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu, menu);
    return true;
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onPause()
   */
  @Override
  protected void onPause()
  {
    Log.v(getPackageName(),"onPause");
    super.onPause();
    
    // Cancelling with interruption abandons a load still in progress; the next onResume starts a
    // new one while bmBackground is null.
    if (null != loader) {
      if (null != loader.waitdialog)
        loader.waitdialog.dismiss();
      
      Log.v(getPackageName(),"cancel()");
      boolean cancelResult = loader.cancel(true);
      Log.v(getPackageName(),"cancel() returned with "+cancelResult);
    }
    
    engine.OnPause();
    soundMeter.stop();
    
    // Stores the fog colour so that onCreate restores it.
    SharedPreferences.Editor ed = mSharedPref.edit();
    ed.putInt(Preferences.KEY_FOG_COLOR, engine.getColor());
    ed.commit();
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onResume()
   */
  @Override
  protected void onResume()
  {
    Log.v(getPackageName(),"onResume");
    super.onResume();

    // While the crop activity is pending this is skipped; the resume after the crop result does
    // the setup and loads the new image.
    if (!waitForActivityResult) {       
      shakeThreshold = (int) (2000f * mSharedPref.getInt(Preferences.KEY_SHAKE_THRESHOLD, 50) / 100f); 
      accelHandler.registerOnShakeListener(this, shakeThreshold);
      
      // Touch ratio percentage becomes the trace scale, 100 giving 1.0.
      traceFactory.scale = mSharedPref.getInt(Preferences.KEY_TOUCH_RATIO, 100) / 100f;
      
      micSensitivity = mSharedPref.getInt(Preferences.KEY_MIC_THRESHOLD, 25) / 100f;
      
      soundMeter.start();
      
      // A null background after the first start, a crop or a cancelled load triggers a new loader;
      // otherwise the engine just resumes.
      if (null == bmBackground)
      {
        loader = new BackgroundLoaderTask();
        loader.execute();
      }
      else 
      {
        // already have background.
        engine.OnResume();
      }
    }
  }

  /* FPS counter
   */
  private float cumulativeTime = 0;
  private int frames = 0;
  
  /**
   * Counts frames in windows that reset once the accumulated time passes half a second.
   */
  private void updateFPS(final float deltaTime) {
    cumulativeTime += deltaTime;
    if (cumulativeTime > 0.5) {
      frames = 0;
      cumulativeTime = 0;
    }
    frames ++;
  }

  private float amplitude;
  /**
   * Per-frame step: once lastSampleTime exceeds 0.1, an amplitude above micSensitivity raises the
   * foreground alpha.
   */
  public void update(final float deltaTime)
  {
    updateFPS(deltaTime);
    
    if(soundMeter.lastSampleTime()  > 0.1) {
      float sampleTime = soundMeter.lastSampleTime();
      amplitude = soundMeter.getAmplitude(); 
  
      if (amplitude > micSensitivity)
      {
        int alpha = engine.getAlphaForeground();
        // Fog thickens more slowly as it grows. Below 150, alpha rises by 255 * t / 2, so t = 0.2
        // adds 25.5 and alpha 100 becomes 125 after the int assignment truncates it. Up to 200 the
        // rate is half that, and above it a third, capped at 255.
        if (alpha < 150)
          alpha += (255f * sampleTime / 2.0f);
        else if (alpha < 200)
          alpha += (255f * sampleTime / 4.0f);
        else 
          alpha += (255f * sampleTime / 6.0f);

        if (alpha > 255)
          alpha = 255;
        engine.setAlphaForeground(alpha);
      }
    }
  }

  public void draw(IScreen screen)
  {
    
  }

  public void onShake()
  {
    engine.fill();
  }

  private void startGallery()
  {
    Log.v(getPackageName(),"start gallery");
    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY_PICK);
  }
  
  private void startColorPicker()
  {
    ColorPickerDialog picker = new ColorPickerDialog(this,this,engine.getColor());
    picker.show();
  }
  
  /**
   * Does nothing until a background is loaded. Share writes the file named by FILENAME_SHARE and
   * hands it to ACTION_SEND. Save registers the file with the media scanner and counts a rate-me
   * event. Any failure shows its message in a toast.
   */
  private void startSave(boolean shareImage)
  {
    if (bmBackground != null) {
      try {
        File f;
        if (shareImage) {
          f = Utils.getNewCaptureFile(FILENAME_SHARE);
        } else {
          f = Utils.getNewCaptureFile();
        }
        // Creates missing parent directories before the stream is opened.
        if (f.getParentFile()!=null)
          f.getParentFile().mkdirs();
        FileOutputStream s = new FileOutputStream(f);
        engine.save(CompressFormat.JPEG, 100, s);
        if (shareImage) {
          Intent i = new Intent(android.content.Intent.ACTION_SEND); 
          i.setType("image/jpeg");
          i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.shareSubject)); 
          i.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(f)); 
          startActivity(i);
        } else {
          Utils.addToMediaScanner(this, Uri.fromFile(f));
          RateMeDialog.event(this, RateMeDialog.class,RateMeDialog.policy);
        }
      } catch (Exception e) {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
      }
    }
  }

  private void startPreferences() {
    Intent intent = new Intent(this, Preferences.class);
    startActivity(intent);
    
  }
  
  /* (non-Javadoc)
   * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
   */
  @Override
  protected final void onActivityResult(int requestCode, int resultCode,
      Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    
    // Cleared on every result, and set again only if the crop activity is started below.
    waitForActivityResult = false;
     
    if (requestCode == REQUEST_GALLERY_PICK && resultCode == Activity.RESULT_OK) {
      
      Log.v(getPackageName(),"return from gallery");
      Intent intent = new Intent();
      intent.setClassName(getPackageName(), ImageCropperActivity.class.getName());
      intent.setData(data.getData());
      Log.v(getPackageName(),"start crop");
      waitForActivityResult = true;
      startActivityForResult(intent, REQUEST_CROP);
    }
    
    if (requestCode == REQUEST_CROP && resultCode == Activity.RESULT_OK) {
      Log.v(getPackageName(),"return from crop");

      // Pauses the engine and drops the background; the onResume that follows this result starts a
      // loader for the new crop.
      engine.OnPause();
      
      if (null != bmBackground)
      {
        bmBackground.recycle();
        Utils.gc();
      }
      bmBackground = null;
      setupFromIntent(data);
      engine.clear();
    }
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Items handled here return true, and any other item goes to the superclass.
    boolean result = false;
    
    switch (item.getItemId())
    {
    case R.id.menu_gallery:
      result = true;
      startGallery();
      break;
    case R.id.menu_color:
      result = true;
      startColorPicker();
      break;
    case R.id.menu_share:
    case R.id.menu_save:
      // Share and save take one path, told apart by the item id.
      startSave(item.getItemId()==R.id.menu_share);
      result = true;
      break;
    case R.id.menu_clear:
      RateMeDialog.event(this, RateMeDialog.class,RateMeDialog.policy);
      result = true;
      engine.clear();
      break;
    case R.id.menu_preferences:
      result = true;
      startPreferences();
      break;      
    }
    if (!result)
      result = super.onOptionsItemSelected(item);
    
    return result;
  }

  @Override
  public void colorChanged(int color)
  {
    // Applies the picked colour and refills the fog with it.
    engine.setColor(color);
    engine.fill();
  }

  /**
   * Calibration: averages pressure and size over the touches so far and scales traces to 5.5 mm
   * across. E.g. a 44-pixel target against an average diameter of 88 pixels at scale 1.0 gives
   * 0.5. At the 128th touch the listener is removed, the touch ratio is stored as 50 percent and
   * calibration is marked done.
   */
  @Override
  public void onTouch(TouchEvent ev) {
    pressure += ev.pressure;
    size += ev.size;
    touch++;
    float target = Utils.mmToPixels(metrics.densityDpi, 5.5f);
    float real = 2*SteamyTrace.radiusOf(1.0f, size / touch, pressure / touch);
    traceFactory.scale = target / real;
    if (touch==128) {
      engine.setOnTouchListener(null);
      SharedPreferences.Editor ed = mSharedPref.edit();
      ed.putInt(Preferences.KEY_TOUCH_RATIO, (int) (100.0f * target / real) );
      ed.putBoolean(Preferences.KEY_NEED_CALIBRATION, false);
      ed.commit();
    }
  }
}
