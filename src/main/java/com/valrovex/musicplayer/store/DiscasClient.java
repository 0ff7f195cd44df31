package com.valrovex.musicplayer.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valrovex.musicplayer.BuildConfig;
import com.valrovex.musicplayer.TangoLoginActivity;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.UUID;

import jp.co.cytenex.exception.AuthenticationException;
import jp.co.cytenex.exception.RegistrationFailedException;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.StoreClient;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.sync.mdj.MdjSyncService;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store client of the music store: web login with a session cookie, the purchased catalogue,
 * downloads of purchased tracks, the forced-update list and DRM key requests.
 *
 * The store's base address is a setting: the "store_base_url" value of the "DiscasClient"
 * preferences, or else the "store.base_url" system property. Without either no request can be made.
 *
 * A catalogue track has the shape MdjJSONProcessor writes for the library, {"name": title,
 * "Package": {"name": album, "Artist": {"name": album artist}}, "Artist": {"name": artist}}, with
 * the store's "token" (key and guid), "mime_type", "track_no", "duration" (ms), "purchase_times",
 * "purchase_date" (ms), "downloadable" and optionally "download_url". A store error answer is
 * {"errcode": "...", "message": "..."}.
 */
public class DiscasClient implements StoreClient
{
	private static final String TAG = DiscasClient.class.getSimpleName();

	public static final String PREFERENCES = "DiscasClient";
	public static final String PREF_BASE_URL = "store_base_url";
	public static final String PROP_BASE_URL = "store.base_url";

	private static final String PREF_SESSION = "session";
	private static final String PREF_INSTALLATION_ID = "installation_id";
	private static final String PREF_DEVICE_REGISTERED = "device_registered";

	private static final String SESSION_COOKIE = "session";

	private static final String LOGIN_PATH = "/login";
	private static final String LOGIN_SUCCESS_PATH = "/login/success";
	private static final String LIBRARY_PATH = "/library";
	private static final String DOWNLOAD_PATH = "/download";
	private static final String DEVICE_PATH = "/device";
	private static final String DRM_KEYS_PATH = "/drm/keys";
	private static final String FORCE_UPDATE_PATH = "/update.json";

	/** Reported to the DRM listener when a DRM file is to be played but no key is held for it. */
	public static final int DRM_ERROR_NO_KEY = 1;

	public enum StoreType
	{
		MUSICO
	}

	public enum LoginType
	{
		DEFAULT_LOGIN
	}

	private final Context mContext;
	private final SharedPreferences mPrefs;
	private final Logger log = new Logger(TAG, true);

	private DrmEventListener mDrmEventListener;

	public DiscasClient(Context context)
	{
		mContext = context.getApplicationContext();
		mPrefs = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private String getBaseUrl()
	{
		// The preference wins over the property; with neither the base is "", and new URL on a
		// bare path then throws MalformedURLException, an IOException.
		String url = mPrefs.getString(PREF_BASE_URL, System.getProperty(PROP_BASE_URL, ""));
		// Every path constant starts with "/", so trailing slashes are dropped to avoid a double
		// slash.
		while (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		return url;
	}

	private String getSession()
	{
		return mPrefs.getString(PREF_SESSION, null);
	}

	private HttpURLConnection openConnection(final String pathAndQuery) throws IOException
	{
		final HttpURLConnection conn = (HttpURLConnection) new URL(getBaseUrl() + pathAndQuery).openConnection();
		final String session = getSession();
		// HttpURLConnection does not read the WebView's CookieManager, so the session is sent as a
		// hand-built header.
		if (session != null)
			conn.setRequestProperty("Cookie", SESSION_COOKIE + "=" + session);
		return conn;
	}

	/**
	 * Reads a store error answer {"errcode", "message"} from the error stream, or null when the
	 * answer is not one.
	 */
	private static StoreSpecificException readStoreError(final HttpURLConnection conn)
	{
		final InputStream err = conn.getErrorStream();
		// Null when the connection has no error body.
		if (err == null)
			return null;
		try
		{
			final JSONObject json = new JSONObject(readAll(err).toString());
			// JSON without "errcode" is not a store error, so the caller falls back to its own
			// exception.
			if (!json.has("errcode"))
				return null;
			return new StoreSpecificException(json.optString("message"), json.optString("errcode"));
		}
		catch (IOException e)
		{
			return null;
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	private static StringBuilder readAll(final InputStream is) throws IOException
	{
		final StringBuilder sb = new StringBuilder();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
				sb.append(line).append('\n');
		}
		finally
		{
			reader.close();
		}
		return sb;
	}

	/**
	 * Takes the session cookie out of a cookie header text ("a=b; session=..."), or null.
	 */
	private static String findSessionCookie(final String cookies)
	{
		if (cookies == null)
			return null;
		for (String pair : cookies.split(";"))
		{
			final int eq = pair.indexOf('=');
			// eq > 0 skips pairs without a name; names are trimmed, so in "a=b; session=xyz" the
			// value is "xyz", and "session=" gives null.
			if (eq > 0 && pair.substring(0, eq).trim().equals(SESSION_COOKIE))
			{
				final String value = pair.substring(eq + 1).trim();
				return value.length() == 0 ? null : value;
			}
		}
		return null;
	}

	private void saveSession(final String session)
	{
		// commit() writes before returning, so the session is on disk when the caller goes on.
		mPrefs.edit().putString(PREF_SESSION, session).commit();
	}

	public String getLoginUrl(final StoreType storeType, final LoginType loginType)
	{
		return getBaseUrl() + LOGIN_PATH;
	}

	/**
	 * @return the end of the address the login page goes to once the login succeeded
	 */
	public String getLoginSuccessUrl(final StoreType storeType, final LoginType loginType)
	{
		return LOGIN_SUCCESS_PATH;
	}

	/**
	 * Keeps the session cookie the login page set in the WebView.
	 */
	public void saveCookieFromWebView()
	{
		final String session = findSessionCookie(CookieManager.getInstance().getCookie(getBaseUrl()));
		// A missing cookie is stored as null, which removes the key, so any earlier session is
		// dropped and isLoggedIn turns false.
		saveSession(session);
		log.d(session != null ? "session cookie saved" : "no session cookie after login");
	}

	/**
	 * Keeps the session handed over by the store's web site; sessionparam is its cookie text.
	 */
	public void parseStoreUrlCookie(final String servicename, final String sessionparam)
	{
		final String session = findSessionCookie(sessionparam);
		log.d("session from " + servicename + (session != null ? " saved" : " missing"));
		// Unlike saveCookieFromWebView, a missing cookie here keeps the session already held.
		if (session != null)
			saveSession(session);
	}

	public void handleHttpAuthRequest(final HttpAuthHandler handler, final String host, final String realm)
	{
		log.d("HTTP auth requested by " + host + " (" + realm + ")");
		// Every HTTP auth request from the login page is refused; no credentials are ever sent.
		handler.cancel();
	}

	public void handleSslError(final SslErrorHandler handler, final SslError error)
	{
		log.d("SSL error " + error);
		// A certificate error always stops the page load.
		handler.cancel();
	}

	/**
	 * Blocking: the forced-update list {"android":[versionName, ...]}, empty when the store has none.
	 */
	public StringBuilder getForceUpdate() throws IOException
	{
		final HttpURLConnection conn = openConnection(FORCE_UPDATE_PATH);
		try
		{
			// Any status but 200 gives empty text instead of an exception; connection failures
			// still throw IOException.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return new StringBuilder();
			return readAll(conn.getInputStream());
		}
		finally
		{
			conn.disconnect();
		}
	}

	@Override
	public boolean isReleaseEnvironment()
	{
		return BuildConfig.RELEASE;
	}

	@Override
	public boolean isLoggedIn()
	{
		return hasAccessToken();
	}

	/**
	 * Ends the session and stops the downloads that need it.
	 */
	@Override
	public void logout()
	{
		// The session goes first so hasAccessToken is already false when the log-out broadcast
		// arrives.
		clearAccessToken();
		// Clears every WebView cookie, not only the store's, so the next login page starts without
		// a session.
		CookieManager.getInstance().removeAllCookie();
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(MdjSyncService.ACTION_LOG_OUT));
	}

	/**
	 * Registers this installation with the store once; downloads are made for a registered device.
	 */
	private void registerDevice() throws RegistrationFailedException, AuthenticationException
	{
		// The flag is set only after a 200, so a failed registration is tried again on the next
		// download.
		if (mPrefs.getBoolean(PREF_DEVICE_REGISTERED, false))
			return;
		try
		{
			final HttpURLConnection conn = openConnection(DEVICE_PATH);
			try
			{
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				final OutputStream out = conn.getOutputStream();
				// The id is a UUID string, which needs no form encoding.
				out.write(("id=" + getInstallationId()).getBytes("UTF-8"));
				out.close();
				final int code = conn.getResponseCode();
				// 401 means the session is not accepted; every other status but 200 is a failed
				// registration.
				if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
					throw new AuthenticationException();
				if (code != HttpURLConnection.HTTP_OK)
					throw new RegistrationFailedException();
			}
			finally
			{
				conn.disconnect();
			}
		}
		catch (IOException e)
		{
			throw new RegistrationFailedException(e);
		}
		mPrefs.edit().putBoolean(PREF_DEVICE_REGISTERED, true).commit();
	}

	@Override
	public URLConnection getDownloadConnection(final Media media) throws IOException, StoreSpecificException, AuthenticationException, RegistrationFailedException
	{
		registerDevice();
		final HttpURLConnection conn = openConnection(DOWNLOAD_PATH + "?token=" + URLEncoder.encode(media.getGuid(), "UTF-8")
				+ "&device=" + getInstallationId());
		// getResponseCode sends the request.
		final int code = conn.getResponseCode();
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
			throw new AuthenticationException();
		if (code != HttpURLConnection.HTTP_OK)
		{
			final StoreSpecificException storeError = readStoreError(conn);
			if (storeError != null)
				throw storeError;
			throw new FileNotFoundException("Download request failed with HTTP " + code);
		}
		// Returned open; reading the body and disconnecting are left to the caller.
		return conn;
	}

	@Override
	public boolean hasAccessToken()
	{
		return getSession() != null;
	}

	@Override
	public void clearAccessToken()
	{
		mPrefs.edit().remove(PREF_SESSION).commit();
	}

	@Override
	public void requestLogin(final Activity callback, final int requestCode)
	{
		callback.startActivityForResult(new Intent(callback, TangoLoginActivity.class), requestCode);
	}

	/**
	 * Blocking: the purchased catalogue {"Track":[...]}.
	 */
	@Override
	public InputStream getLibraryStream() throws IOException, HttpException, StoreSpecificException, AuthenticationException
	{
		final HttpURLConnection conn = openConnection(LIBRARY_PATH);
		final int code = conn.getResponseCode();
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
			throw new AuthenticationException();
		if (code != HttpURLConnection.HTTP_OK)
		{
			final StoreSpecificException storeError = readStoreError(conn);
			if (storeError != null)
				throw storeError;
			throw new HttpException("Library request failed with HTTP " + code);
		}
		// The stream is left open for the caller to close.
		return conn.getInputStream();
	}

	private String getInstallationId()
	{
		String id = mPrefs.getString(PREF_INSTALLATION_ID, null);
		// Made on first use and kept, so registration, downloads and key requests all send the
		// same id.
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			mPrefs.edit().putString(PREF_INSTALLATION_ID, id).commit();
		}
		return id;
	}

	@Override
	public byte[] getInstallationIdBytes()
	{
		final UUID uuid = UUID.fromString(getInstallationId());
		// 16 bytes: the high 64 bits, then the low 64, big-endian as ByteBuffer writes by default.
		return ByteBuffer.allocate(16)
				.putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits())
				.array();
	}

	private static String optString(final JSONObject object, final String name)
	{
		// isNull covers a missing key and a JSON null; optString alone would turn a JSON null into
		// the text "null".
		return object == null || object.isNull(name) ? null : object.optString(name);
	}

	private static String optName(final JSONObject object, final String name)
	{
		// e.g. name "Artist" on {"Artist":{"name":"X"}} gives "X"; a missing or non-object
		// "Artist" gives null.
		return object == null ? null : optString(object.optJSONObject(name), "name");
	}

	@Override
	public Media getMediaFromStoreTrack(final JSONObject track)
	{
		final Media media = new Media();
		media.setGuid(optString(track, "token"));
		media.setTitle(optString(track, "name"));
		media.setArtists(optName(track, "Artist"));
		media.setAlbum(optName(track, "Package"));
		media.setMimeType(optString(track, "mime_type"));
		// the library needs a path for every row: a remote track's is its download address
		final String downloadUrl = optString(track, "download_url");
		try
		{
			media.setData(downloadUrl != null ? downloadUrl
					: getBaseUrl() + DOWNLOAD_PATH + "?token=" + URLEncoder.encode(media.getGuid(), "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is always supported by Java, so this is not expected.
			throw new IllegalStateException(e);
		}
		// has() keeps the library's default when a field is absent; optInt gives 0 for a value
		// that is no number.
		if (track.has("track_no"))
			media.setTrack(track.optInt("track_no"));
		if (track.has("duration"))
			media.setDuration(track.optInt("duration"));
		// Integer.MIN_VALUE marks an unknown purchase count
		media.setPurchaseTimes(track.has("purchase_times") ? track.optInt("purchase_times") : Integer.MIN_VALUE);
		// the catalogue gives milliseconds; the library keeps seconds
		if (track.has("purchase_date"))
			media.setPurchaseDate(track.optLong("purchase_date") / 1000);
		media.setType(MediaStore.ItemType.MDJ);
		media.setSource(MediaStore.ItemSource.MDJ);
		return media;
	}

	@Override
	public Artist getMediaArtistFromStoreTrack(final JSONObject track)
	{
		final String artist = optName(track, "Artist");
		return artist == null ? null : new Artist(artist);
	}

	@Override
	public Album getAlbumFromStoreTrack(final JSONObject track)
	{
		final String title = optName(track, "Package");
		if (title == null)
			return null;
		final Album album = new Album(title);
		final Artist albumArtist = getAlbumArtistFromStoreTrack(track);
		if (albumArtist != null)
			album.setArtists(albumArtist.getArtist());
		return album;
	}

	/**
	 * The album's artist, or the track's artist when the album names none.
	 */
	@Override
	public Artist getAlbumArtistFromStoreTrack(final JSONObject track)
	{
		// optJSONObject gives null without a "Package" object, and optName then falls back to the
		// track's artist.
		final String artist = optName(track.optJSONObject("Package"), "Artist");
		return artist == null ? getMediaArtistFromStoreTrack(track) : new Artist(artist);
	}

	/**
	 * No DRM key is held on this device, so the file is reported to the DRM listener and handed
	 * back as it is: still encrypted, it does not play.
	 */
	@Override
	public String serveDrmFile(final String fileLocation)
	{
		log.d("no DRM key for " + fileLocation);
		// Copied once so the null check and the call see the same listener even if
		// setDrmEventListener runs meanwhile.
		final DrmEventListener listener = mDrmEventListener;
		if (listener != null)
			listener.onDrmError(DRM_ERROR_NO_KEY);
		return fileLocation;
	}

	@Override
	public String serveDrmVideo(final String fileLocation)
	{
		return serveDrmFile(fileLocation);
	}

	@Override
	public boolean isDrmFile(final String fileLocation)
	{
		// Locale.US keeps the lowercasing independent of the device language.
		return fileLocation != null && fileLocation.toLowerCase(Locale.US).endsWith(".mdcf");
	}

	/**
	 * Blocking: asks the store for this device's DRM keys. A refusal is reported to the DRM
	 * listener with the HTTP status.
	 */
	@Override
	public void syncDrmKeys()
	{
		final DrmEventListener listener = mDrmEventListener;
		if (listener != null)
			listener.onDrmKeySyncStarted();
		try
		{
			// Only the status is used; the body is not read.
			final HttpURLConnection conn = openConnection(DRM_KEYS_PATH + "?device=" + getInstallationId());
			try
			{
				final int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
				{
					log.d("DRM keys refused: HTTP " + code);
					if (listener != null)
						listener.onDrmError(code);
				}
			}
			finally
			{
				conn.disconnect();
			}
		}
		catch (IOException e)
		{
			// An I/O failure is only logged and not passed to onDrmError.
			Logger.error(TAG, e);
		}
		finally
		{
			// Reached on every path, so a listener that got onDrmKeySyncStarted always gets
			// onDrmKeySyncFinished.
			if (listener != null)
				listener.onDrmKeySyncFinished();
		}
	}

	@Override
	public boolean isMediaDownloadable(final JSONObject track)
	{
		// A missing "downloadable" counts as not downloadable.
		return track.optBoolean("downloadable", false);
	}

	@Override
	public void setDrmEventListener(final DrmEventListener listener)
	{
		mDrmEventListener = listener;
	}
}
