/*
 * Stores one blocked user's id as a row of the blockuser table, where the user_id column is marked
 * unique.
 */
package com.zentano.pcyinboentity.entity;

import com.zentano.pcdatabase.annotation.DbEntity;
import com.zentano.pcdatabase.annotation.DbFiled;

@DbEntity(tableName = BlockEntity.tableName)
public class BlockEntity {
    public static final String tableName = "blockuser";
    public static final String columnUserId = "user_id";
    @DbFiled(dbColumnName = columnUserId, isUnique = true)
    public long userId;


    /**
     * Two entries are equal exactly when their userId values match.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BlockEntity)) {
            return false;
        }

        BlockEntity obj = (BlockEntity) o;

        return obj.userId == this.userId;
    }

    @Override
    public int hashCode() {
        // XORs the high and low 32 bits, the same formula as Long.hashCode, which keeps it
        // consistent with equals.
        return (int) (userId ^ (userId >>> 32));
    }
}
