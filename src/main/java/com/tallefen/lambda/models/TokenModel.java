/*
 * Holds session credentials: a refresh token and a Cognito token, each with a long expiry, plus
 * the user id and a CloudFront URL, mapped to JSON keys by Gson. Setters return this for chaining.
 * The Parcelable methods copy all six fields so the tokens can be passed between Android
 * components. No equals or hashCode is defined, so two instances compare by identity.
 */
package com.tallefen.lambda.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TokenModel implements Parcelable {

	@SerializedName("refresh-token")
	private String mRefreshToken;
	/**
	 * Expiry values are plain longs; nothing in this class interprets their unit or compares them
	 * to the clock.
	 */
	@SerializedName("refresh-token-expiry")
	private long mRefreshTokenExpiration;
	@SerializedName("user")
	private String mCognitoId;
	@SerializedName("cognito-token")
	private String mCognitoToken;
	@SerializedName("cognito-token-expiry")
	private long mCognitoTokenExpiration;
	@SerializedName("cloudfront-url")
	private String mCloudfrontUrl;

	/**
	 * getToken and setToken act on the "cognito-token" field, not on the refresh token.
	 */
	public String getToken() {
		return mCognitoToken;
	}

	public TokenModel setToken(String token) {
		this.mCognitoToken = token;
		return this;
	}

	public long getTokenExpiration() {
		return mCognitoTokenExpiration;
	}

	public TokenModel setTokenExpiration(long tokenExpiration) {
		this.mCognitoTokenExpiration = tokenExpiration;
		return this;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	public TokenModel setRefreshToken(String refreshToken) {
		this.mRefreshToken = refreshToken;
		return this;
	}

	public long getRefreshTokenExpiration() {
		return mRefreshTokenExpiration;
	}

	public TokenModel setRefreshTokenExpiration(long refreshTokenExpiration) {
		this.mRefreshTokenExpiration = refreshTokenExpiration;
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
		return mCloudfrontUrl;
	}

	public TokenModel setCloudfrontUrl(String url) {
		this.mCloudfrontUrl = url;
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

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order written here (refresh token, its expiry, user id, Cognito token, its expiry,
		// URL) must match the reads in the Parcel constructor exactly.
		dest.writeString(mRefreshToken);
		dest.writeLong(mRefreshTokenExpiration);
		dest.writeString(mCognitoId);
		dest.writeString(mCognitoToken);
		dest.writeLong(mCognitoTokenExpiration);
		dest.writeString(mCloudfrontUrl);
	}

	/**
	 * Gson can use this no-argument constructor; the longs start at 0 and the strings at null
	 * until they are filled.
	 */
	public TokenModel() {
	}

	protected TokenModel(Parcel in) {
		mRefreshToken = in.readString();
		mRefreshTokenExpiration = in.readLong();
		mCognitoId = in.readString();
		mCognitoToken = in.readString();
		mCognitoTokenExpiration = in.readLong();
		mCloudfrontUrl = in.readString();
	}
}
