package standin;

import java.io.File;
import java.nio.file.Files;

/** www.share-home.example: the app's web pages (About's rows, the link it recommends), from data/www. */
class SiteHost extends Host {
	private final File www;

	SiteHost(File data) {
		this.www = new File(data, "www");
	}

	void serve(Request r) throws Exception {
		File page = new File(www, r.path.endsWith("/") ? r.path + "index.html" : r.path);
		if (!page.isFile() || !page.getCanonicalPath().startsWith(www.getCanonicalPath())) {
			r.notFound();
		} else {
			r.send(200, "text/html; charset=utf-8", Files.readAllBytes(page.toPath()));
		}
	}
}
