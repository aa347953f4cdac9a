/*
 * Abstract key-value view of a track's format. Subclasses supply the typed lookups, and this class
 * reads the MIME type and duration through the "mime" and "durationUs" keys. Rotation is 0 unless
 * a subclass overrides it.
 */
package org.m4m.domain;

import java.nio.ByteBuffer;

public abstract class MediaFormat {
    protected static final String KEY_MIME = "mime";
    protected static final String KEY_DURATION = "durationUs";

    protected abstract int getInteger(String name);

    public abstract ByteBuffer getByteBuffer(String name);

    protected abstract String getString(String name);

    protected abstract void setInteger(String key, int value);

    protected abstract long getLong(String name);

    public String getMimeType()
    {
        return getString(KEY_MIME);
    }

    public long getDuration()
    {
        return getLong(KEY_DURATION);
    }

    public int getRotation(){
        return 0;
    }
}
