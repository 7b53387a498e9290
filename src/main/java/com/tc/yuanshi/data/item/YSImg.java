/*
 * Holds one album image: its title, image path and thumbnail path.
 */
package com.tc.yuanshi.data.item;

public class YSImg {
	public String title;
	public String img;
	public String thumb;
}
