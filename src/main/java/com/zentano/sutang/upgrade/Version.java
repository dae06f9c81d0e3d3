/*
 * Three integer version-type constants, which VersionUtils appends to the ignored-version
 * preference key. The source-only Type annotation lets lint limit annotated int parameters to
 * these values.
 */
package com.zentano.sutang.upgrade;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface Version {
    int VERSION_TYPE_SETTING = 1;
    int VERSION_TYPE_PERSONAL = 2;
    int VERSION_TYPE_HOME = 3;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            VERSION_TYPE_SETTING,
            VERSION_TYPE_PERSONAL,
            VERSION_TYPE_HOME
    })
    @interface Type {
    }
}
