/*
 * Turns each MotionEvent into TouchEvent objects taken from a pool, one per pointer per sample,
 * and queues them in touchEventsBuffer on the UI thread. A consumer calls getTouchEvents to
 * receive them, and both sides lock on this instance. Events returned by one getTouchEvents call
 * are freed back to the pool on the next call, so callers must be done with them by then.
 */
package com.pelrezo.fotofoglite;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MultiTouchHandler implements TouchHandler {
	private Pool<TouchEvent> touchEventPool;
	private List<TouchEvent> touchEvents = new ArrayList<TouchEvent>();
	private List<TouchEvent> touchEventsBuffer = new ArrayList<TouchEvent>();

	public MultiTouchHandler(View view) {
		Pool.PoolObjectFactory<TouchEvent> factory = new Pool.PoolObjectFactory<TouchEvent>() {
			public TouchEvent createObject() {
				return new TouchEvent();
			}
		};
		touchEventPool = new Pool<TouchEvent>(factory, 255);
		view.setOnTouchListener(this);
	}

	public boolean onTouch(View v, MotionEvent event) {
		int historySize = event.getHistorySize();
		int pointerCount = event.getPointerCount();
		// Masking drops the pointer index from getAction, so a second finger's down or up equals
		// ACTION_POINTER_DOWN/UP whichever finger it is.
		int eventType = event.getAction() & MotionEvent.ACTION_MASK;
		// A second finger going down or up acts on its own pointer; the others only move.
		boolean pointerAction = eventType == MotionEvent.ACTION_POINTER_DOWN
				|| eventType == MotionEvent.ACTION_POINTER_UP;

		int h;
		int p;
		
		// process historical events (if applicable)
		for (h = 0; h < historySize; h++) {
			// Historical samples go out before current ones to keep time order.
			for (p = 0; p < pointerCount; p++) {
				pushTouchEvent(	pointerAction && p != event.getActionIndex() ? MotionEvent.ACTION_MOVE : eventType,
								event.getPointerId(p), 
								event.getHistoricalX(p, h),
								event.getHistoricalY(p, h),
								event.getHistoricalSize(p, h),
								event.getHistoricalPressure(p, h),
								event.getHistoricalEventTime(h) );
			}
		}

		// process current event
		for (p = 0; p < pointerCount; p++) {
			// Example: an ACTION_MOVE carrying 2 pointers and 3 historical samples queues 3*2 + 2
			// = 8 events.
			pushTouchEvent(	pointerAction && p != event.getActionIndex() ? MotionEvent.ACTION_MOVE : eventType, 
							event.getPointerId(p), 
							event.getX(p), 
							event.getY(p),
							event.getSize(p), 
							event.getPressure(p),
							event.getEventTime() );	
		}

		return true;
	}

	private synchronized void pushTouchEvent(	int eventType, 
												int id, 
												float x, 
												float y, 
												float size,
												float pressure,
												long timestamp) {

		TouchEvent touchEvent = touchEventPool.newObject();

		touchEvent.pointer = id;
		// Coordinates are truncated to whole pixels.
		touchEvent.x = (int) x;
		touchEvent.y = (int) y;
		touchEvent.size = size;
		touchEvent.pressure = pressure;
		touchEvent.timestamp = timestamp;

		// Any other action is not buffered.
		switch (eventType) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			// touch down
			touchEvent.type = TouchEvent.TOUCH_DOWN;
			touchEventsBuffer.add(touchEvent);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// dragged
			touchEvent.type = TouchEvent.TOUCH_DRAGGED;
			touchEventsBuffer.add(touchEvent);
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL: {
			// touch up
			touchEvent.type = TouchEvent.TOUCH_UP;
			touchEventsBuffer.add(touchEvent);
			break;
		}

		}
	}

	/**
	 * Frees the previous batch, moves everything buffered since then into touchEvents and empties
	 * the buffer. The same list object is returned each time and is refilled by the next call.
	 */
	public List<TouchEvent> getTouchEvents() {
		synchronized (this) {
			int len = touchEvents.size();
			for (int i = 0; i < len; i++)
				touchEventPool.free(touchEvents.get(i));
			touchEvents.clear();
			touchEvents.addAll(touchEventsBuffer);
			touchEventsBuffer.clear();
			return touchEvents;
		}
	}
}
