/*
 * Holds the app's name and version constants and joins them with the device model and Android
 * release into a user-agent string.
 */
package com.tc.yuanshi.activity;

public class AppVersion {
	public final static String Name = "DRNR";
	public final static String Version = "2.0";

	public static String getUserAgentString() {
		StringBuilder sb = new StringBuilder();
		sb.append(android.os.Build.MODEL);
		sb.append(";");
		sb.append("Android" + android.os.Build.VERSION.RELEASE);
		sb.append(Name);
		sb.append(";");
		sb.append(Version);
		sb.append("(class/production)");
		return sb.toString();
	}

}
