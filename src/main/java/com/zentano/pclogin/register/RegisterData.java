/*
 * Plain holder for registration details, with empty strings and gender 2 as defaults.
 */
package com.zentano.pclogin.register;

/**
 * 注册过程中用户的相关信息，包含手机号、验证码、头像和性别等
 */
public class RegisterData {
    public String phone = "";
    public String smsCode = "";
    public String avatarUrl = "";
    public int gender = 2;
}
