/*
 * Uploads an Android Bitmap as an OpenGL ES 1.0 texture and draws it as one textured quad. The
 * constructor copies the source into a larger bitmap whose sides are powers of two, recycles the
 * source, and fills buffers so the quad is the image's pixel size and samples only the copied
 * region. draw applies the Paint's alpha, uploads the texture when dirty is set (it is set from
 * construction on), then translates to the start point and draws a four-vertex triangle strip.
 * setDirty forces another upload on the next draw.
 */
package com.pelrezo.fotofoglite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLBitmap implements IScreenBitmap {

	/**
	 * Only x and y are overwritten by setVertices, and z stays 0. The order bottom-left, top-left,
	 * bottom-right, top-right is what makes a GL_TRIANGLE_STRIP cover the rectangle.
	 */
	private float[] vertices = { -1.0f,-1.0f,0.0f, //V1 - bottom left 
			-1.0f, 1.0f,0.0f, //V2 - top left 
			1.0f,-1.0f,0.0f, //V3 - bottom right 
			1.0f, 1.0f,0.0f //V4 - top right 
	};

	/**
	 * Each pair belongs to the vertex in the same position above. setVertices rescales these to
	 * the image's share of the padded bitmap.
	 */
	private float[] texture = {
			//Mapping coordinates for the vertices
			0.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 1.0f,
			1.0f, 0.0f
	};

	/**
	 * Direct buffers in native byte order, as glVertexPointer and glTexCoordPointer need.
	 */
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;
	private int textures[];
	private int width;
	private int height;
	/**
	 * Alpha of the last Paint seen. A different alpha marks the texture dirty.
	 */
	int alpha;
	Bitmap bitmap;
	boolean dirty;
	
	
	public GLBitmap(Bitmap src){
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4); 
		byteBuffer.order(ByteOrder.nativeOrder()); 
		vertexBuffer = byteBuffer.asFloatBuffer();
		
		ByteBuffer bb  = ByteBuffer.allocateDirect(texture.length * 4);
		bb.order(ByteOrder.nativeOrder()); 
		textureBuffer = bb.asFloatBuffer();
		
		width = src.getWidth();
		height = src.getHeight();
		
		// Texture size is rounded up to a power of two
		int w = 256;
		int h = 256;
		
		// Doubling from 256 up: a 300 px side becomes 512, a 200 px side stays 256, a 1000 px side
		// becomes 1024.
		for (; w<src.getWidth(); w *= 2);
		for (; h<src.getHeight(); h *= 2);
	
		bitmap = Bitmap.createBitmap(w, h, src.getConfig());
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(src, 0, 0, null);
		// The source is recycled here, so the caller must not use the Bitmap it passed in.
		src.recycle();
		Utils.gc();
		dirty = true;
		setVertices(width, height);
	}
	
	/**
	 * The quad spans x 0..width and y -height..0, so after the translate in draw the image extends
	 * downward from the start point on GL's upward y axis.
	 */
	private void setVertices(float width, float height){
		vertices[0] = 0.0f;  // bottom left x
		vertices[1] = -height; // bottom left y
		vertices[3] = 0.0f; //top left x
		vertices[4] = 0.0f;  // top left y
		vertices[6] = width; // bottom right x
		vertices[7] = -height; // bottom right y
		vertices[9] = width; // top right x
		vertices[10] = 0.0f; // top right y
		vertexBuffer.put(vertices); //Write data into the buffer 
		vertexBuffer.position(0); //Rewind
		texture[0] = 0.0f;
		// Float division, because the parameters are floats. A 300x200 image in a 512x256 bitmap
		// gives t = 200/256 = 0.78125 and s = 300/512 = 0.5859375. Top vertices take t = 0, so
		// bitmap row 0 appears at the top of the quad.
		texture[1] = height / bitmap.getHeight();
		texture[2] = 0.0f; 
		texture[3] = 0.0f;
		texture[4] = width / bitmap.getWidth();
		texture[5] = texture[1]; 
		texture[6] = texture[4];
		texture[7] = 0.0f;
		textureBuffer.put(texture); 
		textureBuffer.position(0); 
	}
	
	private void refresh(GL10 gl){
		// The texture name is generated only once. Later refreshes rebind it and replace its
		// image.
		if(textures == null){
			textures = new int[1];
			gl.glGenTextures(1, textures, 0);
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
				GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
        		GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	}
	
	public void draw(GL10 gl, float startX, float startY, Paint p){
		
		if(p != null){
			// Paint alpha 0..255 is scaled to 0..1, so 128 gives about 0.502. With a null Paint
			// the last GL color stays in effect.
			gl.glColor4f(1.0f, 1.0f, 1.0f, p.getAlpha()/255f);
			if ( p.getAlpha() != alpha )
				dirty = true;
			alpha = p.getAlpha();
		}
		
		if(dirty){
			refresh(gl);
			dirty = false;
		}
		
		// The identity reset keeps translations from piling up across bitmaps. This relies on the
		// model-view matrix being current, which GLRenderView leaves selected.
		gl.glLoadIdentity(); //Reset the model-view matrix 
		gl.glTranslatef(startX, startY, 0.0f);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY); //Enable vertex-array and define its buffer 
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY); 
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer); 
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer); 
		// 12 floats / 3 components = 4 vertices.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3); 
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY); //Disable vertex-array and texture
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
	
	/**
	 * Width and height are the original image size, not the padded texture size.
	 */
	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}


	public Bitmap getBitmap() {
		return bitmap;
	}

	public void recycle() {
		if ( bitmap != null )
			bitmap.recycle();
		bitmap = null;
		Utils.gc();
	}

	public void setDirty() {
		dirty = true;
	}
}
