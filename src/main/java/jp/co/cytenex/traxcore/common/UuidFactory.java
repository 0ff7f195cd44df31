package jp.co.cytenex.traxcore.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import jp.co.cytenex.traxcore.storage.Storage;

public class UuidFactory {

	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";
	protected static String uuid = null;

	@SuppressLint("NewApi")
	public UuidFactory(Context context) {
		if (uuid == null) {
			synchronized (UuidFactory.class) {
				if (uuid == null) {
					// The hardware serial is used directly when available; otherwise an id saved
					// in prefs, else one derived from ANDROID_ID.
					if (Build.VERSION.SDK_INT >= 9 && !Build.SERIAL.equals("unknown")) {
						uuid = Build.SERIAL;
					} else {
						final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
						final String id = prefs.getString(PREFS_DEVICE_ID, null);

						if (id != null) {
							// Use the ids previously computed and stored in the
							// prefs file
							uuid = UUID.fromString(id).toString();

						} else {

							final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

							// Use the Android ID unless it's the known broken
							// value, in which case fall back on a random
							// number which we store to a prefs file
							try {
								// This fixed ANDROID_ID value is shared by many devices, so a
								// random UUID is used instead.
								if (!"9774d56d682e549c".equals(androidId)) {
									uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
								} else {
									uuid = UUID.randomUUID().toString();

								}
							} catch (UnsupportedEncodingException e) {
								throw new RuntimeException(e);
							}

							// Write the value out to the prefs file
							prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
						}
					}
				}
			}
		}
	}

	public String getDeviceUuid() {
		return uuid;
	}

	public UUID getNameBasedUuid(String name) {
		// Same device and name always give the same UUID, e.g. uuid "abc" plus "x" hashes "abcx".
		final String baseName = uuid + name;
		try {
			return UUID.nameUUIDFromBytes(baseName.getBytes("utf8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public String getStorageUuid(Storage storage) {
		// The random suffix makes each call return a different id, even for the same storage.
		return uuid + "." + storage.getId() + "." + UUID.randomUUID().toString();
	}
}
