package standin;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/** guides.example/svcs/: cityguidelist, package (update sizes) and infobox (notices). */
class GuidesHost extends Host {
	private final CityPackages packages;
	private final JSONArray notices;

	GuidesHost(CityPackages packages, File data) throws Exception {
		this.packages = packages;
		notices = new JSONArray(CityPackages.read(new File(data, "notices.json")));
	}

	void serve(Request r) throws Exception {
		if ("cityguidelist".equals(r.method)) {
			r.json(packages.list);
		} else if ("package".equals(r.method)) {
			r.json(Request.obj("response", updates(new JSONArray(r.get("request")))));
		} else if ("infobox".equals(r.method)) {
			// notices newer than the last ones the app saw: global ones (guideId "0") and the city's
			JSONArray response = new JSONArray();
			for (int i = 0; i < notices.length(); i++) {
				JSONObject notice = notices.getJSONObject(i);
				String guideId = notice.getString("guideId");
				long id = Long.parseLong(notice.getString("id"));
				if ("0".equals(guideId) ? id > r.getLong("globalId") : guideId.equals(r.get("guideId")) && id > r.getLong("localId")) {
					response.put(notice);
				}
			}
			r.json(Request.obj("response", response));
		} else {
			r.notFound();
		}
	}

	/**
	 * For each known city asked about ({"id":..,"packages":{"basic":{"current":..},..}}, or the
	 * packages beside the id), whether each package is newer than "current" and its size.
	 */
	private JSONArray updates(JSONArray request) throws Exception {
		JSONArray response = new JSONArray();
		for (int i = 0; i < request.length(); i++) {
			JSONObject city = request.getJSONObject(i);
			String id = city.optString("id");
			JSONObject asked = city.has("packages") ? city.getJSONObject("packages") : city;
			if (!packages.versions.containsKey(id + "/basic")) continue;
			JSONObject result = new JSONObject();
			for (String name : CityPackages.PACKAGES) {
				Integer version = packages.versions.get(id + "/" + name);
				if (asked.has(name) && version != null) {
					boolean newer = asked.getJSONObject(name).optInt("current") != version;
					result.put(name, Request.obj("supported", newer, "filesize", newer ? packages.zips.get(id + "/" + name).length : 0));
				}
			}
			response.put(Request.obj("id", id, "packages", result));
		}
		return response;
	}
}
