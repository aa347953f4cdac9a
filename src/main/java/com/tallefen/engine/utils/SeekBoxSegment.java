/*
 * Models a time range, in milliseconds as the 30 * 1000 thresholds show. On construction, a
 * segment splits itself into two, three or four child segments according to its length, so
 * building one root builds the whole tree. Each segment links to its parent; the root and the zoom
 * level come from following those links upward. createChildSegmentAroundPosition builds a new
 * segment one child long, centred on a position and clamped to the root's range. Parceling writes
 * only the positions and the parent chain, and the constructor regenerates the children when a
 * segment is read back.
 */
package com.tallefen.engine.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SeekBoxSegment implements Parcelable {

    SeekBoxSegment mParentSegment;
    int mStartPosition;
    int mEndPosition;
    ArrayList<SeekBoxSegment> mChildSegments;

    public SeekBoxSegment(SeekBoxSegment parent, int startPosition, int endPosition)
    {
        mParentSegment = parent;
        mStartPosition = startPosition;
        mEndPosition = endPosition;

        mChildSegments = new ArrayList<SeekBoxSegment>();

        // Each child is shorter than its parent, so the recursion ends. For example, 0 to 40000
        // gives four children: 0–10000, 10001–20000, 20001–30000 and 30001–40000. Each of those
        // splits in two, such as 0–5000 and 5001–10000. Their halves, at 2500 long, are leaves.
        int dur = getDuration();

        //if we're at least 30s, add four children
        if (dur >= 30 * 1000)
        {
            mChildSegments.add(new SeekBoxSegment(this, mStartPosition, mStartPosition + dur/4));
            mChildSegments.add(new SeekBoxSegment(this,  mStartPosition + dur/4 + 1, mStartPosition + dur/2));
            mChildSegments.add(new SeekBoxSegment(this,  mStartPosition + dur/2 + 1, mStartPosition + dur*3/4));
            mChildSegments.add(new SeekBoxSegment(this,  mStartPosition + dur*3/4 + 1, mEndPosition));
        }
        //if we're at least 15s, add three children
        else if (dur >= 15 * 1000)
        {
            mChildSegments.add(new SeekBoxSegment(this, mStartPosition, mStartPosition + dur/3));
            mChildSegments.add(new SeekBoxSegment(this,  mStartPosition + dur/3 + 1, mStartPosition + dur*2/3));
            mChildSegments.add(new SeekBoxSegment(this,  mStartPosition + dur*2/3 + 1, mEndPosition));
        }
        //if we're at least 3s, add two children
        else if (dur >= 3 * 1000)
        {
            // A duration under 3000 adds no children, and such a leaf is where
            // createChildSegmentAroundPosition returns the segment itself.
            mChildSegments.add(new SeekBoxSegment(this, mStartPosition, mStartPosition + dur/2));
            mChildSegments.add(new SeekBoxSegment(this,  mStartPosition + dur/2 + 1, mEndPosition));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mStartPosition);
        dest.writeInt(mEndPosition);

        // The parent is written recursively, so the whole ancestor chain is serialized, but no
        // children are written.
        dest.writeParcelable(mParentSegment, 0);
    }

    public static final Parcelable.Creator<SeekBoxSegment> CREATOR = new Parcelable.Creator<SeekBoxSegment>() {
        public SeekBoxSegment createFromParcel(Parcel in) {
            int startPosition = in.readInt();
            int endPosition = in.readInt();


            SeekBoxSegment parentSegment = in.readParcelable(SeekBoxSegment.class.getClassLoader());

            // The constructor rebuilds this segment's children from the two positions.
            return new SeekBoxSegment(parentSegment, startPosition, endPosition);
        }

        public SeekBoxSegment[] newArray(int size) {
            return new SeekBoxSegment[size];
        }
    };


    public int getStartPosition()
    {
        return mStartPosition;
    }

    public int getEndPosition()
    {
        return mEndPosition;
    }

    public int getDuration()
    {
        return mEndPosition - mStartPosition;
    }

    /**
     * The full duration is the root's length, not this segment's.
     */
    public int getFullDuration() {
        return getRootSegment().getDuration();
    }

    public SeekBoxSegment getParentSegment()
    {
        return mParentSegment;
    }

    public SeekBoxSegment getRootSegment()
    {
        SeekBoxSegment parent = this;

        while (parent.getParentSegment() != null)
        {
            parent = parent.getParentSegment();
        }

        return parent;
    }

    /**
     * Counts the steps up to the root: 0 for the root, 1 for its direct children, and so on.
     */
    public int getZoomLevel()
    {
        SeekBoxSegment parent = this;

        int i = 0;

        while (parent.getParentSegment() != null)
        {
            parent = parent.getParentSegment();
            i++;
        }

        return i;
    }

    public ArrayList<SeekBoxSegment> getChildSegments()
    {
        return mChildSegments;
    }

    /**
     * A leaf returns itself. Otherwise the length is taken from the first child, and the window is
     * clamped to 0 and the root's duration. With root 0–40000 and length 10000: position 20000
     * gives 15000–25000, position 2000 gives 0–10000, and position 39000 gives 30000–40000. The
     * new segment has this as its parent and splits again in its constructor.
     */
    public SeekBoxSegment createChildSegmentAroundPosition(int position)
    {
        SeekBoxSegment parent = this;
        if (parent.getChildSegments().size() == 0)
            return parent;

        //get length of a child - must be known
        int length = parent.getChildSegments().get(0).getDuration();


        int startPosition = position - length/2;
        int endPosition = position + length/2;


        //test this child from startPosition -> endPosition;
        //if it exceeds bounds, change it so that it exists within the bounds

        boolean outsideStart = startPosition < 0;
        boolean outsideEnd = endPosition > parent.getFullDuration();

        if (outsideStart)
        {
            startPosition = 0;
            endPosition = length;
        }
        else if (outsideEnd)
        {
            startPosition = parent.getFullDuration() - length;
            endPosition = parent.getFullDuration();
        }


        return new SeekBoxSegment(this, startPosition, endPosition);
    }

    /**
     * Compares only the start and end positions, ignoring parent and children. As an overload
     * rather than an override of Object.equals, it applies only where the argument's static type
     * is SeekBoxSegment.
     */
    public boolean equals(SeekBoxSegment segment) {
        return segment != null && mStartPosition == segment.getStartPosition() && mEndPosition == segment.getEndPosition();
    }
}
