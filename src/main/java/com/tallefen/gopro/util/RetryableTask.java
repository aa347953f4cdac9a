/*
 * Each call to attempt returns a T or throws RetryException wrapping the failure.
 */
package com.tallefen.gopro.util;

public interface RetryableTask<T> {
    T attempt() throws RetryException;
}
