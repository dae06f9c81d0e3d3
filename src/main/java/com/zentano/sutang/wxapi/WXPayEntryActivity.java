/*
 * Handles WeChat Pay callbacks by relying on WXPayCallbackActivity, passing the request and
 * response straight to the superclass and supplying only the app ID.
 */
package com.zentano.sutang.wxapi;

import com.zentano.pclogin.common.Constants;
import com.zentano.pcpay.wxpay.WXPayCallbackActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXPayEntryActivity extends WXPayCallbackActivity {
    @Override
    public void onReq(BaseReq req) {
        super.onReq(req);
    }

    @Override
    public String getAppId() {
        return Constants.WX_APP_ID;
    }

    @Override
    public void onResp(BaseResp resp) {
        super.onResp(resp);
    }
}
