/*
 * Carries the result of an email verification step as a success flag, a token and an email
 * address. Gson fills the flag from whichever of "created", "verified" or "sent" appears, and the
 * token from "verify" or "verify-token", so one class can read several response shapes. When
 * writing, Gson uses "created" and "verify".
 */
package com.tallefen.lambda.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class VerificationModel implements Parcelable {

	@SerializedName(value = "created", alternate = {"verified", "sent"})
	private boolean mIsSuccess;
	@SerializedName(value = "verify", alternate = "verify-token")
	private String mToken;
	@SerializedName("email")
	private String email;

	public VerificationModel() {
	}

	public VerificationModel setEmail(String email) {
		this.email = email;
		return this;
	}

	public VerificationModel setToken(String token) {
		this.mToken = token;
		return this;
	}


	//GETTERS

	public boolean isSuccess() {
		return mIsSuccess;
	}

	public String getEmail() {
		return email;
	}

	public String getToken() {
		return mToken;
	}

	public static final Creator<VerificationModel> CREATOR =
			new Creator<VerificationModel>() {
				@Override
				public VerificationModel createFromParcel(Parcel source) {
					return new VerificationModel(source);
				}

				@Override
				public VerificationModel[] newArray(int size) {
					return new VerificationModel[size];
				}
			};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The flag is written first as one byte, then the token and the email, which is the order
		// the Parcel constructor reads them.
		dest.writeByte(mIsSuccess ? (byte) 1 : (byte) 0);
		dest.writeString(this.mToken);
		dest.writeString(this.email);
	}

	protected VerificationModel(Parcel in) {
		this.mIsSuccess = in.readByte() != 0;
		this.mToken = in.readString();
		this.email = in.readString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof VerificationModel)) return false;

		VerificationModel that = (VerificationModel) o;

		if (mIsSuccess != that.mIsSuccess) return false;
		if (mToken != null ? !mToken.equals(that.mToken) : that.mToken != null) return false;
		return email != null ? email.equals(that.email) : that.email == null;
	}

	@Override
	public int hashCode() {
		// A true flag seeds the hash with 1; with the token and email null, the value goes 1, 31,
		// 961.
		int result = (mIsSuccess ? 1 : 0);
		result = 31 * result + (mToken != null ? mToken.hashCode() : 0);
		result = 31 * result + (email != null ? email.hashCode() : 0);
		return result;
	}
}
