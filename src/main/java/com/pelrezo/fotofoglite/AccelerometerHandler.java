/*
 * Turns accelerometer readings into a screen-oriented acceleration vector and detects shakes from
 * them. The constructor reads the display rotation once and calls resume, which registers for the
 * first accelerometer at game rate; pause unregisters. Each event is remapped to screen axes and
 * stored under the object lock for the getters, then fed to the shake detector. The detector fires
 * the listener on the third strong movement, as long as each follows the previous within 500 ms
 * and more than 1 s has passed since the last shake. registerOnShakeListener sets the threshold;
 * until then it is 0.
 */
package com.pelrezo.fotofoglite;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class AccelerometerHandler implements SensorEventListener {
	private float mLastX = -1.0f, mLastY = -1.0f, mLastZ = -1.0f;
	private long mLastTime;
	
	private SensorManager mSensorMgr;
	
	private OnShakeListener mShakeListener;
	
	private int threshold;
	
	private long mLastShake, mLastForce;
	
	private static final int SHAKE_TIMEOUT = 500;
	private static final int SHAKE_DURATION = 1000;
	private static final int SHAKE_COUNT = 3;
	private static final int TIME_THRESHOLD = 100;
	
	private int mShakeCount = 0;
	
	private Context mContext;
	
	private int rotation;
	
	public interface OnShakeListener {
		public void onShake();
	}
	
	public AccelerometerHandler(Context context) {
		mContext = context;
		
		rotation = getDisplayRotation(context);
		
		
		resume();
	} // AccelerometerHandler()
	
	/**
	 * Maps Surface rotation constants to degrees; any other value is returned unchanged.
	 */
	public static int getDisplayRotation(Context c) {
	    Display display = ((WindowManager)c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    int r = display.getRotation();
	    switch (r) {
	        case Surface.ROTATION_0:
	            return 0;
	        case Surface.ROTATION_90:
	            return 90;
	        case Surface.ROTATION_180:
	            return 180;
	        case Surface.ROTATION_270:
	            return 270;
	    }    
	    return r;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	float accelX, accelY, accelZ;
	@Override
	public void onSensorChanged(SensorEvent event) {
		synchronized(this) {
			// With rotation 90, a raw reading (x=2, y=5) becomes accelX=-5, accelY=2. If rotation
			// is none of the four values, the fields keep their previous values.
			if (rotation == 0) {
				accelX = event.values[0];
				accelY = event.values[1];
				accelZ = event.values[2];
			} else if (rotation == 90) {
				accelX = -event.values[1];
				accelY =  event.values[0];
				accelZ =  event.values[2];
			} else if (rotation == 180) {
				accelX = -event.values[0];
				accelY = -event.values[1];
				accelZ =  event.values[2];
			} else if (rotation == 270) {
				accelX =  event.values[1];
				accelY = -event.values[0];
				accelZ =  event.values[2];
			}
			onSensorChanged(SensorManager.SENSOR_ACCELEROMETER,
				new float[]{accelX, accelY, accelZ});
		}
	}
	
	private void onSensorChanged(int sensor, float[] values) {
		if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
			long now = System.currentTimeMillis();

			// More than 500 ms without a strong movement starts the count again.
			if ((now - mLastForce) > SHAKE_TIMEOUT) {
				mShakeCount = 0;
			}

			// Samples that come less than 100 ms after the last measured one are skipped, and the
			// stored last values stay as they were.
			if ((now - mLastTime) > TIME_THRESHOLD) {
				long diff = now - mLastTime;
				// Compares the change in the axis sum per millisecond. For example, a sum going
				// from 9.8 to 12.8 over 200 ms gives 3/200*10000 = 150.
				float speed = Math.abs(values[0] + values[1] + values[2] - mLastX - mLastY - mLastZ) / diff * 10000;
			
				if (speed > threshold) {
					// A burst within 1000 ms of the previous shake does not fire, but the count
					// keeps growing.
					if ((++mShakeCount >= SHAKE_COUNT) && (now - mLastShake > SHAKE_DURATION)) {
						mLastShake = now;
						mShakeCount = 0;
						if (mShakeListener != null) {
							mShakeListener.onShake();
						}
					} // if
					mLastForce = now;
				}
				mLastTime = now;
				mLastX = values[0];
				mLastY = values[1];
				mLastZ = values[2];
			}
		}
	}
	
	public synchronized float getAccelX() {
		return accelX;
	}
	public synchronized float getAccelY() {
		return accelY;
	}
	public synchronized float getAccelZ() {
		return accelZ;
	}
	
	public void registerOnShakeListener(OnShakeListener listener, int threshhold) {
		mShakeListener = listener;
		this.threshold = threshhold;
	}
	
	public void resume() {
		// Registers again on every call, so calling resume twice without pause adds a second
		// registration.
		mSensorMgr = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
		if (mSensorMgr.getSensorList(Sensor.TYPE_ACCELEROMETER).size() != 0) {
			Sensor s = mSensorMgr.getSensorList(
					Sensor.TYPE_ACCELEROMETER).get(0);
			mSensorMgr.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
		}
	}
	

	public void pause() {
		if (mSensorMgr != null) {
			mSensorMgr.unregisterListener(this);
			mSensorMgr = null;
		} // if
	} // pause ()
	
	
	
	/**
	 * The lock is re-entrant, so the three nested getters read one consistent triple.
	 */
	public synchronized void getVector(float[] xyz) {
		xyz[0] = getAccelX();
		xyz[1] = getAccelY();
		xyz[2] = getAccelZ();
	}
	
			
} // class AccelerometerHandler
