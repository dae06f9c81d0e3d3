/*
 * Five constants naming the login, register, verify, phone-number change and phone-binding cases.
 */
package com.zentano.pccommon.utils;

public enum Type {
    LOGIN,
    REGISTER,
    VERIFY,
    MODIFY_PHONE_NUMBER,
    BIND_PHONE
}
