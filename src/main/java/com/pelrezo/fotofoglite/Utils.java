/*
 * Static helpers for bitmaps, capture files, the media scanner, the app store and package info;
 * the class keeps no state. Image loaders decode each source twice: a bounds-only pass fills the
 * options sizes, getSampleSize turns them into a power-of-two factor, and a second pass decodes at
 * that factor. The Uri loader also reads the MediaStore orientation and rotates the result.
 * getLogo sizes each string with getPaintFromSize before drawing it, since that helper leaves the
 * fitted size on the shared Paint.
 */
package com.pelrezo.fotofoglite;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
    
    /**
     * Doubles the factor until the source divided by it is no larger than dstWidth. Example: 3000
     * and 800 give 3000, 1500, then 750, returning 4. A width of zero or below returns 1.
     */
    private static int getSampleSize(int srcWidth, int dstWidth) {
        int samplesize = 1;
        while (dstWidth < (srcWidth / samplesize)) samplesize *= 2;
        return samplesize;
    }

    static void gc () {      
        System.gc();
    }

    /**
     * Scaling to 16 by 16 and back with filtering smears each pixel over a large area; the input
     * is not recycled.
     */
    public static Bitmap getBlurryBitmap(Bitmap bitmap) {

        gc();

        //use the amazing bilinear scaling to blur the image
        Bitmap miniBitmap = Bitmap.createScaledBitmap(bitmap, 16, 16, true);
        return Bitmap.createScaledBitmap(miniBitmap, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    public static Bitmap getScaledBitmap (Context context, String asset, int width, BitmapFactory.Options opt) throws IOException {
        
        InputStream stream = context.getAssets().open(asset);
        if (opt == null) opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, opt);
        stream.close();
        // The first stream is used up by the bounds pass, so the asset is reopened for the real
        // decode.
        stream = context.getAssets().open(asset);
        opt.inSampleSize = getSampleSize(opt.outWidth, width);
        opt.inJustDecodeBounds = false;

        Bitmap bm = BitmapFactory.decodeStream(stream, null, opt);
        stream.close();
        return bm;
    }
    
    /**
     * opt ends up holding the returned bitmap's width and height, after any rotation.
     */
    public static Bitmap getScaledBitmap (Context context, Uri uri, int width, BitmapFactory.Options opt) throws IOException {
    	
		Log.v(context.getPackageName(),"getScaledBitmap, requested " + width);

		/* decode bitmap */
		if (opt == null) opt = new BitmapFactory.Options();
		opt.inDither=false;
		opt.inPurgeable = true;		
		opt.inInputShareable = true;
		opt.inTempStorage = new byte[32 * 1024];
		
        // get image orientation
        int rotation = getImageOrientation(context, uri);
		
		// get size
		opt.inJustDecodeBounds = true;        
		// Bounds-only pass: it fills opt.outWidth and opt.outHeight without allocating pixels.
		InputStream stream = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(stream, null, opt);
		stream.close();

		// cap the requested width
		if (width > 1600) width = 1600;
		
		// decode scaled bitmap (sideways images are sampled by their height)
        if (rotation == 0 || rotation == 180) opt.inSampleSize = getSampleSize(opt.outWidth, width);
        else opt.inSampleSize = getSampleSize(opt.outHeight, width);
		// Example: a 4000 by 3000 image with orientation 90 and width 1000 is sampled by its 3000
		// height, giving factor 4, a 1000 by 750 decode, and 750 by 1000 after rotation.
		opt.inJustDecodeBounds = false;
		gc();
		stream = context.getContentResolver().openInputStream(uri);
		Bitmap bm = BitmapFactory.decodeStream(stream, null, opt);
		stream.close();
		Log.v(context.getPackageName(),"getScaledBitmap, got " + opt.outWidth + "," + opt.outHeight);

        // rotate bitmap
        if (rotation != 0) {
            int temp;
            Matrix matrix = new Matrix();
            // gotta rotate around the bitmap origin
            matrix.setRotate(rotation, ((float) opt.outWidth) / 2, ((float) opt.outHeight) / 2);
            // opt.outWidth and opt.outHeight now hold the sampled size, so the whole decoded
            // bitmap is rotated.
            Bitmap rotatedbm = Bitmap.createBitmap(bm, 0, 0, opt.outWidth, opt.outHeight,
                    matrix, false);
            // createBitmap can return its source unchanged, so the source is recycled only when a
            // new bitmap was made.
            if (rotatedbm != bm) bm.recycle();
            // if rotation is 90 or 270, must also swap width and height
            if (rotation == 90 || rotation == 270) {
                temp = opt.outWidth;
                opt.outWidth = opt.outHeight;
                opt.outHeight = temp;
            }
            bm = rotatedbm;

            gc();
        }

        return bm;
    }  
	
    /**
     * The name carries local time to the second, so two calls in the same second give the same
     * File.
     */
    public static File getNewCaptureFile() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String name = "FF" + df.format(new Date()) + ".jpg";
        return getNewCaptureFile(name);
    }

    /**
     * Creates the Pictures directory if needed but not the file itself.
     */
    public static File getNewCaptureFile(String filename) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return new File(dir, filename);
    }

    public static void addToMediaScanner(Context context, Uri uri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Returns degrees from the MediaStore orientation column. It is 0 when there is no cursor, no
     * such column or no row, or the value does not parse.
     */
    public static int getImageOrientation(Context context, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.ORIENTATION };
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null)
            return 0;
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
        int orientation = 0;
        if (column_index >= 0 && cursor.moveToFirst()) {
            try {
                orientation = Integer.parseInt(cursor.getString(column_index));
            } catch (Exception e) { }
        }
        cursor.close();
        return orientation;
    }

    static void openMarket(Context context, String packagename) {
        Uri uriApp = Uri.parse(String.format("market://details?id=%s",packagename));
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uriApp);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // No installed app handles market: URIs.
        }
    }

    static void openMarket(Context context) {
        openMarket(context, context.getPackageName());
    }

    /**
     * On a failed lookup the exception message is returned, so the result is not always a version.
     */
    static String getApplicationVersion (Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            return e1.getMessage();
        }
    }

    static String getApplicationName (Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    }

    /**
     * Grows the size from 1 until the text is wider than width, then steps back one, the largest
     * whole size that fits; bounds keeps the measurement of the size that first did not fit.
     * Example: if 31 is too wide, the paint ends at 30.
     */
    private static void getPaintFromSize(String text, Paint paint, Rect bounds, int width) {
        int textSize = 0;
        do {
            paint.setTextSize(++textSize);
            paint.getTextBounds(text, 0, text.length(), bounds);
        } while (bounds.width() <= width);

        paint.setTextSize(textSize - 1);
    }

    /**
     * Draws onto an opaque RGB_565 bitmap: two title words centred in the top half, then four
     * instruction lines from the middle down.
     */
    static Bitmap getLogo(Context context, int width, int height) {
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        String text;
        Rect bounds = new Rect();
        // The gradient spans a quarter of the height and mirrors beyond it.
        Shader shader = new LinearGradient(0, 0, 0, height / 4, new int[] { Color.GREEN, Color.RED, Color.BLUE }, null, Shader.TileMode.MIRROR);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "bubble.ttf");
        int textSizeMax;
        int textHeight;

        // draw large
        paint.setTypeface(font);
        paint.setAntiAlias(true);
        paint.setTextSize(20);
        paint.setShader(shader);
        // Portrait fits text to the full width, landscape to half: 480 by 800 gives 480, 800 by
        // 480 gives 400.
        textSizeMax = (width < height)?width:(int) (width / 2f);
        text = "(FOTO)"; getPaintFromSize(text, paint, bounds, textSizeMax);
        // Example: height 800 with a line height of 100 gives (400 - 200) / 2 = 100, so the first
        // baseline is at 200.
        textHeight = ((height / 2) - (bounds.height() * 2)) / 2;    // height of both texts and the space between them divided by 2
        canvas.drawText(text, (width - bounds.width()) / 2, textHeight + bounds.height(), paint);
        // (FOG) is fitted on its own, so its size can differ from (FOTO).
        text = "(FOG)"; getPaintFromSize(text, paint, bounds, textSizeMax);
        canvas.drawText(text, (width - bounds.width()) / 2, textHeight + (bounds.height() * 2), paint);

        // draw small
        font = Typeface.createFromAsset(context.getAssets(), "brush.ttf");
        paint.setTypeface(font);
        // The compound assignment truncates back to int: 480 becomes 432.
        textSizeMax *= 0.9f;
        // Each baseline moves down by its own line's height before drawing.
        text = context.getString(R.string.chooseApicture); getPaintFromSize(text, paint, bounds, textSizeMax); textHeight = height / 2;
        canvas.drawText(text, (width - bounds.width()) / 2, textHeight += bounds.height(), paint);
        text = context.getString(R.string.blowInTheMicrophone); getPaintFromSize(text, paint, bounds, textSizeMax);
        canvas.drawText(text, (width - bounds.width()) / 2, textHeight += bounds.height(), paint);
        text = context.getString(R.string.drawWithYourFingers); getPaintFromSize(text, paint, bounds, textSizeMax);
        canvas.drawText(text, (width - bounds.width()) / 2, textHeight += bounds.height(), paint);
        // Half a line of extra space sets the last line apart.
        textHeight += bounds.height() / 2;
        text = context.getString(R.string.pressMenuToBegin); getPaintFromSize(text, paint, bounds, textSizeMax);
        canvas.drawText(text, (width - bounds.width()) / 2, textHeight + bounds.height(), paint);

        return bm;
    }

    /**
     * There are 25.4 millimetres per inch: 160 dpi and 10 mm give about 63 pixels.
     */
    public static float mmToPixels (int dpi, float millimeters) {
        return dpi * millimeters / 25.4f;
    }
}
