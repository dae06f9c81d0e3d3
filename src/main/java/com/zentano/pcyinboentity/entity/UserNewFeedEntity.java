/*
 * Maps one row of the user_new_feed table, holding a user's id, the id and creation time of a feed
 * item, and read and deleted flags, all as plain public fields.
 */
package com.zentano.pcyinboentity.entity;

import com.zentano.pcdatabase.annotation.DbEntity;
import com.zentano.pcdatabase.annotation.DbFiled;

/**
 * userId is the only column marked unique, so each user has one row describing a single feed item.
 */
@DbEntity(tableName = UserNewFeedEntity.tableName)
public class UserNewFeedEntity {

    public static final String tableName = "user_new_feed";
    public static final String columnUserId = "user_id";
    public static final String columnCreateTime = "create_time";
    public static final String columnFeedId = "feed_id";
    public static final String columnIsRead = "is_read";
    public static final String columnIsDelete = "is_delete";

    // 用户id
    @DbFiled(dbColumnName = columnUserId, isUnique = true)
    public long userId;

    // 最新发布时间
    @DbFiled(dbColumnName = columnCreateTime)
    public long createTime;

    // 视频id
    @DbFiled(dbColumnName = columnFeedId)
    public long feedId;

    // 是否已读
    @DbFiled(dbColumnName = columnIsRead)
    public boolean isRead = false;

    // 是否已删除
    @DbFiled(dbColumnName = columnIsDelete)
    public boolean isDelete = false;

}
