/*
 * Parcelable, cloneable holder for one text overlay: its text, stored image path, normalized
 * position, sizes, screen and video dimensions, text size and gravity-based alignment. TextOverlay
 * keeps one instance as its live state and hands out clones. The Parcel constructor and
 * writeToParcel carry the fields in one fixed order.
 */
package com.tallefen.engine.overlay;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;

public class TextOverlayInfo implements Parcelable, Cloneable {
    /**
     * May be null in a new instance; TextOverlay.setText stores an empty string in place of null.
     */
    private String mTextOverlayString;
    private String textOverlayImagePath;
    /**
     * Overlay centre as TextOverlay uses it: a fraction of the screen width, and a fraction of the
     * height counted from the bottom.
     */
    private float textOverlayX;
    private float textOverlayY;
    private float textOverlayWidth;
    private float textOverlayHeight;
    /**
     * Surface size in pixels, set through TextOverlay.setScreenSize and used for all
     * normalization.
     */
    private float videoScreenWidth;
    private float videoScreenHeight;
    private float videoWidth;
    private float videoHeight;
    /**
     * Starts at 0, which TextOverlay.drawText treats as nothing to draw; TextOverlay.destroy sets
     * it to -1.
     */
    private float textSize;

    /**
     * A Gravity value; TextOverlay draws LEFT and RIGHT as such and centres every other value.
     */
    private int alignment = Gravity.CENTER;

    public TextOverlayInfo() {}

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding or reordering a
     * field means changing both.
     */
    private TextOverlayInfo(Parcel parcel) {
        mTextOverlayString = parcel.readString();
        textOverlayImagePath = parcel.readString();
        textOverlayX = parcel.readFloat();
        textOverlayY = parcel.readFloat();
        textOverlayWidth = parcel.readFloat();
        textOverlayHeight = parcel.readFloat();
        videoScreenWidth = parcel.readFloat();
        videoScreenHeight = parcel.readFloat();
        videoWidth = parcel.readFloat();
        videoHeight = parcel.readFloat();
        textSize = parcel.readFloat();
        alignment = parcel.readInt();
    }

    public String getTextOverlayString() {
        return mTextOverlayString;
    }

    public void setTextOverlayString(String textOverlayString) {
        mTextOverlayString = textOverlayString;
    }

    public String getTextOverlayImagePath() {
        return textOverlayImagePath;
    }

    public void setTextOverlayImagePath(String textOverlayImage) {
        this.textOverlayImagePath = textOverlayImage;
    }

    public float getTextOverlayX() {
        return textOverlayX;
    }

    public void setTextOverlayX(float textOverlayX) {
        this.textOverlayX = textOverlayX;
    }

    public float getTextOverlayY() {
        return textOverlayY;
    }

    public void setTextOverlayY(float textOverlayY) {
        this.textOverlayY = textOverlayY;
    }

    public float getTextOverlayWidth() {
        return textOverlayWidth;
    }

    public void setTextOverlayWidth(float textOverlayWidth) {
        this.textOverlayWidth = textOverlayWidth;
    }

    public float getTextOverlayHeight() {
        return textOverlayHeight;
    }

    public void setTextOverlayHeight(float textOverlayHeight) {
        this.textOverlayHeight = textOverlayHeight;
    }

    public float getVideoScreenWidth() {
        return videoScreenWidth;
    }

    public void setVideoScreenWidth(float videoScreenWidth) {
        this.videoScreenWidth = videoScreenWidth;
    }

    public float getVideoScreenHeight() {
        return videoScreenHeight;
    }

    public void setVideoScreenHeight(float videoScreenHeight) {
        this.videoScreenHeight = videoScreenHeight;
    }

    public float getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(float videoWidth) {
        this.videoWidth = videoWidth;
    }

    public float getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(float videoHeight) {
        this.videoHeight = videoHeight;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    @Override
    public int describeContents() {
        // 0, because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        destination.writeString(mTextOverlayString);
        destination.writeString(textOverlayImagePath);
        destination.writeFloat(textOverlayX);
        destination.writeFloat(textOverlayY);
        destination.writeFloat(textOverlayWidth);
        destination.writeFloat(textOverlayHeight);
        destination.writeFloat(videoScreenWidth);
        destination.writeFloat(videoScreenHeight);
        destination.writeFloat(videoWidth);
        destination.writeFloat(videoHeight);
        destination.writeFloat(textSize);
        destination.writeInt(alignment);
    }

    /**
     * Lets Android rebuild instances and arrays from a Parcel through the private constructor.
     */
    public static final Creator<TextOverlayInfo> CREATOR = new Creator<TextOverlayInfo>() {

        @Override
        public TextOverlayInfo[] newArray(int size) {
            return new TextOverlayInfo[size];
        }

        @Override
        public TextOverlayInfo createFromParcel(Parcel source) {
            return new TextOverlayInfo(source);
        }
    };

    @Override
    public String toString() {
        return "\n mTextOverlayString: "       + mTextOverlayString +
                "\n textOverlayImagePath: "    + textOverlayImagePath +
                "\n textOverlayX: "            + textOverlayX +
                "\n textOverlayY: "            + textOverlayY +
                "\n textOverlayWidth: "        + textOverlayWidth +
                "\n textOverlayHeight: "       + textOverlayHeight +
                "\n videoScreenWidth: "        + videoScreenWidth +
                "\n videoScreenHeight: "       + videoScreenHeight +
                "\n videoWidth: "              + videoWidth +
                "\n videoHeight: "             + videoHeight +
                "\n textSize: "                + textSize +
                "\n alignment: "               + alignment;
    }

    @Override
    public TextOverlayInfo clone() {
        // Object.clone makes a field-by-field copy; every field is a primitive or an immutable
        // String, so the copy shares no mutable state. The class implements Cloneable, so the
        // catch branch is not reached in practice.
        TextOverlayInfo cloned = null;

        try {
            cloned = (TextOverlayInfo) super.clone();
        } catch (CloneNotSupportedException e) { e.printStackTrace(); }

        return cloned;
    }
}
