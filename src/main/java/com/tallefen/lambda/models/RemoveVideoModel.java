/*
 * Names one file of one user under the JSON keys "user" and "file", and carries them through Gson
 * and Android Parcels.
 */
package com.tallefen.lambda.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class RemoveVideoModel implements Parcelable {

	@SerializedName("user")
	private String mCognitoId;
	@SerializedName("file")
	private String mFileName;

	public static final Creator<RemoveVideoModel> CREATOR =
			new Creator<RemoveVideoModel>() {
				@Override
				public RemoveVideoModel createFromParcel(Parcel in) {
					return new RemoveVideoModel(in);
				}

				@Override
				public RemoveVideoModel[] newArray(int size) {
					return new RemoveVideoModel[size];
				}
			};

	public RemoveVideoModel() {
	}

	/**
	 * Reads the id and then the file name, the order writeToParcel uses.
	 */
	public RemoveVideoModel(Parcel in) {
		mCognitoId = in.readString();
		mFileName = in.readString();
	}

	public String getCognitoId() {
		// Null is replaced with an empty string and kept in the field, so a later equals or
		// hashCode sees the empty string.
		if (mCognitoId == null) mCognitoId = "";
		return mCognitoId;
	}

	public RemoveVideoModel setCognitoId(String cognitoId) {
		this.mCognitoId = cognitoId;
		return this;
	}

	public String getFileName() {
		// Same null-to-empty replacement as getCognitoId.
		if (mFileName == null) mFileName = "";
		return mFileName;
	}

	public RemoveVideoModel setFileName(String fileName) {
		this.mFileName = fileName;
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// instanceof lets a subclass instance compare equal when both fields match.
		if (!(o instanceof RemoveVideoModel)) return false;

		RemoveVideoModel that = (RemoveVideoModel) o;

		if (mCognitoId != null ? !mCognitoId.equals(that.mCognitoId) : that.mCognitoId != null)
			return false;
		return mFileName != null ? mFileName.equals(that.mFileName) : that.mFileName == null;

	}

	@Override
	public int hashCode() {
		// When both fields are null the hash is 0; the id and then the file name feed the 31-based
		// fold.
		int result = mCognitoId != null ? mCognitoId.hashCode() : 0;
		result = 31 * result + (mFileName != null ? mFileName.hashCode() : 0);
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(mCognitoId);
		parcel.writeString(mFileName);
	}
}
