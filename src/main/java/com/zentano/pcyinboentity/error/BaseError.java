/*
 * Throwable that keeps a code and a message in its own fields; getMessage() returns null.
 */
package com.zentano.pcyinboentity.error;

public class BaseError extends Throwable {
    public int code;
    public String message;

    public BaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
