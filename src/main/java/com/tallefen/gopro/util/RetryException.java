/*
 * Checked exception that wraps the failure of one attempt as its cause.
 */
package com.tallefen.gopro.util;

public class RetryException extends Exception {
    public RetryException(Throwable cause) {
        super(cause);
    }
}
