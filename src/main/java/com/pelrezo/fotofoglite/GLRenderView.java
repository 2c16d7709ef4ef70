/*
 * Renders through OpenGL ES 1.0 on GLSurfaceView's own thread. onSurfaceCreated enables blending
 * and texturing. onSurfaceChanged sets a pixel-unit orthographic projection and gives the surface
 * size to the shared GLScreen. onDrawFrame clears, measures the seconds since the previous frame,
 * then calls the callback's update and draw with that GLScreen carrying the current GL handle.
 * setup leaves the view paused, so frames start only after OnResume. createBitmap returns
 * GLBitmap, which GLScreen casts bitmaps back to.
 */
package com.pelrezo.fotofoglite;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderView extends GLSurfaceView implements IRenderView, GLSurfaceView.Renderer {
	
	private Callback callback;
	private GLScreen glscreen = new GLScreen();
	/**
	 * nanoTime of the previous frame. OnResume resets it so a paused span is not counted.
	 */
	private long startTime = 0;
	
	public GLRenderView(Context context) {
		super(context);
		setup(context);
	}
	
	public GLRenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	private void setup(Context context){
		setEGLConfigChooser(false);
		setRenderer(this);
		this.onPause();
	}
	
	public void addCallback(Callback callback) {
		this.callback = callback;

	}

	public IScreenBitmap createBitmap(Bitmap src) {
		return new GLBitmap(src);
	}

	public void onDrawFrame(GL10 gl) {
		// Example: 33,000,000 ns since the last frame gives a deltaTime of 0.033.
		float deltaTime = (System.nanoTime()-startTime) / 1000000000.0f;
		startTime = System.nanoTime();
		// The GL handle is refreshed every frame before draw, so GLScreen always issues calls on
		// this frame's context.
		glscreen.gl = gl;
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT|GL10.GL_DEPTH_BUFFER_BIT);				
		if(callback != null){
			callback.update(deltaTime);
			callback.draw(glscreen);
		}
		
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if(height == 0) { //Avoid a zero height
		height=1;
		} 

		// GLScreen uses this height to flip y coordinates, and the clamped value keeps the
		// projection from having zero extent.
		glscreen.setWidth(width);
		glscreen.setHeight(height);
		gl.glViewport(0, 0, width, height); //Reset The Current Viewport 
		gl.glMatrixMode(GL10.GL_PROJECTION); //Select The Projection Matrix 
		gl.glLoadIdentity(); //Reset The Projection Matrix
		//Orthographic projection in screen pixels
		gl.glOrthof(0, width, 0, height, 1.0f, -1.0f);
		// The method ends in model-view mode, which GLBitmap.draw relies on for its glLoadIdentity
		// and glTranslatef.
		gl.glMatrixMode(GL10.GL_MODELVIEW); //Select The Modelview Matrix
		gl.glLoadIdentity();	
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glEnable(GL10.GL_BLEND);
		// Blending by source alpha is what lets the alpha GLBitmap takes from the Paint fade the
		// image.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glShadeModel(GL10.GL_SMOOTH); //Enable Smooth Shading
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f); //Black Background
		gl.glClearDepthf(1.0f); //Depth Buffer Setup
		gl.glEnable(GL10.GL_DEPTH_TEST); //Enables Depth Testing
		gl.glDepthFunc(GL10.GL_LEQUAL); //The Type Of Depth Testing To Do
		//Really Nice Perspective Calculations
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);		
	}


	public void OnPause() {
		super.onPause();
	}

	public void OnResume() {
		// The clock is reset before rendering resumes so the first deltaTime does not include the
		// time spent paused.
		startTime = System.nanoTime();
		super.onResume();
	}


	public View getView() {
		return this;
	}


	public void OnDestroy() {
		this.callback = null;
		this.glscreen = null;
		
	}

}
