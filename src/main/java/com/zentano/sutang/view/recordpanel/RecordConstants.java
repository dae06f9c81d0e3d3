/*
 * Integer codes for the overlay's expansion direction, passed to setDirection, and for selecting
 * which recorder type the panel uses.
 */
package com.zentano.sutang.view.recordpanel;

public interface RecordConstants {

    int DIRECTION_QUADRANT_RIGHT_TOP = 1;
    int DIRECTION_QUADRANT_LEFT_TOP = 2;
    int DIRECTION_QUADRANT_LEFT_BOTTOM = 3;
    int DIRECTION_QUADRANT_RIGHT_BOTTOM = 4;
    int DIRECTION_QUADRANT_RIGHT = 5;
    int DIRECTION_QUADRANT_TOP = 6;
    int DIRECTION_QUADRANT_LEFT = 7;
    int DIRECTION_QUADRANT_BOTTOM = 8;
    int DIRECTION_SCALE = 9;

    int TYPE_MEDIA_RECORD_MANAGER = 1;
    int TYPE_RECORD_MANAGER = 2;

}
