/*
 * Single-method callback that takes any Throwable for reporting.
 */
package com.tallefen.engine.utils;

/**
 * Handle errors
 */
public interface ErrorHandler {
    void handle(Throwable throwable);
}
