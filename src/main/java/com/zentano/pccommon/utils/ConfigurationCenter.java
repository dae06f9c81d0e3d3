/*
 * Mutable static feature flags and option choices shared across the app, read and written directly
 * with no synchronization.
 */
package com.zentano.pccommon.utils;

public class ConfigurationCenter {
    public static boolean HIDE_VIDEO = false;//隐藏视频功能
    public static boolean HIDE_MONEY = false;//隐藏金币功能
    public static int SPAN_COUNT = 1;//默认为单排
    public static boolean mHasActivity = false;//是否有活动
    public static String mActivityIcon;//活动图标
    public static int sDiamondsChoice = 0;//砖石选项的选项
    public static int sCoinsChoice = 0;//金币选项的选项
}
