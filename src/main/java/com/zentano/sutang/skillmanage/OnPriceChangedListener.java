/*
 * Callback reporting that a service's selected price changed, keyed by service id.
 */
package com.zentano.sutang.skillmanage;

import com.zentano.pcyinboentity.entity.PriceEntity;

public interface OnPriceChangedListener {
    void onPriceChanged(int serviceId, PriceEntity priceEntity);
}
