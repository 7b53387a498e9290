// Stand-in for the embedded OSM map engine: its application object, which indexes the offline map
// files <root>/<city>/osm/*.osm. Works with a null root and no files.
package net.osmand.plus;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import net.osmand.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OsmandApplication {
	private final String rootPath;
	private final OsmandSettings settings = new OsmandSettings();
	private final ResourceManager resourceManager = new ResourceManager();
	private final List<File> indexes = new ArrayList<File>();

	public OsmandApplication(Context context, String rootPath) {
		this.rootPath = rootPath;
	}

	public void onCreate() {
		reloadIndexesSync();
	}

	public void onTerminate() {
		indexes.clear();
	}

	public void onLowMemory() {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public OsmandSettings getSettings() {
		return settings;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	/** Finds the offline map files again and returns them. */
	public List<File> reloadIndexesSync() {
		indexes.clear();
		File[] cities = rootPath == null ? null : new File(rootPath).listFiles();
		if (cities != null) {
			for (File city : cities) {
				File[] maps = new File(city, "osm").listFiles();
				if (maps == null) {
					continue;
				}
				for (File map : maps) {
					if (map.getName().endsWith(".osm")) {
						indexes.add(map);
					}
				}
			}
		}
		Log.d(LogUtil.TAG, indexes.size() + " offline maps in " + rootPath);
		return indexes;
	}
}
