/*
 * Names the local databases and their schema versions, and lists which entity classes belong to
 * each. There is one shared user database and one data database per user.
 */
package com.zentano.pcyinboentity;

import com.zentano.pcyinboentity.entity.BlockEntity;
import com.zentano.pcyinboentity.entity.ChatEntity;
import com.zentano.pcyinboentity.entity.MsgEntity;
import com.zentano.pcyinboentity.entity.UserEntity;

public class YinboConfig {

    public static final String USER_DB_NAME = "user.db";
    public static final int userDbVersion = 7;

    public static final String DATA_DB_NAME_PREFIX = "data";
    public static final int dataDbVersion = 3;

    public static Class<?>[] getUserDbClass() {
        // A new array is returned on each call, so a caller can change it without affecting later
        // calls.
        return new Class<?>[]{UserEntity.class};
    }

    public static Class<?>[] getDataDbClass() {
        return new Class<?>[]{MsgEntity.class, ChatEntity.class, BlockEntity.class};
    }

    /**
     * For example, userId 42 gives "data_42.db". A null id gives null, so callers must check the
     * result before opening anything.
     */
    public static String getDataDbName(Long userId) {
        if (userId == null) {
            return null;
        }
        return DATA_DB_NAME_PREFIX + "_" + userId + ".db";
    }

}
