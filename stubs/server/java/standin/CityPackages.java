package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The city list and the city packages, built from the sample data in stubs/server/data: each
 * city's cityguide.sqlite is made from its cityguide.sql with the sqlite3 command, then the "basic"
 * package holds the city folder (files at the zip root) and the "offlineMap" package its osm/
 * folder. main() writes the bundled assets city.zip (city 11) and cityguidelist_<timestamp>.
 */
final class CityPackages {
	static final String BUNDLED_CITY = "11";
	static final String[] PACKAGES = { "basic", "offlineMap" };
	private static final String[] TABLES = { "Site", "Restaurant", "Hotel", "Shopping", "Fun" };

	/** The cityguidelist reply, with the package sizes filled in. */
	final JSONObject list;
	/** By "<cityId>/<package>": the zip entries, the zip and its timestamp. */
	final Map<String, Map<String, byte[]>> entries = new HashMap<String, Map<String, byte[]>>();
	final Map<String, byte[]> zips = new HashMap<String, byte[]>();
	final Map<String, Integer> versions = new HashMap<String, Integer>();
	/** POI ids by "<cityId>/<lowercase type>". */
	final Map<String, List<Long>> poiIds = new HashMap<String, List<Long>>();

	CityPackages(File data) throws Exception {
		list = new JSONObject(read(new File(data, "cityguidelist.json")));
		JSONObject guides = list.getJSONObject("cityguidelist").getJSONObject("guides");
		for (Iterator<?> initials = guides.keys(); initials.hasNext();) {
			JSONArray cities = guides.getJSONArray((String) initials.next());
			for (int i = 0; i < cities.length(); i++) {
				build(data, cities.getJSONObject(i));
			}
		}
	}

	private void build(File data, JSONObject city) throws Exception {
		String id = city.getString("id");
		File dir = new File(data, id);
		File db = File.createTempFile("cityguide", ".sqlite");
		db.delete();
		try {
			sqlite(db, new File(dir, "cityguide.sql"));
			StringBuilder sql = new StringBuilder();
			for (String table : TABLES) {
				sql.append(sql.length() == 0 ? "" : " UNION ALL ").append("SELECT '").append(table.toLowerCase())
						.append("', id FROM ").append(table);
			}
			for (String row : sqlite(db, null, sql.toString()).split("\n")) {
				String[] typeId = row.trim().split("\\|");
				if (typeId.length < 2) continue;
				String key = id + "/" + typeId[0];
				if (!poiIds.containsKey(key)) poiIds.put(key, new ArrayList<Long>());
				poiIds.get(key).add(Long.parseLong(typeId[1]));
			}
			Map<String, byte[]> basic = new TreeMap<String, byte[]>(), offlineMap = new TreeMap<String, byte[]>();
			collect(dir, "", basic, offlineMap);
			basic.put("cityguide.sqlite", Files.readAllBytes(db.toPath()));
			city.put("filesize", add(id + "/basic", basic, city.getInt("guideupdate")));
			JSONObject map = city.getJSONObject("offlineMap");
			if (map.getBoolean("supported")) {
				map.put("filesize", add(id + "/offlineMap", offlineMap, map.getInt("modified")));
			}
		} finally {
			db.delete();
		}
	}

	private int add(String key, Map<String, byte[]> files, int version) throws IOException {
		entries.put(key, files);
		zips.put(key, zip(files));
		versions.put(key, version);
		return zips.get(key).length;
	}

	private static void collect(File dir, String prefix, Map<String, byte[]> basic, Map<String, byte[]> offlineMap)
			throws IOException {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				collect(file, name + "/", basic, offlineMap);
			} else if (!name.equals("cityguide.sql")) {
				(name.startsWith("osm/") ? offlineMap : basic).put(name, Files.readAllBytes(file.toPath()));
			}
		}
	}

	/** Runs the sqlite3 command on db with the given SQL file as input, or with the SQL text. */
	private static String sqlite(File db, File input, String... sql) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("sqlite3", "-batch", "-bail", db.getPath()));
		command.addAll(Arrays.asList(sql));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		if (input != null) builder.redirectInput(input);
		Process process = builder.start();
		String out = new String(Request.readAll(process.getInputStream()), Request.UTF8);
		if (process.waitFor() != 0) {
			throw new IOException("sqlite3 " + db + ": " + out);
		}
		return out;
	}

	/** Sorted entries with one fixed time, so the same data gives the same zip. */
	static byte[] zip(Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (Map.Entry<String, byte[]> file : new TreeMap<String, byte[]>(files).entrySet()) {
			ZipEntry entry = new ZipEntry(file.getKey());
			entry.setTimeLocal(LocalDateTime.of(2013, 6, 1, 0, 0));
			zip.putNextEntry(entry);
			zip.write(file.getValue());
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), Request.UTF8);
	}

	/**
	 * Writes the bundled assets: city.zip (both packages of city 11 and their timestamp files, as a
	 * finished download leaves them) and cityguidelist_<timestamp>. Arguments: the assets folder
	 * (default src/main/assets) and the data folder (default stubs/server/data).
	 */
	public static void main(String[] args) throws Exception {
		File assets = new File(args.length > 0 ? args[0] : "src/main/assets");
		CityPackages packages = new CityPackages(new File(args.length > 1 ? args[1] : "stubs/server/data"));
		Map<String, byte[]> city = new TreeMap<String, byte[]>();
		for (String name : PACKAGES) {
			String key = BUNDLED_CITY + "/" + name;
			city.putAll(packages.entries.get(key));
			city.put(name + "timestamp", String.valueOf(packages.versions.get(key)).getBytes(Request.UTF8));
		}
		Files.write(new File(assets, "city.zip").toPath(), zip(city));
		for (File old : assets.listFiles()) {
			if (old.getName().startsWith("cityguidelist_")) old.delete();
		}
		String timestamp = packages.list.getJSONObject("cityguidelist").getString("timestamp");
		Files.write(new File(assets, "cityguidelist_" + timestamp).toPath(),
				packages.list.toString().getBytes(Request.UTF8));
	}
}
