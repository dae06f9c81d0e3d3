/*
 * Synchronous contract for the configuration endpoints: each method maps a built request to its
 * parsed response, and CfgApiImpl implements it over HTTPS.
 */
package com.zentano.sutang.base.cfg;

import com.zentano.pcproto.PcCfg;

public interface ICfgApi {
    PcCfg.GetServiceCfgResponse getSkillList(PcCfg.GetServiceCfgRequest request);

    PcCfg.GetIgnoreUpdateDurationResponse getIgnoreUpdateDuration(PcCfg.GetIgnoreUpdateDurationRequest request);

    PcCfg.GetStyleResponse getStyle(PcCfg.GetStyleRequest request);
}
