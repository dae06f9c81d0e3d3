/*
 * Receives the user entity as it was before an update and as it is after.
 */
package com.zentano.pcuser;

import com.zentano.pcyinboentity.entity.UserEntity;

public interface IUserUpdateListener {
    void onUserUpdate(UserEntity oldUser, UserEntity newUser);
}
