/*
 * Synchronous configuration calls: each method hands its built protobuf request to
 * ApiUtil.requestHttps with the expected response class and returns whatever that call yields,
 * with no checks of its own.
 */
package com.zentano.sutang.base.cfg;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcCfg;

public class CfgApiImpl implements ICfgApi {

    @Override
    public PcCfg.GetServiceCfgResponse getSkillList(PcCfg.GetServiceCfgRequest request) {
        return ApiUtil.requestHttps(request, PcCfg.GetServiceCfgResponse.class);
    }

    @Override
    public PcCfg.GetIgnoreUpdateDurationResponse getIgnoreUpdateDuration(PcCfg.GetIgnoreUpdateDurationRequest request) {
        return ApiUtil.requestHttps(request, PcCfg.GetIgnoreUpdateDurationResponse.class);
    }

    @Override
    public PcCfg.GetStyleResponse getStyle(PcCfg.GetStyleRequest request) {
        return ApiUtil.requestHttps(request, PcCfg.GetStyleResponse.class);
    }
}
