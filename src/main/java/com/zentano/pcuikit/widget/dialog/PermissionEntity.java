/*
 * Holds one permission row's text and state for PermissionDialog, which picks the row's icon from
 * the state.
 */
package com.zentano.pcuikit.widget.dialog;

public class PermissionEntity {

    public static final int PERMISSION_NONE = -1;
    public static final int PERMISSION_FORBID = 0;
    public static final int PERMISSION_PASS = 1;

    public int state = PERMISSION_NONE;
    public String text;

}
