/*
 * Holds an asset record with an owner id, stored and original file names, an md5 string, clip and
 * movie flags, and a parent. Gson maps each field to the JSON key in its annotation. writeToParcel
 * and the Parcel constructor copy the same seven fields in one fixed order, so an instance can
 * pass between Android components. Setters return this for chaining.
 */
package com.tallefen.lambda.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AssetModel implements Parcelable {

	@SerializedName("user")
	private String mCognitoId;
	@SerializedName("filename")
	private String mFileName;
	@SerializedName("original-filename")
	private String mOriginFileName;
	@SerializedName("md5")
	private String mMd5;
	@SerializedName("clip?")
	private boolean mIsClip;
	@SerializedName("movie?")
	private boolean mIsMovie;
	@SerializedName("parent")
	private String mParent;
	
	/**
	 * Android looks up this field by the exact name CREATOR to rebuild an AssetModel from a
	 * Parcel.
	 */
	public static final Creator<AssetModel> CREATOR = new Creator<AssetModel>() {
		@Override
		public AssetModel createFromParcel(Parcel in) {
			return new AssetModel(in);
		}

		@Override
		public AssetModel[] newArray(int size) {
			return new AssetModel[size];
		}
	};

	public AssetModel() {

	}
	
	/**
	 * Reads four strings, then two flag bytes, then the parent, exactly as writeToParcel writes
	 * them; reordering either side shifts every later value.
	 */
	protected AssetModel(Parcel in) {
		mCognitoId = in.readString();
		mFileName = in.readString();
		mOriginFileName = in.readString();
		mMd5 = in.readString();
		mIsClip = in.readByte() != 0;
		mIsMovie = in.readByte() != 0;
		mParent = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mCognitoId);
		dest.writeString(mFileName);
		dest.writeString(mOriginFileName);
		dest.writeString(mMd5);
		// Each boolean becomes one byte, 1 or 0; the constructor reads any nonzero byte back as
		// true.
		dest.writeByte((byte) (mIsClip ? 1 : 0));
		dest.writeByte((byte) (mIsMovie ? 1 : 0));
		dest.writeString(mParent);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getCognitoId() {
		return mCognitoId;
	}

	public AssetModel setCognitoId(String cognitoId) {
		this.mCognitoId = cognitoId;
		return this;
	}

	public String getFileName() {
		return mFileName;
	}

	public AssetModel setFileName(String filename) {
		this.mFileName = filename;
		return this;
	}

	public String getMd5() {
		return mMd5;
	}

	public AssetModel setMd5(String md5) {
		this.mMd5 = md5;
		return this;
	}

	public boolean isClip() {
		return mIsClip;
	}

	public AssetModel setIsClip(boolean isClip) {
		this.mIsClip = isClip;
		return this;
	}

	public boolean isMovie() {
		return mIsMovie;
	}

	public AssetModel setIsMovie(boolean isMovie) {
		this.mIsMovie = isMovie;
		return this;
	}

	public String getParent() {
		// Writes an empty string over null before returning it, so equals and hashCode afterwards
		// see "" instead of null for this field.
		if (mParent == null) mParent = "";
		return mParent;
	}

	public AssetModel setParent(String parent) {
		this.mParent = parent;
		return this;
	}

	public String getOriginFileName() {
		// Same null-to-empty replacement as getParent, also stored back into the field.
		if (mOriginFileName == null) mOriginFileName = "";
		return mOriginFileName;
	}

	public AssetModel setOriginFileName(String originFileName) {
		this.mOriginFileName = originFileName;
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing getClass means a subclass instance never equals a plain AssetModel.
		if (o == null || getClass() != o.getClass()) return false;

		AssetModel that = (AssetModel) o;

		if (mIsClip != that.mIsClip) return false;
		if (mIsMovie != that.mIsMovie) return false;
		if (mCognitoId != null ? !mCognitoId.equals(that.mCognitoId) : that.mCognitoId != null)
			return false;
		if (mFileName != null ? !mFileName.equals(that.mFileName) : that.mFileName != null)
			return false;
		if (mOriginFileName != null ? !mOriginFileName.equals(that.mOriginFileName) : that.mOriginFileName != null)
			return false;
		if (mMd5 != null ? !mMd5.equals(that.mMd5) : that.mMd5 != null) return false;
		return mParent != null ? mParent.equals(that.mParent) : that.mParent == null;

	}

	@Override
	public int hashCode() {
		// Folds the same seven fields that equals checks, with multiplier 31; with every string
		// null, mIsClip true and mIsMovie false, the running value goes 0, 0, 0, 0, 1, 31, 961.
		int result = mCognitoId != null ? mCognitoId.hashCode() : 0;
		result = 31 * result + (mFileName != null ? mFileName.hashCode() : 0);
		result = 31 * result + (mOriginFileName != null ? mOriginFileName.hashCode() : 0);
		result = 31 * result + (mMd5 != null ? mMd5.hashCode() : 0);
		result = 31 * result + (mIsClip ? 1 : 0);
		result = 31 * result + (mIsMovie ? 1 : 0);
		result = 31 * result + (mParent != null ? mParent.hashCode() : 0);
		return result;
	}
}
