/*
 * Parcelable value holding two ints and two strings. writeToParcel writes type_id, id, img and
 * content in that order, and CREATOR reads them back in that same order, so the two sides must
 * always change together.
 */
package com.tc.yuanshi.discover;

import android.os.Parcel;
import android.os.Parcelable;

public class DiscoverSubjectItem implements Parcelable {

	public int	type_id;
	public int	id;
	public String img;
	public String content;

	public static final Parcelable.Creator<DiscoverSubjectItem> CREATOR = new Creator<DiscoverSubjectItem>() {
		@Override
		public DiscoverSubjectItem[] newArray(int size) {
			return new DiscoverSubjectItem[size];
		}

		@Override
		public DiscoverSubjectItem createFromParcel(Parcel source) {
			// Reads must mirror writeToParcel exactly: int, int, string, string. Any mismatch
			// shifts every later field.
			int type_id = source.readInt();
			int id = source.readInt();
			String img = source.readString();
			String content = source.readString();
			return new DiscoverSubjectItem(type_id, id, img, content);
		}
	};

	@Override
	public int describeContents() {
		// Zero means no file descriptors are carried.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type_id);
		dest.writeInt(id);
		dest.writeString(img);
		dest.writeString(content);
	}

	public DiscoverSubjectItem(int type_id, int id, String img, String content) {
		super();
		this.type_id = type_id;
		this.id = id;
		this.img = img;
		this.content = content;
	}

}
