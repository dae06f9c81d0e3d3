/*
 * Keeps the stored user record and the session services in step with login and logout.
 * insertUerToDb saves one user through the database service. initLogin first saves the user, then
 * runs a switch-over sequence: initialize the user database with the app context, make the user
 * current, refresh the activity configuration, reset chat, quit TCP, re-initialize chat with the
 * LoginConstant storage values, and restart TCP with the LoginConstant host and port. initLogout
 * runs the same sequence without saving, and passes false to initManager where initLogin passes
 * true.
 */
package com.zentano.loginbase.common;

import com.zentano.loginbase.LoginManager;
import com.zentano.pcchat.PcChatManager;
import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.configure.ActivityConfigure;
import com.zentano.pccommon.service.IDatabaseService;
import com.zentano.pcdatabase.IPcDatabase;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.YinboConfig;
import com.zentano.pcyinboentity.entity.UserEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户帮助类
 */
public class UserHelper {

    /**
     * 数据插入数据库
     */
    public static void insertUerToDb(UserEntity user) {
        // A null user is ignored and nothing is written.
        if (null == user) {
            return;
        }

        // If the database service is unavailable, the save is skipped and no error is reported to
        // the caller.
        IDatabaseService database = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
        if (database == null) {
            return;
        }
        IPcDatabase pcDatabase = database.getDatabase(YinboConfig.USER_DB_NAME);
        // The insert API takes a list, so the single user is wrapped in a one-element list sized
        // exactly for it.
        List<UserEntity> list = new ArrayList<>(1);
        list.add(user);
        // Requests replace-on-conflict insertion, so logging in again with the same user writes
        // over the stored row instead of adding another.
        pcDatabase.insert(list, IPcDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT);
    }

    /**
     * 登陆时
     */
    public static void initLogin(UserEntity user) {
        // The save runs before the user database is initialized and the user is made current, so
        // the record exists by then; initLogout leaves this step out.
        insertUerToDb(user);
        //初始化数据库
        PcUserManager.getInstance().initDataBase(LoginManager.getInstance().getAppContext());
        //设置当前用户
        PcUserManager.getInstance().setCurrentUser(user);
        //设置当前活动
        new ActivityConfigure().onGetHasActivity();
        //重置IM
        PcChatManager.getInstance().getChatInterface().resetManager();
        //tcp 退出
        PcChatManager.getInstance().getChatInterface().quitTcp();
        //im init
        PcChatManager.getInstance().getChatInterface()
                .initManager(LoginConstant.ALIYUN_BUCKET_NAME, LoginConstant.ALIYUN_ENDPOINT, true, null);
        //im tcp init
        PcChatManager.getInstance().getChatInterface().initTcp(LoginConstant.TCP_HOST, LoginConstant.TCP_PORT);
    }

    /**
     * 登出时
     */
    public static void initLogout(UserEntity user) {
        //初始化数据库
        PcUserManager.getInstance().initDataBase(LoginManager.getInstance().getAppContext());
        //设置当前用户
        PcUserManager.getInstance().setCurrentUser(user);
        //设置当前活动
        new ActivityConfigure().onGetHasActivity();
        //重置IM
        PcChatManager.getInstance().getChatInterface().resetManager();
        //tcp 退出
        PcChatManager.getInstance().getChatInterface().quitTcp();
        //im init
        PcChatManager.getInstance().getChatInterface()
                .initManager(LoginConstant.ALIYUN_BUCKET_NAME, LoginConstant.ALIYUN_ENDPOINT, false, null);
        //im tcp init
        PcChatManager.getInstance().getChatInterface().initTcp(LoginConstant.TCP_HOST, LoginConstant.TCP_PORT);
    }

}
