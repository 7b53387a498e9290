package standin;

import java.net.URLDecoder;

import org.json.JSONArray;

/** guide-server.example/yuanshisvcs/: poiquota and setpoistatus. */
class GuideServerHost extends Host {
	private final Store store;

	GuideServerHost(Store store) {
		this.store = store;
	}

	void serve(Request r) throws Exception {
		if ("poiquota".equals(r.method)) {
			// ids is "type:id,id;type:id", URL-encoded by the app before the form encoding
			JSONArray pois = new JSONArray();
			for (String group : URLDecoder.decode(r.get("ids"), "UTF-8").split(";")) {
				String[] typeIds = group.split(":");
				if (typeIds.length < 2) continue;
				String type = typeIds[0].toLowerCase();
				for (String id : typeIds[1].split(",")) {
					long poiId = Long.parseLong(id.trim());
					int[] counts = store.counts(type, poiId);
					pois.put(Request.obj("poitype", type, "poiid", poiId, "commentcount", counts[Store.COMMENTS],
							"favorcount", counts[Store.FAVORS], "sharecount", counts[Store.SHARES], "checkincount", counts[Store.SIGNS]));
				}
			}
			r.reply("OK", "pois", pois);
		} else if ("setpoistatus".equals(r.method)) {
			if (!"favor".equals(r.get("key")) || r.getLong("poiid") <= 0) {
				r.reply("ERROR", "error", "unknown key or poi");
			} else {
				r.reply("OK", "favor", store.favor(r.get("poitype"), r.getLong("poiid"), "true".equals(r.get("incr"))));
			}
		} else {
			r.notFound();
		}
	}
}
