/*
 * Base QQ SDK listener that turns each completion into one doOnComplete(object, code) call. The
 * response's "ret" field becomes the code, and a null or non-JSON response becomes QQ_ERROR.
 * Errors and cancellations are only logged.
 */
package com.zentano.pclogin.login.main;

import com.zentano.pclogger.Logger;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class QQUiListenr implements IUiListener {

    public final static int QQ_OK = 0;

    public final static int QQ_ERROR = -5;
    //用户没有对该api进行授权（请用户重新走登录、授权流程，对该api进行授权）
    public final int QQERRORCODE_NOPERMISSION = 100030;
    //登录态不稳定(请重试，若仍然失败请引导用户走重新登录流程)
    public final int QQERRORCODE_UNSTABLEETWORD = -30001;
    public static final String SCOPE = "get_simple_userinfo";

    @Override
    public void onComplete(Object o) {
        if (null == o) {
            doOnComplete(o, QQ_ERROR);
        } else {
            try {
                // The object is reparsed from toString(), so subclasses receive a fresh
                // JSONObject. For example, {"ret":0,...} gives code 0, which is QQ_OK.
                JSONObject jo = new JSONObject(o.toString());
                int Return = jo.getInt("ret");
                doOnComplete(jo, Return);
            } catch (JSONException e) {
                // On a parse failure the raw object is passed on, not a JSONObject.
                doOnComplete(o, QQ_ERROR);
                Logger.e(e.toString());
            }
        }

    }

    protected abstract void doOnComplete(Object o, int Code);

    @Override
    public void onError(UiError uiError) {
        Logger.w("qqLogin onError  errorDetail = " + uiError.errorDetail);

    }

    @Override
    public void onCancel() {
        Logger.i("qqLogin onCancel");

    }
}
