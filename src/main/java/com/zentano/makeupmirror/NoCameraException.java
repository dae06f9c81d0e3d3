/*
 * Unchecked exception that only carries a message, so callers need not declare it.
 */
package com.zentano.makeupmirror;

public class NoCameraException extends RuntimeException {

    public NoCameraException(String msg) {
        super(msg);
    }

}
