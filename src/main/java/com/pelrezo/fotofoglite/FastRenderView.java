/*
 * Runs a render loop on its own thread and draws each frame onto a SurfaceView canvas. OnResume
 * starts a thread that executes run(). Each pass that finds a valid surface and a callback
 * measures the seconds since the last frame and calls update with them. It then locks the canvas,
 * wraps it in a reused CanvasScreen and calls draw while holding the holder's monitor, then posts
 * the canvas. OnPause clears running and joins the thread, and surfaceDestroyed calls it so the
 * loop has stopped before the surface is gone.
 */
package com.pelrezo.fotofoglite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class FastRenderView extends SurfaceView implements IRenderView, Runnable, SurfaceHolder.Callback{
	
	Thread renderThread = null;
	SurfaceHolder holder;
	/**
	 * Volatile so the render thread sees the false written by OnPause on another thread and leaves
	 * its loop.
	 */
	volatile boolean running = false;
	private IRenderView.Callback callback;
	
	public FastRenderView(Context context) {
		super(context);
		setup(context);
	}
	
	
	public FastRenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public FastRenderView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		setup(context);
	}

	/**
	 * Registering this as the holder callback is what delivers surfaceDestroyed, which stops the
	 * loop.
	 */
	private void setup(Context context){
		holder = this.getHolder();
		holder.addCallback(this);
	}

	public void run() {
		long startTime = System.nanoTime();
		Canvas canvas = null;
		CanvasScreen screen = new CanvasScreen();	
		while(running) {

			if ( holder.getSurface().isValid() && callback != null ) {
				// Nanoseconds become seconds: 16,000,000 ns gives 0.016. startTime only advances
				// when a frame is drawn, so time spent with an invalid surface lands in the next
				// delta.
				float deltaTime = (System.nanoTime()-startTime) / 1000000000.0f;
				startTime = System.nanoTime();

				callback.update(deltaTime);
				try {
					canvas = holder.lockCanvas();
					screen.canvas = canvas;
					synchronized(holder){
						callback.draw(screen);
					}
				}finally{
					// The canvas is posted only if it was locked, and the finally block posts it
					// even when draw throws.
					if ( canvas != null )
						holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	public IScreenBitmap createBitmap(Bitmap src) {
		return  new DummyScreenBitmap(src);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {		
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		this.OnPause();
	}
	
	public void OnPause(){		
		if (renderThread != null && running){
			running = false;
			boolean retry = true;
			// Interrupts are swallowed and the join is retried, so OnPause blocks until run has
			// returned.
			while(retry){
				try{
					renderThread.join();
					retry = false;
				}catch(InterruptedException e){
				}
			}
		}
	}
	
	public void OnResume() {
		// The guard keeps a repeated OnResume from starting a second render thread over the same
		// holder.
		if (!running){
			running = true;
			renderThread = new Thread(this);
			renderThread.start();
		}

	}


	public void addCallback(IRenderView.Callback callback) {
		this.callback = callback;
		
	}

	public View getView() {
		return this;
	}

	public void OnDestroy() {
		OnPause();
		callback = null;
		holder = null;
	}

}
