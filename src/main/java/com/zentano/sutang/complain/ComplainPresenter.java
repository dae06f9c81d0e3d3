/*
 * Queries and changes whether one user is on the block list through the chat interface, and
 * reports the outcome to the attached view. Each contract method delegates to an overload that
 * takes the IChatInterface, so another implementation can be supplied. initBlack fetches the whole
 * block list and scans it for toId. blackUser and leftBlackUser decide success from the finish
 * code alone, and every callback returns early once view is null.
 */
package com.zentano.sutang.complain;

import com.zentano.pcchat.PcChatManager;
import com.zentano.pcchat.chat.IChatInterface;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcyinboentity.entity.BlockEntity;

import java.util.List;
import java.util.Map;

public class ComplainPresenter extends BasePresenter<ComplainContract.IView>
        implements ComplainContract.IPresenter {

    @Override
    public void blackUser(long toId) {
        blackUser(toId, PcChatManager.getInstance().getChatInterface());
    }

    @Override
    public void leftBlackUser(long toId) {
        leftBlackUser(toId, PcChatManager.getInstance().getChatInterface());
    }

    @Override
    public void initBlack(final long toId) {
        initBlack(toId, PcChatManager.getInstance().getChatInterface());
    }

    /**
     * A null result is reported as failure -2. A missing or empty "list" means the user is not
     * blocked. The scan stops at the first entry whose userId equals toId; for example, userIds
     * [3, 8] with toId 8 give true.
     */
    public void initBlack(final long toId, IChatInterface chatInterface) {
        chatInterface.getBlockUsers(new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int code, String errMsg) {
                if (view == null) {
                    return;
                }
                if (code != 0) {
                    view.initBlackFailed(code);
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> result) {
                if (view == null) {
                    return;
                }
                if (result == null) {
                    view.initBlackFailed(-2);
                    return;
                }
                List<BlockEntity> list = (List<BlockEntity>) result.get("list");
                boolean black = false;
                if (list != null && list.size() > 0) {
                    for (BlockEntity item : list) {
                        if (item.userId == toId) {
                            black = true;
                            break;
                        }
                    }
                    view.initBlackSuccess(black);
                } else {
                    view.initBlackSuccess(false);
                }
            }
        });
    }

    public void blackUser(final long toId, IChatInterface chatInterface) {
        // The outcome is decided in onOperationFinish: code 0 reports the user as blocked (true),
        // and any other code is passed on as a failure. onSuccessResult has no body.
        chatInterface.blockUser(toId, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int code, String errMsg) {
                if (view == null) {
                    return;
                }
                if (code != 0) {
                    view.updateBlackStateFailed(code);
                } else {
                    view.updateBlackStateSuccess(true);
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> result) {

            }
        });
    }

    public void leftBlackUser(final long toId, IChatInterface chatInterface) {
        // Mirrors blackUser through unBlockUser. Code 0 reports false, meaning the user is no
        // longer blocked.
        chatInterface.unBlockUser(toId, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int code, String errMsg) {
                if (view == null) {
                    return;
                }
                if (code != 0) {
                    view.updateBlackStateFailed(code);
                } else {
                    view.updateBlackStateSuccess(false);
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> result) {

            }
        });
    }

}
