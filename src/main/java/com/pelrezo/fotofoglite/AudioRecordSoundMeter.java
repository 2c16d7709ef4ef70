/*
 * Measures microphone loudness from 16-bit mono PCM recorded at 44.1 kHz. The buffer is sized
 * once, to the minimum buffer size. start opens and starts the recorder only if none is open, and
 * stop releases it. getAmplitude reads one buffer and returns its mean absolute sample scaled by
 * Short.MAX_VALUE.
 */
package com.pelrezo.fotofoglite;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioRecordSoundMeter {
	static final int AUDIO_SAMPLE_RATE = 44100;
	static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	static final int AUDIO_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	
	private AudioRecord mRecord = null;
	private short[] samples;
	private long sampleTime;
	public AudioRecordSoundMeter(Context context) {
		int size = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_CONFIG, AUDIO_FORMAT);
		

		samples = new short[size];
	}
	
	public void start() {
		if (mRecord == null) {
			mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE,
					AUDIO_CHANNEL_CONFIG, AUDIO_FORMAT, samples.length);
			mRecord.startRecording();
		}
	}
	
	public void stop() {
		if (mRecord != null) {
			mRecord.stop();
			mRecord.release();
			mRecord = null;
		}
	}
	public float getAmplitude() {
		long score = 0;
		float result = 0;
		if (mRecord != null) {
			// A negative result is an error code; then, as when no sample was read, the amplitude
			// stays 0 and the sample time is unchanged.
			final int size = mRecord.read(samples, 0, samples.length);
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					if (samples[i] < 0) {
						score += -samples[i];
					} else {
						score += samples[i];
					}
				}
			
			// For example, samples 100, -200, 300 and -400 give 1000/(4*32767) ≈ 0.0076. A sample
			// of -32768 adds 32768, so the result can slightly exceed 1.
			result = score / (size * ((float)Short.MAX_VALUE));
			sampleTime = System.nanoTime();
			}
		}
		return result;
	}
	
	/**
	 * Seconds since the last successful read. Before any read, sampleTime is 0, so the value
	 * counts from the nanoTime origin.
	 */
	public float lastSampleTime() {
		return (System.nanoTime() - sampleTime) / 1000000000.0f;
	}
	
	
}
