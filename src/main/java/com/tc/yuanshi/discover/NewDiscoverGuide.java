/*
 * Parcelable guide record: five strings plus a list of NewDiscoverGuideItem children.
 * writeToParcel writes the strings in declaration order and then the list. CREATOR reads them back
 * in the same order and rebuilds the list with the item class loader, so both sides change
 * together. Each child is parcelled through its own Parcelable code.
 */
package com.tc.yuanshi.discover;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class NewDiscoverGuide implements Parcelable {
	public String id;
	public String title;
	public String uri;
	public String icon;
	public String tinyIcon;
	public ArrayList<NewDiscoverGuideItem> newDiscoverGuideItems;

	public NewDiscoverGuide(String id, String title, String uri, String icon,
			String tinyIcon,
			ArrayList<NewDiscoverGuideItem> newDiscoverGuideItems) {
		super();
		this.id = id;
		this.title = title;
		this.uri = uri;
		this.icon = icon;
		this.tinyIcon = tinyIcon;
		this.newDiscoverGuideItems = newDiscoverGuideItems;
	}

	public static final Parcelable.Creator<NewDiscoverGuide> CREATOR = new Creator<NewDiscoverGuide>() {
		@Override
		public NewDiscoverGuide[] newArray(int size) {
			return new NewDiscoverGuide[size];
		}

		@SuppressWarnings("unchecked")
		@Override
		public NewDiscoverGuide createFromParcel(Parcel source) {
			String id = source.readString();
			String title = source.readString();
			String uri = source.readString();
			String icon = source.readString();
			String tinyIcon = source.readString();
			// The item class loader is needed so the list elements can be turned back into
			// NewDiscoverGuideItem objects. A null list written by writeList comes back as null
			// here.
			ArrayList<NewDiscoverGuideItem> newDiscoverGuideItems = source
					.readArrayList(NewDiscoverGuideItem.class.getClassLoader());
			return new NewDiscoverGuide(id, title, uri, icon, tinyIcon,
					newDiscoverGuideItems);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(uri);
		dest.writeString(icon);
		dest.writeString(tinyIcon);
		// writeList writes a size and then each element as a value, which works because the items
		// are Parcelable.
		dest.writeList(newDiscoverGuideItems);
	}
}
