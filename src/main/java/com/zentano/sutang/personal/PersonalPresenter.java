/*
 * Loads a profile user's data and drives chat-related actions for the personal page view.
 * getUserInfo runs a user lookup on the thread service and passes the UserEntity to
 * view.updateUserInfo, or null on every failure path. getChatByUserId and checkAndSendReport both
 * query the chat for the user and share the cached mChat. The first opens the message detail, and
 * the second sends a greeting unless the chat already has a last message. Rx calls use
 * schedulerProvider and are bound to the view's lifecycle.
 */
package com.zentano.sutang.personal;

import com.zentano.pcchat.PcChatManager;
import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.thread.PcThreadTask;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.ChatEntity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.base.msg.IMsgInterface;
import com.zentano.sutang.base.msg.MsgInterfaceImpl;

import java.util.Map;

public class PersonalPresenter extends BasePresenter<IPersonalContract.IPersonalView> implements
        IPersonalContract.IPersonalPresenter {

    private static final String TAG = "PersonalPresenter";
    /**
     * Supplies the observables for the greeting message and for the seller-page report.
     */
    private IMsgInterface mMsgInterface = new MsgInterfaceImpl();
    /**
     * Chat found for the user. Once it is set, getChatByUserId answers from it without a lookup;
     * checkAndSendReport overwrites it on success.
     */
    private ChatEntity mChat;


    /**
     * The scheduler provider is created here because every Rx call composes with it.
     */
    public PersonalPresenter() {
        schedulerProvider = new SchedulerProvider();
    }

    /**
     * 获取用户信息
     *
     * @param userId 用户id
     */
    @Override
    public void getUserInfo(long userId) {
        // A nonzero code, a null map and null data each send null to the view; only a present data
        // entry is delivered as a user.
        getUserInfoAsyn(userId, new OnOperationCallback() {
            @Override
            public void beforeOperation() {
            }

            @Override
            public void onOperationFinish(int code, String errMsg) {
                if (code != 0) {
                    if (view != null) {
                        view.updateUserInfo(null);
                    }
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> objectMap) {
                if (objectMap == null) {
                    if (view != null) {
                        view.updateUserInfo(null);
                    }
                    return;
                }
                Object objData = objectMap.get("data");
                if (objData == null) {
                    if (view != null) {
                        view.updateUserInfo(null);
                    }
                    return;
                }
                // data holds the UserEntity put into the ThreadResult by getUserInfoAsyn.
                UserEntity userEntity = (UserEntity) objData;
                if (view != null) {
                    view.updateUserInfo(userEntity);
                }
            }
        });
    }

    /**
     * Returns without scheduling any work when no thread service is available.
     */
    private void getUserInfoAsyn(final long userId, final OnOperationCallback callback) {
        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }
        threadService.execute(new PcThreadTask(false, false, callback) {
            @Override
            public ThreadResult onExecute() {
                // A non-null result from the base task is returned unchanged; only a null result
                // triggers the user lookup, which is wrapped with code 0.
                ThreadResult result = super.onExecute();
                if (result == null) {
                    UserEntity userEntity = PcUserManager.getInstance().getUserById(userId, true);
                    result = new ThreadResult<>(0, null, userEntity);
                }
                return result;
            }
        });
    }

    @Override
    public void getChatByUserId(long userId) {
        if (mChat != null) {
            if (view != null) {
                view.toMsgDetail(mChat);
            }
            return;
        }
        PcChatManager.getInstance().getChatInterface().getChatByUser(userId, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int code, String errMsg) {
                if (code != 0) {
                    toMsgDetail();
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> objectMap) {
                if (objectMap == null) {
                    toMsgDetail();
                    return;
                }
                Object objCode = objectMap.get("code");
                // A missing code is treated as 0, meaning success.
                int code = objCode != null ? (int) objCode : 0;
                if (code != 0) {
                    toMsgDetail();
                    return;
                }
                Object objData = objectMap.get("data");
                if (objData == null) {
                    toMsgDetail();
                    return;
                }
                mChat = (ChatEntity) objData;
                toMsgDetail();
            }
        });
    }

    private void toMsgDetail() {
        if (view != null) {
            view.toMsgDetail(mChat);
        }
    }

    @Override
    public void checkAndSendReport(final long userId) {
        PcChatManager.getInstance().getChatInterface().getChatByUser(userId, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int code, String errMsg) {
                if (code == 1017) {
                    sendReport(userId);
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> objectMap) {
                // Once the view is gone, the success path sends nothing.
                if (view == null) {
                    return;
                }
                if (objectMap == null) {
                    sendReport(userId);
                    return;
                }
                Object objCode = objectMap.get("code");
                int code = objCode != null ? (int) objCode : 0;
                if (code != 0) {
                    sendReport(userId);
                    return;
                }
                Object objData = objectMap.get("data");
                if (objData == null) {
                    sendReport(userId);
                    return;
                }
                mChat = (ChatEntity) objData;
                // An existing last message with a positive id means the conversation has started,
                // so no greeting is sent.
                if (mChat != null && mChat.lastMsg != null && mChat.lastMsgId > 0) {
                    return;
                } else {
                    sendReport(userId);
                    return;
                }
            }
        });
    }

    @Override
    public void reportCheckSellerPage(long userId) {
        mMsgInterface.reportCheckSellerPage(userId).compose(schedulerProvider.<Integer>applySchedulers())
                .compose(RxLifeCycleHelper.<Integer>bindLifecycle(view))
                .subscribe(new BaseObserver<Integer>(view) {
                    @Override
                    public void onNext(Integer integer) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }
                });
    }

    /**
     * Sends the greeting message for the user; the returned value is not used.
     */
    private void sendReport(long userId) {
        mMsgInterface.sendGreetingMsg(userId).compose(schedulerProvider.<Integer>applySchedulers())
                .compose(RxLifeCycleHelper.<Integer>bindLifecycle(view))
                .subscribe(new BaseObserver<Integer>(view) {
                    @Override
                    public void onNext(Integer integer) {
                        //send success
                    }
                });
    }

}
