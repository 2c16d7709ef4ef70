package com.pelrezo.fotofoglite;

/**
 * Class to store touch events
 *
 */
public class TouchEvent {

    public static final int TOUCH_DOWN = 0;
    public static final int TOUCH_UP = 1;
    public static final int TOUCH_DRAGGED = 2;
    
    public int type;                            // event type (TOUCH_DOWN,TOUCH_UP, TOUCH_DRAGGED)
    public float pressure;                      // event pressure
    public float size;                          // event touch size
    public int x;                               // event x position
    public int y;                               // event y position
    public int pointer;                         // event pointer id
    public double timestamp;
    
    /**
     * Copy constructor
     */
    public TouchEvent (TouchEvent event) {
        // Delegates to copy, so the new event starts as a field-by-field duplicate.
        copy(event);
    }
    
    /**
     * Constructor
     */
    public TouchEvent() {        
    }

    /**
     * Overwrites all seven fields from event, which must not be null; this instance keeps no
     * reference to it afterwards.
     */
    public void copy (TouchEvent event) {
        this.type = event.type;
        this.pressure = event.pressure;
        this.size = event.size;
        this.x = event.x;
        this.y = event.y;
        this.pointer = event.pointer;
        this.timestamp = event.timestamp;
    }
}
