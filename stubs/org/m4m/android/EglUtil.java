// Stands in for Media for Mobile (org.m4m, no registry serves it): the EGL helper that GL effects
// are given. Effects are recorded, not drawn (no GPU), so it holds nothing.
package org.m4m.android;

public class EglUtil {
}
