/*
 * Reads the whole stream as text and can copy it to catalog.json on external storage. It then
 * parses the text as a JSON object whose "Track" array becomes a map from each track's "token"
 * string to that track's object.
 */
package jp.co.cytenex.traxcore.mdj;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import jp.co.cytenex.util.StreamUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads a JSON track catalogue, keyed by track token.
 */
public class MdjLibrary {
	/**
	 * Any JSON problem is rethrown as IOException: a top value that is not an object, a missing
	 * "Track" array, an element that is not an object, or a missing "token". An empty array gives
	 * an empty map, and when tokens repeat the later track replaces the earlier one.
	 */
	public static Map<String, JSONObject> getFromStream(
			final InputStream stream, final boolean saveToFile)
					throws IOException {
		final String rawLibrary = StreamUtil.slurp(stream);
		final String rawLibraryLine = "----rawLibrary: " + rawLibrary;
		// A failure while writing the copy is swallowed, so parsing goes on either way.
		if (saveToFile) {
			try {
				final File file = new File(Environment.getExternalStorageDirectory(), "catalog.json");
				final OutputStream fos = new FileOutputStream(file);
				final OutputStreamWriter osw = new OutputStreamWriter(fos);
				osw.write(rawLibrary);
				osw.close();
				fos.close();
			} catch (final IOException e) {
			}
		}
		try {
			final Object jsonTokener
					= new JSONTokener(rawLibrary).nextValue();
			if (jsonTokener == null || !(jsonTokener instanceof JSONObject)) {
				throw new IOException("Not a JSON object");
			}
			final JSONArray trackList
					= ((JSONObject) jsonTokener).getJSONArray("Track");
			@SuppressWarnings("rawtypes")
			final HashMap<String, JSONObject> catalog = new HashMap();
			for (int i = 0, length = trackList.length(); i < length; ++i) {
				final JSONObject meta = trackList.getJSONObject(i);
				catalog.put(meta.getString("token"), meta);
			}
			return catalog;
		} catch (final JSONException e) {
			throw new IOException("JSON error", e);
		}
	}
}
