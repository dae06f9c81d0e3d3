package com.zentano.sutang;

public final class Manifest {
  /**
   * Each permission name embeds the application id com.zentano.sutang, keeping it distinct
   * from other apps' permissions.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.zentano.sutang.permission.C2D_MESSAGE";
    public static final String MESSAGE = "com.zentano.sutang.push.permission.MESSAGE";
    public static final String MIPUSH_RECEIVE = "com.zentano.sutang.permission.MIPUSH_RECEIVE";
    public static final String PROCESS_PUSH_MSG = "com.zentano.sutang.permission.PROCESS_PUSH_MSG";
    public static final String sutang = "getui.permission.GetuiService.com.zentano.sutang";
  }
}
