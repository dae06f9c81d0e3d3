/*
 * Empty Getui PushService subclass that GeTuiManager passes to PushManager.initialize.
 */
package com.zentano.sutang.getui;

import com.igexin.sdk.PushService;

public class MyPushService extends PushService {
}
