package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * comments.example (plain http): the stored comment pictures, /pics/<id>.jpg (thumbnail) and
 * /pics/<id>.jpg.big, and the POI album pictures that conf.xml names, /album/<city>/<type>/<id>.jpg.
 */
class CommentsHost extends Host {
	private static final Pattern PICTURE = Pattern.compile("/pics/(\\d+)\\.jpg(\\.big)?");
	private static final Pattern ALBUM = Pattern.compile("/album/(\\d+)/([a-z]+)/(\\d+)\\.jpg");

	private final Store store;
	private final File data;

	CommentsHost(Store store, File data) {
		this.store = store;
		this.data = data;
	}

	void serve(Request r) throws Exception {
		byte[] image = null;
		Matcher picture = PICTURE.matcher(r.path), album = ALBUM.matcher(r.path);
		if (picture.matches()) {
			Store.Comment comment = store.comment(Long.parseLong(picture.group(1)));
			if (comment != null) image = picture.group(2) == null ? comment.thumbnail : comment.picture;
		} else if (album.matches()) {
			File file = new File(data, album.group(1) + "/" + album.group(2) + "/" + album.group(3) + "/icon.jpg");
			if (file.isFile()) image = Files.readAllBytes(file.toPath());
		}
		if (image == null) {
			r.notFound();
		} else {
			r.send(200, "image/jpeg", image);
		}
	}
}
