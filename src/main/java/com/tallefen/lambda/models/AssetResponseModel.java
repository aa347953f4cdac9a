/*
 * Holds a string-to-string map under "cognito-response" and a list of asset strings under
 * "assets". Gson can read it from JSON, and it can be passed through an Android Parcel.
 */
package com.tallefen.lambda.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class AssetResponseModel implements Parcelable {

	@SerializedName("cognito-response")
	private HashMap<String, String> mResponse;
	@SerializedName("assets")
	private ArrayList<String> mAssets;

	public static final Creator<AssetResponseModel> CREATOR =
			new Creator<AssetResponseModel>() {
				@Override
				public AssetResponseModel createFromParcel(Parcel source) {
					return new AssetResponseModel(source);
				}

				@Override
				public AssetResponseModel[] newArray(int size) {
					return new AssetResponseModel[size];
				}
			};

	public AssetResponseModel() {
	}

	/**
	 * Reads the list before the map, matching writeToParcel; the map comes back through Java
	 * serialization and is cast to HashMap<String, String>.
	 */
	protected AssetResponseModel(Parcel in) {
		mAssets = in.createStringArrayList();
		mResponse = (HashMap<String, String>) in.readSerializable();
	}

	//GETTERS & SETTERS

	public ArrayList<String> getAssets() {
		return mAssets;
	}

	public AssetResponseModel setAssets(ArrayList<String> assets) {
		this.mAssets = assets;
		return this;
	}

	public HashMap<String, String> getResponse() {
		return mResponse;
	}

	public AssetResponseModel setResponse(HashMap<String, String> response) {
		this.mResponse = response;
		return this;
	}

	//PARCELABLE METHODS
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The list is written as plain strings and the map as one serialized object, in this
		// order.
		dest.writeStringList(mAssets);
		dest.writeSerializable(mResponse);
	}
}
