/*
 * Draws a drop that drifts across a canvas, one circle per call to draw, erasing it from the
 * destination through DST_OUT. Its speed is 2 mm per unit of time at 9.8 along the gravity vector,
 * times random factors redrawn every 2 to 6 seconds. Low-pass filters smooth the motion and
 * radius.
 */
package com.pelrezo.fotofoglite;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.Random;

public class DropDrawer {

  private Paint paint;
  private float x,y;
  private float speed;
  private int dpi;
  private Canvas canvas;
  
  private Random random;

  private float rX = 1.0f;
  private float rY = 1.0f;
  private float rR = 1.0f;
  
  private float cumulativeTime;
  private float nextRandom;
  
  static final float MAX_SPEED = 2.0f;
  static final float MAX_DROP_SIZE = 0.5f;

  /* Low pass filters */
  LowPassFilter filterX = new LowPassFilter(0.3f);
  LowPassFilter filterY = new LowPassFilter(0.3f);
  LowPassFilter filterR = new LowPassFilter(0.8f);
  LowPassFilter filterR2 = new LowPassFilter(2.0f);
  
  public DropDrawer(Canvas arg_canvas, int arg_dpi,int arg_x, int arg_y)
  {
    canvas = arg_canvas;
    x = arg_x;
    y = arg_y;
    paint = new Paint();
    // erases the drawn circle from the destination
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    
    paint.setAntiAlias(true);

    dpi = arg_dpi;

    speed = mmToPixels(MAX_SPEED);
    random = new Random();

  }

  public void setPaint(Paint arg_paint) {
    paint = arg_paint;
  }

  /**
   * 25.4 mm to the inch: at 254 dpi, 1 mm is 10 pixels.
   */
  private float mmToPixels(float mm)
  {
    return mm*(float)dpi / 25.4f;
  }
  
  private float randomBetween(float min, float max) {
    return (min+ ((max-min)*random.nextFloat()));
  }
  
  /**
   * Returns false and draws nothing once the drop reaches the canvas's right or bottom edge.
   */
  public boolean draw(float dt, float[] g)
  {
    boolean result = true;
    float dX = speed*dt*(g[0]/9.8f);
    float dY = speed*dt*(g[1]/9.8f);
    
    //real time filtering
    float r = filterR2.apply(mmToPixels(MAX_DROP_SIZE/2.0f), dt);

    cumulativeTime += dt;
    // Both counters start at 0, so the first call with positive dt draws the random factors.
    if (cumulativeTime>nextRandom) {
      cumulativeTime = 0; 
      rX = randomBetween(0.5f, 1.5f);
      rY = randomBetween(0.5f, 1.5f);
      rR = randomBetween(-0.6f,0.1f);
      nextRandom = randomBetween(2.0f, 6.0f); 
    }    

    dX *= rX;
    dY *= rY;
    
    // x moves against g[0] while y moves along g[1].
    x -= filterX.apply(dX, dt);
    y += filterY.apply(dY, dt);
    r += filterR.apply(rR*r, dt);

    if (x<canvas.getWidth() && y<canvas.getHeight())
      canvas.drawCircle(x, y, r, paint);
    else
      result=false;
    
    return result;
  }
}
