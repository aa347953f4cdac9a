/*
 * Exposes a VideoActivityState to callers through a single getter.
 */
package com.tallefen.engine;

public interface VideoStateHolder {
	VideoActivityState getState();
}
