/*
 * Parcelable guide entry with three strings and three ints. writeToParcel writes title, id,
 * typeId, text, image and segmentId in that order, and CREATOR reads the same order back into the
 * constructor.
 */
package com.tc.yuanshi.discover;

import android.os.Parcel;
import android.os.Parcelable;

public class NewDiscoverGuideItem implements Parcelable {
	public String title;
	public int id;
	public int typeId;
	public String text;
	public String image;
	public int segmentId;

	public NewDiscoverGuideItem(String title, int id, int typeId, String text,
			String image, int segmentId) {
		super();
		this.title = title;
		this.id = id;
		this.typeId = typeId;
		this.text = text;
		this.image = image;
		this.segmentId = segmentId;
	}

	public static final Parcelable.Creator<NewDiscoverGuideItem> CREATOR = new Creator<NewDiscoverGuideItem>() {
		@Override
		public NewDiscoverGuideItem[] newArray(int size) {
			return new NewDiscoverGuideItem[size];
		}

		@Override
		public NewDiscoverGuideItem createFromParcel(Parcel source) {
			// The order mixes types (string, int, int, string, string, int). It must match
			// writeToParcel position by position, or values land in the wrong fields.
			String title = source.readString();
			int id = source.readInt();
			int typeId = source.readInt();
			String text = source.readString();
			String image = source.readString();
			int segmentId = source.readInt();
			return new NewDiscoverGuideItem(title, id, typeId, text, image,
					segmentId);

		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeInt(id);
		dest.writeInt(typeId);
		dest.writeString(text);
		dest.writeString(image);
		dest.writeInt(segmentId);
	}
}
