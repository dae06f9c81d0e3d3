/*
 * Lists the three picking modes: album selection, camera capture and video.
 */
package com.zentano.pcphotopicker.option;

public enum PickerType {
    album,
    capture,
    video
}
