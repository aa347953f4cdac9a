package org.m4m.android;

public final class R {
}
