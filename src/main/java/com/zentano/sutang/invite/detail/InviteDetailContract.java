/*
 * Pairs a view that receives the share poster list or a failure code with a presenter call that
 * requests it.
 */
package com.zentano.sutang.invite.detail;

import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.mvp.IBaseView;

import java.util.List;

/**
 * Desc: 分享数据
 */

public interface InviteDetailContract {

  interface IView extends IBaseView {
    void showUserShareBill(List<PcTypes.ShareInfo> shareInfoList);

    void getUserShareBillFailed(int code);
  }

  interface IPresenter {
    void getUserShareBill();
  }
}
