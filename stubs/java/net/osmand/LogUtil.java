// Stand-in for the embedded OSM map engine: its log tag holder.
package net.osmand;

public class LogUtil {
	public static final String TAG = "OsmMap";
}
