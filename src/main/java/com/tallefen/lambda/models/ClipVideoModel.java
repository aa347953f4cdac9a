/*
 * Describes a video segment by owner id, source file, start time and duration as doubles, and an
 * integer rotation, using the Gson key names from the annotations. An instance can be flattened
 * into an Android Parcel and rebuilt. equals and hashCode cover all five fields, so instances can
 * serve as map keys or set members.
 */
package com.tallefen.lambda.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ClipVideoModel implements Parcelable {

	@SerializedName("duration")
	private double mDuration;
	@SerializedName("file")
	private String mFileName;
	@SerializedName("start")
	private double mStartTime;
	@SerializedName("rotate")
	private int mRotation;
	@SerializedName("user")
	private String mCognitoId;

	public ClipVideoModel() {
	}

	public String getCognitoId() {
		return mCognitoId;
	}

	public ClipVideoModel setCognitoId(String cognitoId) {
		this.mCognitoId = cognitoId;
		return this;
	}

	public String getFile() {
		return mFileName;
	}

	public ClipVideoModel setFile(String fileName) {
		this.mFileName = fileName;
		return this;
	}

	public double getStartTime() {
		return mStartTime;
	}

	public ClipVideoModel setStartTime(double startTime) {
		this.mStartTime = startTime;
		return this;
	}

	public double getDuration() {
		return mDuration;
	}

	public ClipVideoModel setDuration(double duration) {
		this.mDuration = duration;
		return this;
	}

	public int getRotation() {
		return mRotation;
	}

	public ClipVideoModel setRotation(int rotation) {
		this.mRotation = rotation;
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the cognito id, file, start, duration and rotation; the Parcel constructor must
		// read them in this same order and with the same types, since a Parcel carries no field
		// names.
		dest.writeString(mCognitoId);
		dest.writeString(mFileName);
		dest.writeDouble(mStartTime);
		dest.writeDouble(mDuration);
		dest.writeInt(mRotation);
	}

	public static final Creator<ClipVideoModel> CREATOR = new Creator<ClipVideoModel>() {
		@Override
		public ClipVideoModel createFromParcel(Parcel source) {
			return new ClipVideoModel(source);
		}

		@Override
		public ClipVideoModel[] newArray(int size) {
			return new ClipVideoModel[size];
		}
	};

	protected ClipVideoModel(Parcel in) {
		mCognitoId = in.readString();
		mFileName = in.readString();
		mStartTime = in.readDouble();
		mDuration = in.readDouble();
		mRotation = in.readInt();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ClipVideoModel)) return false;

		ClipVideoModel that = (ClipVideoModel) o;

		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which agrees
		// with the bit patterns that hashCode uses.
		if (Double.compare(that.mStartTime, mStartTime) != 0) return false;
		if (Double.compare(that.mDuration, mDuration) != 0) return false;
		if (mCognitoId != null ? !mCognitoId.equals(that.mCognitoId) : that.mCognitoId != null)
			return false;
		if (mRotation != that.mRotation) return false;
		return mFileName != null ? mFileName.equals(that.mFileName) : that.mFileName == null;

	}

	@Override
	public int hashCode() {
		int result;
		long temp;
		result = mCognitoId != null ? mCognitoId.hashCode() : 0;
		result = 31 * result + (mFileName != null ? mFileName.hashCode() : 0);
		// A double is folded into an int by XORing the high and low halves of its bit pattern; for
		// example, 1.0 has bits 0x3FF0000000000000, which gives 0x3FF00000.
		temp = Double.doubleToLongBits(mStartTime);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mDuration);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + mRotation;
		return result;
	}
}
