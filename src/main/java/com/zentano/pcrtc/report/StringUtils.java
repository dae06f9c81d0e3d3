/*
 * Builds per-user preference keys for pending reports from a fixed prefix and the current user's
 * id; addPrefix also appends a channel name.
 */
package com.zentano.pcrtc.report;

import com.zentano.pcrtc.config.Constants;
import com.zentano.pcuser.PcUserManager;

public class StringUtils {

    public static String addPrefix(String channelName) {
        return Constants.REPORT_KEY_PREFIX + PcUserManager.getInstance().getCurrentUser().userId + channelName;
    }

    public static String getPrefix() {
        return Constants.REPORT_KEY_PREFIX + PcUserManager.getInstance().getCurrentUser().userId;
    }
}
