/*
 * One entry read from an items XML file, with the album of images nested under it.
 */
package com.tc.yuanshi.data.item;

import java.util.ArrayList;
import java.util.List;

public class YSItem {
	public int id;
	public String name;
	public String desc;
	public String url;
	public String icon;
	public String type;
	public final List<YSImg> album = new ArrayList<YSImg>();
}
