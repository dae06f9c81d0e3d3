/*
 * Asynchronous configuration contract returning Observables; CfgInterfaceImpl fulfils it, and it
 * exposes no style call.
 */
package com.zentano.sutang.base.cfg;

import com.zentano.pcyinboentity.entity.ServiceEntity;

import io.reactivex.Observable;

import java.util.List;

public interface ICfgInterface {

    Observable<List<ServiceEntity>> getCfgList();

    Observable<Long> getIgnoreUpdateDuration();
}
