/*
 * Reports a newly picked avatar path or a changed age from an edit screen.
 */
package com.zentano.sutang.editdata;

public interface OnDataChangedListener {
    void onAvatarSelected(String path);

    void onAgeChanged(int age);
}
