/*
 * Checked exception that carries no message or cause of its own.
 */
package com.tallefen.gopro.util;

public class RetriesExhaustedException extends Exception {}
