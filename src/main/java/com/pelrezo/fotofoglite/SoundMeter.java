/*
 * Measures microphone loudness by running a MediaRecorder whose output goes to /dev/null, so only
 * its peak amplitude is used. The peak is scaled to 0..1 and can be smoothed with an exponential
 * moving average. start() must run first; until then, or after a failed start, every reading is 0.
 */
package com.pelrezo.fotofoglite;

import android.media.MediaRecorder;
import android.util.Log;

public class SoundMeter {
	private MediaRecorder mRecorder = null;
	private double mEMA = 0.0;
	private long sampleTime;
	/**
	 * Weight of the newest sample: 60% new and 40% previous average.
	 */
	static private final double EMA_FILTER = 0.6;

	public void start() {
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile("/dev/null");
			try {
				mRecorder.prepare();
				mRecorder.start();
			} catch (Exception e) {
				Log.e("SoundMeter", e.getMessage(), e);
				mRecorder.release();
				mRecorder = null;
			}
			mEMA = 0.0;
		}
	}

	public void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (Exception e) {
				Log.e("SoundMeter", e.getMessage(), e);
			} finally {
				mRecorder.release();
				mRecorder = null;
			}
		}
	}

	public double getAmplitude() {
		if (mRecorder != null) {
			sampleTime = System.nanoTime();
			// getMaxAmplitude gives the 16-bit peak since the previous call, so dividing by 32767
			// maps it to 0..1.
			return (mRecorder.getMaxAmplitude() / 32767.0);
		} else
			return 0;
	}

	public double getAmplitudeEMA() {
		double amp = getAmplitude();
		// Example: average 0.5 and sample 1.0 give 0.6 + 0.2 = 0.8.
		mEMA = EMA_FILTER * amp + (1 - EMA_FILTER) * mEMA;
		return mEMA;
	}
	
	public float lastSampleTime(){
		// Seconds since the last reading taken with a running recorder; before any reading
		// sampleTime is 0, so the result is very large.
		return (System.nanoTime()-this.sampleTime)/1000000000.0f;
	}

}
