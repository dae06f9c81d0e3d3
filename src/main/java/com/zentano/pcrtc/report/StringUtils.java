package com.zentano.pcrtc.report;

import com.zentano.pcuser.PcUserManager;

public class StringUtils {

    /**
     * Keys combine the current userId with channelName, so each user's entries stay separate.
     */
    public static String addPrefix(String channelName) {
        return "report" + PcUserManager.getInstance().getCurrentUser().userId + channelName;
    }

    public static String getPrefix() {
        return "report" + PcUserManager.getInstance().getCurrentUser().userId;
    }
}
