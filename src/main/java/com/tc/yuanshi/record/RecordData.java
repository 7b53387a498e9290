/*
 * Holds one saved record row; other classes in this package read its package-private fields
 * directly.
 */
package com.tc.yuanshi.record;

import android.text.TextUtils;

public class RecordData
{
	public RecordData(boolean isSameCityAsPre,int id, String cityName, int createDate, float la, float lo, int poiTypeId, int poiId,
			String locInfo, String content, String shareTo, String imageName, int isdraft, int type, int archived)
	{
		this.isSameCityAsPre=isSameCityAsPre;
		this.id = id;
		this.cityName = cityName;
		this.createDate = createDate;
		this.la = la;
		this.lo = lo;
		this.poiTypeId = poiTypeId;
		this.poiId = poiId;
		this.locInfo = locInfo;
		this.content = content;
		this.shareTo = shareTo;
		this.imageName = imageName;
		this.isdraft = isdraft;
		this.type = type;
		this.archived = archived;
	}

	int id;
	String cityName;
	int createDate;
	float la;
	float lo;
	int poiTypeId;
	int poiId;
	String locInfo;
	String content;
	String shareTo;
	String imageName;
	int isdraft;
	int type;
	int archived;
	boolean isSameCityAsPre;

	public boolean hasPic()
	{
		// True only when imageName is non-null and non-empty.
		return !TextUtils.isEmpty(imageName);
	}

	public boolean hasLocation()
	{
		// A record at exactly (0, 0) counts as having no location; any non-zero latitude or
		// longitude counts as located.
		return la != 0 || lo != 0;
	}

}
