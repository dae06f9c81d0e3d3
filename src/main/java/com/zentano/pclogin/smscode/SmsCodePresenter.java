/*
 * Drives an SMS-code phone sign-in screen. It asks the login service to send a code, verifies the
 * code the user typed, and after a successful check routes to either phone login or the
 * registration flow according to mRegisterState. Each request goes through LoginManager with an
 * OnOperationCallback, and the callback turns result codes into calls on the attached view. Every
 * view call is null-checked because the view can be detached before a callback arrives. While
 * mRegisterState stays at CHECKREGIST_ERROR, both resending and a successful verification take the
 * register-check branch instead.
 */
package com.zentano.pclogin.smscode;

import com.zentano.loginbase.LoginManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pclogger.Logger;
import com.zentano.pclogin.register.RegisterDataHelper;
import com.zentano.pcuikit.mvp.BasePresenter;

import java.util.Map;

public class SmsCodePresenter extends BasePresenter<ISmsCodeContract.ISmsCodeView> implements ISmsCodeContract.ISmsCodePresenter {
    private static final int CHECK_REGIST = 1;
    private static final int CHECK_LOGIN = 2;
    /**
     * Starts as CHECKREGIST_ERROR, meaning no register-check result is known yet. Only CHECK_LOGIN
     * and CHECK_REGIST let a verified code go straight on to login or registration. The forward
     * reference compiles because CHECKREGIST_ERROR is a static constant, set before any instance
     * field.
     */
    private int mRegisterState = CHECKREGIST_ERROR;
    private static final int CHECKREGIST_ERROR = 3;

    @Override
    public void sendSmsCode(String phone) {
        // The public entry passes retried as false, so this send may still be retried
        // automatically once.
        sendSmsCode(phone, false);
    }

    @Override
    public void reSendSmsCode(String phone) {
        // With no known register state, a resend goes through the register-check path rather than
        // sending directly.
        if (mRegisterState == CHECKREGIST_ERROR) {
            checkRegisterWhenResendSmsCode(phone);
        } else {//如果已经查到了结果，就直接重新发送短信
            sendSmsCode(phone, false);
        }
    }

    @Override
    public void checkRegister(String phone) {
    }

    private void checkRegisterWhenResendSmsCode(String phone) {
    }

    private void checkRegisterWhenVerifyError(String phone, String smsCode) {
    }

    @Override
    public void verifySmsCode(final String phone, final String smsCode) {
        // Only onOperationFinish carries the outcome of verification; the other two callbacks are
        // empty.
        LoginManager.getDefault().getSmsInterface().verifySmsCode(phone, smsCode, new OnOperationCallback() {
            @Override
            public void beforeOperation() {
            }

            @Override
            public void onOperationFinish(int code, String msg) {
                Logger.i("verifySmsCode:  code = " + code + "   mRegisterState = " + mRegisterState);

                // Code 0 is success, and 1000, 1001 and 1003 map to the wrong-code, expired and
                // too-many-attempts view callbacks. Any other code is treated as a generic
                // failure. For example, code 1001 calls only view.onSmsCodeExpired().
                switch (code) {
                    case 0://验证成功
                        if (mRegisterState == CHECK_LOGIN) {//检测过，该手机号已经注册过了,就直接登录
                            phonelogin(phone, smsCode);
                        } else if (mRegisterState == CHECK_REGIST) {//检测过，还没有注册该手机号，就去完善信息
                            phoneRegister(phone, smsCode);
                        } else {//啥都没检测过，就先去请求查一遍
                            Logger.i("\u9a8c\u8bc1\u7801\u9a8c\u8bc1\u6210\u529f\uff0c\u4f46\u662f\u8fd8\u672a\u5f97\u5230\u662f\u5426\u5df2\u7ecf\u6ce8\u518c\u7684\u7ed3\u679c\uff0c\u5c1d\u8bd5\u518d\u6b21\u8bf7\u6c42\u662f\u5426\u5df2\u7ecf\u6ce8\u518c");
                            // The code has already passed verification, so the phone and code are
                            // passed on to the register re-check rather than dropped.
                            checkRegisterWhenVerifyError(phone, smsCode);
                        }
                        break;
                    case 1000:
                        if (view != null) {
                            view.onSmsCodeError();
                        }
                        break;
                    case 1001:
                        if (view != null) {
                            view.onSmsCodeExpired();
                        }
                        break;
                    case 1003:
                        if (view != null) {
                            view.onSmsCodeVerifyOutLimit();
                        }
                        break;
                    default://因操作失败所致
                        if (view != null) {
                            view.onOperationFailed();
                        }
                        break;
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> resultSet) {
            }
        });
    }

    /**
     * 手机号登录
     */
    private void phonelogin(String phone, String smsCode) {
        // The second argument is an empty string because this login relies on the verified SMS
        // code.
        LoginManager.getDefault().getLoginInterface().phoneLogin(phone, "", smsCode, new OnOperationCallback() {
            @Override
            public void beforeOperation() {
            }

            @Override
            public void onOperationFinish(int code, String msg) {
                // Dismisses the dialog whatever the code is; the login outcome itself is read from
                // the result map in onSuccessResult.
                if (view != null) {
                    view.dismissDialog();
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> resultSet) {
                Object codeObj = resultSet.get("code");

                // A missing "code" entry counts as a failure, because unboxing null on the next
                // step would throw.
                if (codeObj == null) {
                    if (view != null) {
                        view.onOperationFailed();
                    }
                    return;
                }

                // The cast expects the map to hold an Integer; any other boxed type would throw
                // ClassCastException.
                int code = (int) codeObj;

                // Uses the same code table as verification: 0 is success, 1000, 1001 and 1003 are
                // SMS-code errors, and anything else is a generic failure.
                switch (code) {
                    case 0:
                        if (view != null) {
                            view.onLoginSuccess();
                        }
                        break;
                    case 1000:
                        if (view != null) {
                            view.onSmsCodeError();
                        }
                        break;
                    case 1001:
                        if (view != null) {
                            view.onSmsCodeExpired();
                        }
                        break;
                    case 1003:
                        if (view != null) {
                            view.onSmsCodeVerifyOutLimit();
                        }
                        break;
                    default://因操作失败所致
                        if (view != null) {
                            view.onOperationFailed();
                        }
                        break;
                }
            }
        });
    }

    /**
     * 手机号注册前一步
     */
    private void phoneRegister(String phone, String smsCode) {
        // Makes no network call: the phone and code are kept in RegisterDataHelper for the
        // registration steps that follow, and then the view is told to move on.
        RegisterDataHelper.setPhone(phone);
        RegisterDataHelper.setSmsCode(smsCode);
        if (view != null) {
            view.onPhoneRegister();
        }
    }

    /**
     * 请求验证码
     */
    private void sendSmsCode(final String phone, final boolean retried) {
        // The retried flag limits recovery to one automatic resend per public call.
        LoginManager.getDefault().getSmsInterface().sendSmsCode(phone, new OnOperationCallback() {
            @Override
            public void beforeOperation() {
            }

            @Override
            public void onOperationFinish(int code, String msg) {
                switch (code) {
                    // A successful send needs no view update here.
                    case 0:
                        break;
                    case 1009:
                        if (view != null) {
                            view.onInvalidPhoneNumber();
                        }
                        break;
                    case 1002:
                        if (view != null) {
                            view.onSmsCodeSendOutLimit();
                        }
                        break;
                    default:
                        // The first unexpected failure starts one silent resend with retried set
                        // to true; if that resend also fails, this branch reaches
                        // onSendSmsCodeFailed. For example, two failures in a row with code 500
                        // give one resend and then the failure callback. Codes 1009 and 1002 are
                        // reported at once and never retried.
                        if (!retried) {
                            Logger.i("\u9a8c\u8bc1\u7801\u53d1\u9001\u53d1\u9001\u9519\u8bef\uff0c code = " + code + " \u5c1d\u8bd5\u91cd\u65b0\u53d1\u9001\u9a8c\u8bc1\u7801");
                            sendSmsCode(phone, true);
                            break;
                        }
                        if (view != null) {
                            view.onSendSmsCodeFailed();
                        }
                        break;
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> resultSet) {
            }
        });
    }
}
