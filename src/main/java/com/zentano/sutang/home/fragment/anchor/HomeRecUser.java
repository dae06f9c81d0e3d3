/*
 * Wraps a UserEntity for the anchor grid with height and mute fields, and bases equality on the
 * wrapped user so that AnchorFragment can drop duplicates.
 */
package com.zentano.sutang.home.fragment.anchor;

import androidx.annotation.Nullable;

import com.zentano.pcyinboentity.entity.UserEntity;

public class HomeRecUser {

    public UserEntity recUser;
    public int height;
    public boolean mute;

    public HomeRecUser(UserEntity user) {
        recUser = user;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof HomeRecUser)) {
            return false;
        }
        // A wrapper with a null user equals nothing, not even itself.
        if (recUser != null) {
            HomeRecUser other = (HomeRecUser) obj;
            return recUser.equals(other.recUser);
        }
        return false;
    }
}
