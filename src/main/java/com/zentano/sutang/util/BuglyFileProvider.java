/*
 * Android FileProvider subclass that adds no behavior of its own and differs from FileProvider
 * only in its class name.
 */
package com.zentano.sutang.util;

import android.support.v4.content.FileProvider;

public class BuglyFileProvider extends FileProvider {
}
