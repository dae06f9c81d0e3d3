/*
 * Declares signup by QQ or WeiXin; each takes profile data, the third-party openId and token,
 * optional device ids and an inviter id, and reports its result through the callback.
 */
package com.zentano.loginbase.register;

import com.zentano.pccommon.param.OnOperationCallback;

public interface IRegisterInterface {

    void registerByQq(String nickName, int gender, String openId, String token, String imei, String androidId, String mac, long inviteId, OnOperationCallback callback);

    void registerByWx(String nickName, int gender, String openId, String weixinToken, String imei, String androidId, String mac, long inviteId, OnOperationCallback callback);
}
