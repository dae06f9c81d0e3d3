/*
 * Base task that checks two preconditions before the real work: an active network connection and a
 * logged-in user read from the user database. It then turns the ThreadResult into calls on an
 * OnOperationCallback. onExecute returns null when both checks pass, and a failed check returns a
 * result with a nonzero code. onFinish always reports the code and message first, then sends a
 * data map to onSuccessResult only when the code is 0.
 */
package com.zentano.pccommon.thread;

import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.IDatabaseService;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcdatabase.IPcDatabase;
import com.zentano.pcdatabase.param.QueryParam;
import com.zentano.pcyinboentity.YinboConfig;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.util.IEntityUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PcThreadTask<T> implements ThreadTask {
    private OnOperationCallback callback;
    private boolean needNetwork = false;
    /**
     * This field is filled only when needLogin is true and the lookup succeeds, and it stays null
     * otherwise.
     */
    protected UserEntity loginUser = null;
    private boolean needLogin = false;

    public PcThreadTask(boolean needNetwork, boolean needLogin, OnOperationCallback callback) {
        this.needNetwork = needNetwork;
        this.needLogin = needLogin;
        this.callback = callback;
    }

    @Override
    public void beforeExecute() {
        ApiUtil.callbackBeforeOperation(callback);
    }

    @Override
    public ThreadResult onExecute() {

        // network connect check.
        if (needNetwork && !ApiUtil.isNetworkConnected()) {
            // The network check comes first, so with no connection the login lookup never runs and
            // loginUser keeps its earlier value.
            return new ThreadResult(-1, "Network is not connected", null);
        }

        // check login param.
        if (needLogin) {
            loginUser = getLoginUser();
            if (loginUser == null) {
                return new ThreadResult(1006, "current login user is null", null);
            }
        }

        // A null return means no precondition failed, not that a result exists.
        return null;
    }

    @Override
    public void onFinish(ThreadResult result) {
        if (callback == null) {
            return;
        }

        // The finish callback runs for every result, so on success the callback gets
        // onOperationFinish before onSuccessResult.
        ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(), callback);

        if (!result.isRetSuccess()) {
            return;
        }

        // The map always holds code, and holds message only when it is non-null. A List payload
        // goes under list and any other payload under data. For example, a result (0, "ok", [a,
        // b]) gives {code=0, message=ok, list=[a, b]}.
        Map<String, Object> retMap = new HashMap<String, Object>();
        retMap.put("code", result.getRetCode());

        String retMsg = result.getRetMsg();
        if (retMsg != null) {
            retMap.put("message", retMsg);
        }

        Object retObj = result.getResult();
        if (retObj != null) {
            if (retObj instanceof List) {
                retMap.put("list", retObj);
            } else {
                retMap.put("data", retObj);
            }
        }

        callback.onSuccessResult(retMap);
    }

    /**
     * Returns null when the database service, the user database or any matching row is missing.
     */
    private UserEntity getLoginUser() {
        IDatabaseService servicer = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
        if (servicer != null) {
            IPcDatabase userDb = servicer.getDatabase(YinboConfig.USER_DB_NAME);
            if (userDb != null) {
                QueryParam param = new QueryParam();
                // skip users whose login_state is 0 or 5
                param.setSelection(UserEntity.columnLoginState + " != " + IEntityUtils.LOGIN_STATE_NONE +
                        " and " + UserEntity.columnLoginState + " != " + IEntityUtils.LOGIN_STATE_VISITOR);
                List list = userDb.query(param, UserEntity.class);
                if (list != null && !list.isEmpty()) {
                    ((UserEntity) list.get(0)).initList();
                    // When several users match, only the first row returned is used, after
                    // initList has been called on it.
                    return (UserEntity) list.get(0);
                }
            }
        }
        return null;
    }
}
