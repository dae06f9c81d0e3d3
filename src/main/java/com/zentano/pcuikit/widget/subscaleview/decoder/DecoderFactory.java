/*
 * Supplies decoder instances on demand through make(), which may fail with any of the declared
 * reflection exceptions.
 */
package com.zentano.pcuikit.widget.subscaleview.decoder;

import android.support.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;

/**
 * Factory that creates decoder instances.
 */
public interface DecoderFactory<T> {
    @NonNull
    T make() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;
}
