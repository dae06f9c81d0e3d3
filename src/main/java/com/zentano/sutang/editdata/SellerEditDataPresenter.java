/*
 * Sends each seller profile edit to the profile service and reports the outcome back to the view.
 * Every method follows one shape: call IProfileInterface, run the work through the scheduler
 * provider, bind it to the view's lifecycle, then in onNext call the view if it is still attached.
 * The update methods echo the value they were given rather than anything read from the reply.
 * getCities and getSellerDetail pass on the loaded data and also report failures to the view.
 */
package com.zentano.sutang.editdata;

import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcyinboentity.entity.CityBean;
import com.zentano.pcyinboentity.entity.LabelEntity;
import com.zentano.pcyinboentity.entity.SellerDetailEntity;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.base.profile.IProfileInterface;
import com.zentano.sutang.base.profile.ProfileInterfaceImpl;

import java.util.List;
import java.util.Map;

public class SellerEditDataPresenter extends BasePresenter<SellerEditDataContract.IEditDataView>
    implements SellerEditDataContract.IEditDataPresenter {

    /**
     * Created in the constructor and shared by every request this presenter makes.
     */
    private IProfileInterface mProfileInterface;

    public SellerEditDataPresenter() {
        mProfileInterface = new ProfileInterfaceImpl();
        // schedulerProvider is the inherited field each chain uses to choose its threads, so it
        // must be set before any request runs.
        schedulerProvider = new SchedulerProvider();
    }

    @Override
    public void updateAge(final int age) {
        // The emitted Boolean is not read: any onNext echoes the age that was sent, so the view
        // shows the requested value.
        mProfileInterface.setAge(age)
                .compose(schedulerProvider.<Boolean>applySchedulers())
                .compose(RxLifeCycleHelper.<Boolean>bindLifecycle(view))
                .subscribe(new BaseObserver<Boolean>(view) {
                    @Override
                    public void onNext(Boolean state) {
                        // view can be null once the presenter no longer holds it, so each callback
                        // checks before use.
                        if (view != null) {
                            view.onAgeChagned(age);
                        }
                    }
                });
    }

    @Override
    public void updateBirthday(final String birthday) {
        // Same chain as updateAge, echoing the birthday string as given.
        mProfileInterface.setBirthday(birthday)
                .compose(schedulerProvider.<Boolean>applySchedulers())
                .compose(RxLifeCycleHelper.<Boolean>bindLifecycle(view))
                .subscribe(new BaseObserver<Boolean>(view) {
                    @Override
                    public void onNext(Boolean state) {
                        if (view != null) {
                            view.onBirthdayChanged(birthday);
                        }
                    }
                });
    }

    @Override
    public void updateHeight(final int height) {
        mProfileInterface.setHeight(height)
                .compose(schedulerProvider.<Boolean>applySchedulers())
                .compose(RxLifeCycleHelper.<Boolean>bindLifecycle(view))
                .subscribe(new BaseObserver<Boolean>(view) {
                    @Override
                    public void onNext(Boolean state) {
                        if (view != null) {
                            view.onHeightChanged(height);
                        }
                    }
                });
    }

    @Override
    public void updateWeight(final int weight) {
        mProfileInterface.setWeight(weight)
                .compose(schedulerProvider.<Boolean>applySchedulers())
                .compose(RxLifeCycleHelper.<Boolean>bindLifecycle(view))
                .subscribe(new BaseObserver<Boolean>(view) {
                    @Override
                    public void onNext(Boolean state) {
                        if (view != null) {
                            view.onWeightChanged(weight);
                        }
                    }
                });
    }

    @Override
    public void updateLocation(final String province, final String city) {
        // Province and city are saved in one call and echoed back together.
        mProfileInterface.setCity(province, city)
                .compose(schedulerProvider.<Boolean>applySchedulers())
                .compose(RxLifeCycleHelper.<Boolean>bindLifecycle(view))
                .subscribe(new BaseObserver<Boolean>(view) {
                    @Override
                    public void onNext(Boolean state) {
                        if (view != null) {
                            view.onLocationChanged(province, city);
                        }
                    }
                });
    }

    @Override
    public void updateLabels(final List<LabelEntity> labels) {
        // The view gets back the very list reference that was passed in.
        mProfileInterface.setLables(labels)
                .compose(schedulerProvider.<Boolean>applySchedulers())
                .compose(RxLifeCycleHelper.<Boolean>bindLifecycle(view))
                .subscribe(new BaseObserver<Boolean>(view) {
                    @Override
                    public void onNext(Boolean state) {
                        if (view != null) {
                            view.onLabelsChanged(labels);
                        }
                    }
                });
    }

    @Override
    public void getCities(final boolean refresh) {
        mProfileInterface.getAllCities()
                .compose(schedulerProvider.<Map>applySchedulers())
                .compose(RxLifeCycleHelper.<Map>bindLifecycle(view))
                .subscribe(new BaseObserver<Map>(view) {
                    @Override
                    public void onNext(Map map) {
                        if (view != null) {
                            // The service replies with a raw Map; a missing "province" or "city"
                            // key is passed on as null.
                            List<CityBean> provinces = (List<CityBean>) map.get("province");
                            List<List<CityBean>> cities = (List<List<CityBean>>) map.get("city");
                            // refresh is passed through untouched so the view can tell which kind
                            // of request this reply answers.
                            view.onGetCitiesSuccess(refresh, provinces, cities);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // After the base observer's own error handling, the view gets its separate
                        // failure callback.
                        super.onError(throwable);
                        if (view != null) {
                            view.onGetCitiesError();
                        }
                    }
                });
    }

    @Override
    public void getSellerDetail() {
        mProfileInterface.getSellerDetail()
                .compose(schedulerProvider.<SellerDetailEntity>applySchedulers())
                .compose(RxLifeCycleHelper.<SellerDetailEntity>bindLifecycle(view))
                .subscribe(new BaseObserver<SellerDetailEntity>(view) {
                    @Override
                    public void onNext(SellerDetailEntity detail) {
                        if (view != null) {
                            view.updateSellerDetail(detail);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (view != null) {
                            // A failure is reported as a null detail, so updateSellerDetail must
                            // cope with null.
                            view.updateSellerDetail(null);
                        }
                    }
                });
    }
}
