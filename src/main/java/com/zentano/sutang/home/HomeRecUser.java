/*
 * Wraps a recommended user with per-item display fields (mute, height). Two wrappers are equal
 * when their users are equal, which is how the home list drops duplicates.
 */
package com.zentano.sutang.home;

import androidx.annotation.Nullable;

import com.zentano.pcyinboentity.entity.UserEntity;

public class HomeRecUser {

    public UserEntity recUser;
    public boolean mute;
    public int height;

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
            HomeRecUser user = (HomeRecUser) obj;
            return recUser.equals(user.recUser);
        }

        return false;
    }
}
