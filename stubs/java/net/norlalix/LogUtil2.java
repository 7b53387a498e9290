// Stand-in for the embedded OSM map engine: its log tag holder.
package net.norlalix;

public class LogUtil2 {
	public static final String TAG = "OsmMap";
}
