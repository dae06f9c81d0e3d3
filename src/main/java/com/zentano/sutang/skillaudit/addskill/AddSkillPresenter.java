/*
 * Loads selectable skills for skill setting and saves the user's choices. init fetches the service
 * config list, wraps each service in a UserServiceEntity with state on and a fresh price, merges
 * in prices saved earlier by matching service IDs, then hands the list to the view.
 * saveSelectedToLocal stores the list through SkillAuditDataHelper, where a later load reads it
 * back, and then tells the view to advance. Empty results and non-BaseError failures go to
 * onServerError; a BaseError with code -1 goes to errorNetwork.
 */
package com.zentano.sutang.skillaudit.addskill;

import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcyinboentity.entity.PriceEntity;
import com.zentano.pcyinboentity.entity.ServiceEntity;
import com.zentano.pcyinboentity.entity.UserServiceEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.base.cfg.CfgInterfaceImpl;
import com.zentano.sutang.base.cfg.ICfgInterface;
import com.zentano.sutang.skillaudit.addskill.AddSkillContract.IAddSkillPresenter;
import com.zentano.sutang.skillaudit.addskill.AddSkillContract.IAddSkillView;
import com.zentano.sutang.skillaudit.data.SkillAuditDataHelper;
import com.zentano.sutang.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class AddSkillPresenter extends BasePresenter<IAddSkillView> implements IAddSkillPresenter {
    private ICfgInterface mCfgInterface = new CfgInterfaceImpl();

    /**
     * schedulerProvider must be set here because getSkillList composes its applySchedulers before
     * subscribing.
     */
    public AddSkillPresenter() {
        schedulerProvider = new SchedulerProvider();
    }

    @Override
    public void saveSelectedToLocal(List<UserServiceEntity> dataList) {
        SkillAuditDataHelper.setSkillList(dataList);
        if (null != view) {
            view.nextStep();
        }
    }

    @Override
    public void init() {
        getSkillList();
    }

    /**
     * Returns without notifying the view on empty input; from getSkillList the list is never
     * empty, since empty data has already gone to onServerError. Saved prices are merged only when
     * the local list has entries.
     */
    private void getLocalSkill(final List<UserServiceEntity> dataList) {
        if (null == dataList || 0 == dataList.size()) {
            return;
        }

        List<UserServiceEntity> localSkillList = SkillAuditDataHelper.getSkillList();
        if (null != localSkillList && 0 < localSkillList.size()) {
            updateSelectedItem(localSkillList, dataList);
        }

        if (null != view) {
            view.onGetSkillListSuccess(dataList);
        }
    }

    /**
     * Copies saved prices onto fresh server items in place. For each server item, local entries
     * with the same serviceId are scanned in order: one with a null price is skipped, a negative
     * price stops the scan with nothing copied, and otherwise price and unit are copied and the
     * scan stops. Example: server item serviceId 7 and a saved entry for 7 priced 30 end with
     * price 30 and the saved unit; a saved price of -1 leaves the server item unchanged.
     */
    private void updateSelectedItem(List<UserServiceEntity> localSkillList, List<UserServiceEntity> dataList) {
        for (int i = 0; i < dataList.size(); i++) {
            UserServiceEntity skillEntity = dataList.get(i);
            if (null == skillEntity || null == skillEntity.service || null == skillEntity.price) {
                continue;
            }
            for (int j = 0; j < localSkillList.size(); j++) {
                UserServiceEntity localSkillEntity = localSkillList.get(j);
                if (null == localSkillEntity || null == localSkillEntity.service) {
                    continue;
                }
                if (skillEntity.service.serviceId == localSkillEntity.service.serviceId) {
                    PriceEntity localPrice = localSkillEntity.price;
                    if (null == localPrice) {
                        continue;
                    }
                    if (localPrice.price < 0) {
                        break;
                    }
                    skillEntity.price.price = localPrice.price;
                    skillEntity.price.unit = localPrice.unit;
                    break;
                }
            }
        }
    }

    private void getSkillList() {
        mCfgInterface.getCfgList()
                .compose(schedulerProvider.<List<ServiceEntity>>applySchedulers())
                .compose(RxLifeCycleHelper.<List<ServiceEntity>>bindLifecycle(view))
                .subscribe(new BaseObserver<List<ServiceEntity>>(view) {
                    @Override
                    public void onNext(List<ServiceEntity> data) {
                        if (null == data || 0 == data.size()) {

                            if (null != AddSkillPresenter.this.view) {
                                AddSkillPresenter.this.view.onServerError();
                            }
                            return;
                        }

                        // Each wrapper gets a new PriceEntity so that updateSelectedItem, which
                        // skips items with a null price, can write saved values into it.
                        List<UserServiceEntity> list = new ArrayList<>(data.size());
                        for (ServiceEntity skill : data) {
                            UserServiceEntity userServiceEntity = new UserServiceEntity();
                            userServiceEntity.service = skill;
                            userServiceEntity.state = Constants.SERVICE_STATE_ON;
                            userServiceEntity.price = new PriceEntity();
                            list.add(userServiceEntity);
                        }
                        getLocalSkill(list);
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        // BaseError failures are split by code in processError; any other
                        // throwable counts as a server error.
                        if (t instanceof BaseError) {
                            processError((BaseError) t);
                            return;
                        }
                        if (null != AddSkillPresenter.this.view) {
                            AddSkillPresenter.this.view.onServerError();
                        }
                    }
                });
    }

    private void processError(BaseError error) {
        if (null == view) {
            return;
        }
        // -1 means a network failure
        if (-1 == error.code) {
            view.errorNetwork();
        } else {
            view.onServerError();
        }
    }
}
