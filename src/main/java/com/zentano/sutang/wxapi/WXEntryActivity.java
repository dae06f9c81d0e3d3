/*
 * Receives WeChat SDK callbacks in an activity that shows only an empty View. onCreate creates and
 * registers the IWXAPI with the app ID and hands the launching intent to handleIntent.
 * handleIntent then calls back onReq or onResp on this activity, and onNewIntent does the same for
 * intents delivered to an existing instance. onResp sends login responses to onAuthCallback and
 * share responses to onShareCallback, and each of those finishes the activity when it is done.
 */
package com.zentano.sutang.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zentano.pclogger.Logger;
import com.zentano.pclogin.PcLogin;
import com.zentano.pclogin.common.Constants;
import com.zentano.pclogin.share.ShareHelper;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.sutang.platformbinding.PfBindActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private static String TAG = "MicroMsg.WXEntryActivity";

	/**
	 * These match the values returned by resp.getType() and choose the handler in onResp.
	 */
	private static final int RETURN_MSG_TYPE_LOGIN = 1;
	private static final int RETURN_MSG_TYPE_SHARE = 2;
	
    private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(new View(this));

		api = WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID, false);
		api.registerApp(Constants.WX_APP_ID);
		
		// Exceptions from handling the launch intent are printed and swallowed, so a bad intent
		// leaves the empty activity open instead of crashing it.
		try {
			Intent intent = getIntent();
			api.handleIntent(intent, this);
		} catch (Exception e) {
		    e.printStackTrace();
        }
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

        // Replacing the stored intent makes later getIntent() calls return this newer intent
        // instead of the one that created the activity.
        setIntent(intent);
		api.handleIntent(intent, this);
	}

    @Override
    public void onReq(BaseReq req) {
		
	}

    @Override
    public void onResp(BaseResp resp) {
		Logger.i(TAG + "::onResp resp = " + resp + " type = " + resp.getType() + " code = " + resp.errCode + " str = " + resp.errStr);
		
		String result = null;

		switch (resp.getType()) {
            case RETURN_MSG_TYPE_LOGIN:
                // The cast relies on login-type responses being SendAuth.Resp, which carries the
                // code and state read below.
                onAuthCallback((SendAuth.Resp) resp);
                break;

            case RETURN_MSG_TYPE_SHARE:
                onShareCallback(resp);
                break;

            // Other response types do nothing here, so the activity is not finished by this
            // method.
            default:
                break;
		}

        if (!TextUtils.isEmpty(result)) {
            ToastUtils.toastNormal(result);
            finish();
        }
    }

    /**
     * Maps errCode onto the share helper's status codes: 0 for success, 2 for a user cancel, and 1
     * for both a denial and any other error.
     */
    private void onShareCallback(BaseResp resp) {
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                ShareHelper.getInstance().wxShareResult(0, "success");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                ShareHelper.getInstance().wxShareResult(2, "cancel");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                ShareHelper.getInstance().wxShareResult(1, "share be rejected");
                break;
            default:
                ShareHelper.getInstance().wxShareResult(1, "other reason");
                break;
        }
        // The guard avoids calling finish() on an activity that is already finishing.
        if (!isFinishing()) {
            finish();
        }
    }

    private void onAuthCallback(SendAuth.Resp resp) {
        // The text is used only for logging. Error codes other than OK, cancel and denied keep the
        // plain prefix followed by the code.
        String result = "授权 " + resp.code;
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = "授权成功 " + resp.code;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "授权取消 " + resp.code;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "授权被拒绝 " + resp.code;
                break;
        }

        Logger.i("微信授权结果: " + result);

        // Only a successful response is routed, and the choice depends on the state string sent
        // with the request. A state that matches none of the three branches falls through to
        // finish like an error.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            // A cancelled, denied or failed authorization only finishes.
        } else if (TextUtils.equals(resp.state, PcLogin.WX_STATE_LOGIN)) {
            PcLogin.onWxAuthSuccess(this, resp.code);
        } else if (TextUtils.equals(resp.state, PcLogin.WX_STATE_LOGIN_SERVICE)) {
            PcLogin.onWxServiceAuthSuccess(resp.code);
        } else if (TextUtils.equals(resp.state, PfBindActivity.WX_STATE)) {
            // The binding screen receives the auth code, and this activity then finishes behind
            // it.
            PfBindActivity.start(this, resp.code);
        }

        if (!isFinishing()) {
            finish();
        }
    }
}
