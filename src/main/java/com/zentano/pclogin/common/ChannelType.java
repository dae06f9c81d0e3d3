/*
 * Holds int codes 0 to 3 for no channel, phone, QQ and WX logins, plus a source-retained marker
 * annotation with no members.
 */
package com.zentano.pclogin.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ChannelType {

    @Retention(RetentionPolicy.SOURCE)
    public @interface checker {

    }

    public static final int CHANNEL_TYPE_NONE = 0;
    public static final int CHANNEL_TYPE_PHONE = 1;
    public static final int CHANNEL_TYPE_QQ = 2;
    public static final int CHANNEL_TYPE_WX = 3;
}
