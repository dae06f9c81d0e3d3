/*
 * Drives the audit profile edit screen. Each field update writes the value into
 * SkillAuditDataHelper's shared state and then echoes it to the view, so the helper, not the
 * presenter, holds the data. applyBeSeller reads the accumulated apply content from the helper and
 * sends it through the profile interface, and getCities loads province and city lists. Both
 * requests run through io2main, are bound to the view's lifecycle, and check for a detached view
 * before each callback.
 */
package com.zentano.sutang.skillaudit.editdata;

import android.text.TextUtils;

import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pccommon.utils.RxSchedulersHelper;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.CityBean;
import com.zentano.pcyinboentity.entity.LabelEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.base.profile.IProfileInterface;
import com.zentano.sutang.base.profile.ProfileInterfaceImpl;
import com.zentano.sutang.skillaudit.data.SkillAuditData;
import com.zentano.sutang.skillaudit.data.SkillAuditDataHelper;

import java.util.List;
import java.util.Map;

public class EditDataPresenter extends BasePresenter<EditDataContract.IEditDataView>
        implements EditDataContract.IEditDataPresenter {

    /**
     * All profile network calls go through this single instance, created together with the
     * presenter.
     */
    private IProfileInterface mProfileInterface = new ProfileInterfaceImpl();

    @Override
    public void applyBeSeller() {
        PcProfile.ApplyContent content = SkillAuditDataHelper.getApplyContent();
        // Null content means the helper has nothing collected yet; the view is told and no request
        // is sent.
        if (null == content) {
            if (null != view) {
                view.noDataToApplyBeSeller();
            }
            return;
        }
        // io2main sets the schedulers for the request and its result, and bindLifecycle(view) ties
        // the subscription to the view's lifecycle.
        mProfileInterface.applyBeSeller(content)
                .compose(RxSchedulersHelper.io2main())
                .compose(RxLifeCycleHelper.bindLifecycle(view))
                .subscribe(new BaseObserver<Boolean>(view) {
                    @Override
                    public void onNext(Boolean isParseNameSuccess) {
                        // The view may have been detached by the time the response arrives, so it
                        // is checked again through the outer instance.
                        if (EditDataPresenter.this.view != null) {
                            EditDataPresenter.this.view.onApplySuccess(isParseNameSuccess);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The base observer's own error handling runs first; then the view gets
                        // exactly one of two specific callbacks.
                        super.onError(e);
                        if (EditDataPresenter.this.view == null) return;
                        if (e instanceof BaseError) {
                            BaseError error = (BaseError) e;
                            // Code -1 maps to a network failure. Any other BaseError code, and any
                            // throwable that is not a BaseError, counts as a server error.
                            if (-1 == error.code) {
                                EditDataPresenter.this.view.errorNetwork();
                            } else {
                                EditDataPresenter.this.view.onServerError();
                            }
                        } else {
                            EditDataPresenter.this.view.onServerError();
                        }
                    }
                });
    }

    @Override
    public void updateUser() {
        // The helper's stored data, possibly null, is merged with the current user. The view gets
        // the helper's values, with avatar and nickname filled in from the account when they are
        // empty.
        SkillAuditData data = SkillAuditDataHelper.getSkillAuditEntity();
        data = SkillAuditData.updateDataFromUser(data, PcUserManager.getInstance().getCurrentUser());
        if (null != view) {
            view.onUpdateUser(data);
        }
    }


    @Override
    public void updateNickname(String nickname) {
        SkillAuditDataHelper.setNickname(nickname);
        if (null != view) {
            view.onNicknameChagned(nickname);
        }
    }

    @Override
    public void updateSignature(String signature) {
        // An empty or null signature is stored as the literal "empty_text" instead of an empty
        // string, while the view still receives the original, possibly empty, value.
        SkillAuditDataHelper.setSignature(!TextUtils.isEmpty(signature) ? signature : "empty_text");
        if (null != view) {
            view.onSignatureChagned(signature);
        }
    }

    @Override
    public void updateAge(int age) {
        SkillAuditDataHelper.setAge(age);
        if (null != view) {
            view.onAgeChagned(age);
        }
    }

    @Override
    public void updateGreetMsg(String greetMsg) {
        SkillAuditDataHelper.setGreeting(greetMsg);
        if (null != view) {
            view.onGreetMsgChagned(greetMsg);
        }
    }

    @Override
    public void updateBirthday(String birthday) {
        SkillAuditDataHelper.setBirthday(birthday);
        if (null != view) {
            view.onBirthdayChanged(birthday);
        }
    }

    @Override
    public void updateHeight(int height) {
        SkillAuditDataHelper.setHeight(height);
        if (null != view) {
            view.onHeightChanged(height);
        }
    }

    @Override
    public void updateWeight(int weight) {
        SkillAuditDataHelper.setWeight(weight);
        if (null != view) {
            view.onWeightChanged(weight);
        }
    }

    @Override
    public void updateLocation(String province, String city) {
        // Province and city are stored in two separate calls but reported together in one
        // callback.
        SkillAuditDataHelper.setProvince(province);
        SkillAuditDataHelper.setCity(city);

        if (null != view) {
            view.onLocationChanged(province, city);
        }
    }

    @Override
    public void updateLabels(List<LabelEntity> labels) {
        SkillAuditDataHelper.setLabelList(labels);

        if (null != view) {
            view.onLabelsChanged(labels);
        }
    }

    @Override
    public void getCities(final boolean isFilter) {
        mProfileInterface.getAllCities()
                .compose(RxSchedulersHelper.io2main())
                .compose(RxLifeCycleHelper.bindLifecycle(view))
                .subscribe(new BaseObserver<Map>(view) {
                    @Override
                    public void onNext(Map map) {
                        if (null != EditDataPresenter.this.view) {
                            // The unchecked casts assume a List<CityBean> under "province" and a
                            // List<List<CityBean>> under "city"; a missing key passes null to the
                            // view.
                            List<CityBean> provinceList = (List<CityBean>) map.get("province");
                            List<List<CityBean>> cityList = (List<List<CityBean>>) map.get("city");
                            // isFilter is captured from the getCities call and handed back
                            // unchanged.
                            EditDataPresenter.this.view.onGetCitiesSuccess(isFilter, provinceList, cityList);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (null != EditDataPresenter.this.view) {
                            // Every failure, network or server, is reported through the single
                            // onGetCitiesError callback.
                            EditDataPresenter.this.view.onGetCitiesError();
                        }
                    }
                });
    }
}
