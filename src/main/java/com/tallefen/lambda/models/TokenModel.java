package com.tallefen.lambda.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Holds both the refresh token and the cognito token, each with its own expiry, plus the user and
 * the cloudfront URL.
 */
public class TokenModel implements Parcelable {

	@SerializedName("refresh-token")
	private String mToken;
	@SerializedName("refresh-token-expiry")
	private long mTokenExpired;
	@SerializedName("user")
	private String mCognitoId;
	@SerializedName("cognito-token")
	private String mCognitoToken;
	@SerializedName("cognito-token-expiry")
	private long mCognitoTokenExpired;
	@SerializedName("cloudfront-url")
	private String mUrl;

	/**
	 * getToken and setToken act on the "cognito-token" field, not on mToken, which holds the
	 * refresh token.
	 */
	public String getToken() {
		return mCognitoToken;
	}

	public TokenModel setToken(String token) {
		this.mCognitoToken = token;
		return this;
	}

	public long getTokenExpiration() {
		return mCognitoTokenExpired;
	}

	public TokenModel setTokenExpiration(long tokenExpiration) {
		this.mCognitoTokenExpired = tokenExpiration;
		return this;
	}

	/**
	 * The refresh-token pair of accessors is the one that reads and writes mToken and
	 * mTokenExpired.
	 */
	public String getRefreshToken() {
		return mToken;
	}

	public TokenModel setRefreshToken(String refreshToken) {
		this.mToken = refreshToken;
		return this;
	}

	public long getRefreshTokenExpiration() {
		return mTokenExpired;
	}

	public TokenModel setRefreshTokenExpiration(long refreshTokenExpiration) {
		this.mTokenExpired = refreshTokenExpiration;
		return this;
	}

	public String getCognitoId() {
		return mCognitoId;
	}

	public TokenModel setCognitoId(String cognitoId) {
		this.mCognitoId = cognitoId;
		return this;
	}

	public String getCloudfrontUrl() {
		return mUrl;
	}

	public TokenModel setCloudfrontUrl(String url) {
		this.mUrl = url;
		return this;
	}

	public static final Creator<TokenModel> CREATOR = new Creator<TokenModel>() {
		@Override
		public TokenModel createFromParcel(Parcel source) {
			return new TokenModel(source);
		}

		@Override
		public TokenModel[] newArray(int size) {
			return new TokenModel[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here is the contract with the parcel constructor; the two long expiries sit
	 * between the strings.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mToken);
		dest.writeLong(mTokenExpired);
		dest.writeString(mCognitoId);
		dest.writeString(mCognitoToken);
		dest.writeLong(mCognitoTokenExpired);
		dest.writeString(mUrl);
	}

	public TokenModel() {
	}

	protected TokenModel(Parcel in) {
		mToken = in.readString();
		mTokenExpired = in.readLong();
		mCognitoId = in.readString();
		mCognitoToken = in.readString();
		mCognitoTokenExpired = in.readLong();
		mUrl = in.readString();
	}
}
