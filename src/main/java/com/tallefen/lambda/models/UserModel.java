/*
 * Holds an email and password along with an app id, for Gson to turn into JSON and for Parcels to
 * carry between components; the password can be set but has no getter here.
 */
package com.tallefen.lambda.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Carries login details; mAppId starts as "android" and is sent under "app-id".
 */
public class UserModel implements Parcelable {

	@SerializedName("email")
	private String mEmail;
	@SerializedName("password")
	private String mPassword;
	@SerializedName("app-id")
	private String mAppId = "android";

	/**
	 * The field initializer runs here, so instances that Gson builds keep "android" when the JSON
	 * has no "app-id" key.
	 */
	public UserModel() {
	}

	/**
	 * A parceled instance takes mAppId from the Parcel, replacing the default with whatever was
	 * written, null included.
	 */
	protected UserModel(Parcel in) {
		mEmail = in.readString();
		mPassword = in.readString();
		mAppId = in.readString();
	}

	public UserModel setEmail(String email) {
		this.mEmail = email;
		return this;
	}

	public String getEmail() {
		return mEmail;
	}

	public UserModel setPassword(String password) {
		this.mPassword = password;
		return this;
	}

	public static final Creator<UserModel> CREATOR = new Creator<UserModel>() {
		@Override
		public UserModel createFromParcel(Parcel source) {
			return new UserModel(source);
		}

		@Override
		public UserModel[] newArray(int size) {
			return new UserModel[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mEmail);
		dest.writeString(mPassword);
		dest.writeString(mAppId);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof UserModel)) return false;

		UserModel userModel = (UserModel) o;

		// All three fields, the password included, take part in both equality and the hash.
		if (mEmail != null ? !mEmail.equals(userModel.mEmail) : userModel.mEmail != null)
			return false;
		if (mPassword != null ? !mPassword.equals(userModel.mPassword) : userModel.mPassword != null)
			return false;
		return mAppId != null ? mAppId.equals(userModel.mAppId) : userModel.mAppId == null;
	}

	@Override
	public int hashCode() {
		int result = mEmail != null ? mEmail.hashCode() : 0;
		result = 31 * result + (mPassword != null ? mPassword.hashCode() : 0);
		result = 31 * result + (mAppId != null ? mAppId.hashCode() : 0);
		return result;
	}
}
