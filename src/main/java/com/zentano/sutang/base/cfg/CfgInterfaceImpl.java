/*
 * Wraps the ICfgApi calls in RxJava Observables so callers receive configuration data
 * asynchronously. Each Observable does nothing until it is subscribed. On subscription it checks
 * the network, builds a request carrying ApiUtil.getBaseRequest(), calls CfgApiImpl, and emits one
 * value then completes. It emits only if both the response and its base response pass
 * RxResponseHelper's checks. The request runs on whichever thread subscribes.
 */
package com.zentano.sutang.base.cfg;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pcproto.PcCfg;
import com.zentano.pcyinboentity.entity.ServiceEntity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.List;

public class CfgInterfaceImpl implements ICfgInterface {
    /**
     * Created once in the constructor and shared by every Observable this instance returns.
     */
    private ICfgApi mCfgApi;

    public CfgInterfaceImpl() {
        mCfgApi = new CfgApiImpl();
    }

    @Override
    public Observable<List<ServiceEntity>> getCfgList() {
        return Observable.create(new ObservableOnSubscribe<List<ServiceEntity>>() {
            @Override
            public void subscribe(ObservableEmitter<List<ServiceEntity>> emitter) throws Exception {
                // With no network the method stops before any request and never calls onNext or
                // onComplete itself.
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }

                PcCfg.GetServiceCfgRequest.Builder builder = PcCfg.GetServiceCfgRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                PcCfg.GetServiceCfgRequest request = builder.build();
                PcCfg.GetServiceCfgResponse response = mCfgApi.getSkillList(request);
                // The && short-circuit means getBaseResponse is read only after checkResponse
                // passes. On either failure nothing is emitted here, so subscribers see neither a
                // value nor completion from this code.
                if (RxResponseHelper.checkResponse(response, emitter) && RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    emitter.onNext(ServiceEntity.createFromProtoList(true, response.getServicesList()));
                    emitter.onComplete();
                }
            }
        });

    }

    @Override
    public Observable<Long> getIgnoreUpdateDuration() {
        return Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }

                PcCfg.GetIgnoreUpdateDurationRequest.Builder builder = PcCfg.GetIgnoreUpdateDurationRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                PcCfg.GetIgnoreUpdateDurationRequest request = builder.build();
                PcCfg.GetIgnoreUpdateDurationResponse response = mCfgApi.getIgnoreUpdateDuration(request);
                if (RxResponseHelper.checkResponse(response, emitter) && RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    // Emits the duration field exactly as the server returned it, boxed to Long,
                    // with no unit conversion.
                    emitter.onNext(response.getDuration());
                    emitter.onComplete();
                }
            }
        });
    }
}
