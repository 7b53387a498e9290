/*
 * Carries one user's id, kind and display fields, read from a JSON object or from a Parcel. Keys
 * missing from the JSON become empty strings, because optString supplies them. writeToParcel and
 * the Parcel constructor read and write the same five strings in the same order.
 */
package com.tc.weibo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A weibo user; two users are the same when type ("SINA" / "TENCENT") and uid are.
 */
public class User implements Parcelable {
	public String uid;
	public String type;
	public String screen_name;
	public String name;
	public String profile_image_url;

	User(String type, JSONObject json) {
		this.type = type;
		// optString turns an absent key into "", not null.
		uid = json.optString("uid");
		screen_name = json.optString("screen_name");
		name = json.optString("name");
		profile_image_url = json.optString("profile_image_url");
	}

	private User(Parcel in) {
		uid = in.readString();
		type = in.readString();
		screen_name = in.readString();
		name = in.readString();
		profile_image_url = in.readString();
	}

	@Override
	public boolean equals(Object o) {
		// TextUtils.equals counts two nulls as equal.
		return o instanceof User && TextUtils.equals(type, ((User) o).type) && TextUtils.equals(uid, ((User) o).uid);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: the same type and uid always build the same string, null included as
		// "null".
		return (type + ":" + uid).hashCode();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the reads in the Parcel constructor.
		dest.writeString(uid);
		dest.writeString(type);
		dest.writeString(screen_name);
		dest.writeString(name);
		dest.writeString(profile_image_url);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
