/*
 * Gathers the host app's identity once, when constructed from any Context. The package manager
 * supplies the package name, version code and name, and label. Manifest meta-data supplies an
 * application id decoded from "jp.welmerex.sdk.AppCode" and a test-mode flag. A per-install UUID
 * is kept in shared preferences, and a carrier code comes from SpCarrier. A failed package lookup
 * only stops loadManifest, leaving its later fields null while the UUID and carrier still load.
 * overrideAppCode and overrideTestMode replace the id and flag afterwards.
 */
package jp.welmerex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

/* package */ class SpAppInfo {
    /**
     * Expected value of the two version characters checked in validateApplicationCode.
     */
    private static final String APPLICATION_CODE_VERSION
                    = "10";
    /**
     * One mask byte per extracted character; its length sets how many characters
     * decodeApplicationId reads.
     */
    private static final byte[] APPLICATION_CODE_SUFFIX_MASK
                    = { 0, 0, 0, 0, 0, 0 };

    @Nullable private String  mApplicationId;
    @Nullable private String  mApplicationName;
    @Nullable private String  mCarrier;
    @Nullable private String  mPackageName;
    @Nullable private String  mUUID;
    @Nullable private String  mVersionCode;
    @Nullable private String  mVersionName;
    /**
     * False unless the manifest meta-data sets it or overrideTestMode is called.
     */
    private boolean mTestModeEnabled;

    public SpAppInfo(@NonNull final Context context) {
        // All loaders receive the application-wide context rather than the caller's.
        final Context appContext = context.getApplicationContext();

        loadManifest(appContext);
        loadUUID(appContext);
        loadCarrierCode(appContext);

        return;
    }

    @Nullable
    private static String decodeApplicationId(@Nullable final String application_code) {
        // A missing or rejected code gives null, so the application id stays null.
        if (!validateApplicationCode(application_code)) {
            return null;
        }

        final byte[] xor_code = new byte[6];
        int i = 0;
        while (i < APPLICATION_CODE_SUFFIX_MASK.length) {
            try {
                // Reads one character every 9 positions from index 34: i = 0..5 gives 34, 43, 52,
                // 61, 70 and 79, all inside the 80 characters that validation guarantees.
                final int pos = (i + (8 * i) + 34);
                final String num = application_code.substring(pos, pos + 1);
                final byte mask  = APPLICATION_CODE_SUFFIX_MASK[i];

                // Each character must parse as an integer, otherwise the whole code is rejected
                // with null; the value is XORed with the mask byte of the same index and narrowed
                // to a byte.
                xor_code[i] = (byte)(Integer.valueOf(num) ^ mask);
            } catch (NumberFormatException e) {
                return null;
            }
            i++;
        }

        // The id joins, via SpUtils.append, the characters at 16 and 25 and a String made from the
        // six decoded bytes in the default charset.
        return SpUtils.append(application_code.substring(16, 17),
                                application_code.substring(25, 26), new String(xor_code));
    }

    private void loadCarrierCode(@NonNull final Context context) {
        final SpCarrier sp_carrier = SpCarrier.getInstance(context);

        mCarrier = sp_carrier.getCode();

        return;
    }

    private void loadManifest(@NonNull final Context context) {
        final PackageManager p_m = context.getPackageManager();
        final String package_name = context.getPackageName();

        PackageInfo package_info = null;

        try {
            // If this lookup fails the method stops, so package name, versions, label, id and test
            // mode all keep their defaults.
            package_info = p_m.getPackageInfo(package_name, 0);
        } catch (PackageManager.NameNotFoundException e) {
            System.err.println("ERROR: " + e.getMessage());
            return;
        }

        mPackageName = package_name;
        mVersionCode = String.valueOf(package_info.versionCode);
        mVersionName = package_info.versionName;

        ApplicationInfo app_info = null;

        try {
            app_info = p_m.getApplicationInfo(package_name, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            System.err.println("ERROR: " + e.getMessage());
            return;
        }

        mApplicationName = p_m.getApplicationLabel(app_info).toString();

        // Without meta-data no app code can be read, so the id stays null and test mode stays
        // false until overridden.
        if (app_info.metaData == null) {
            return;
        }

        // Application Code:
        final String code = app_info.metaData.getString("jp.welmerex.sdk.AppCode");
        mApplicationId = decodeApplicationId(code);

        // Test Mode:
        mTestModeEnabled = app_info.metaData.getBoolean("jp.welmerex.sdk.TestMode", false);

        SpLog.i("SP_SDK", "** Manifest Metadata");
        SpLog.i("SP_SDK", "AppCode: " + code);
        SpLog.i("SP_SDK", "TestMode: " + mTestModeEnabled);

        return;
    }

    private void loadUUID(@NonNull final Context context) {
        // Mode 0 is private mode; changing the file name or "uuid" key would give existing
        // installs a new UUID on the next run.
        final SharedPreferences sp = context.getSharedPreferences("jp.welmerex.sdk.prefs", 0x0);

        mUUID = sp.getString("uuid", "");

        // An empty or missing value means no UUID yet; a random one is saved with commit(), which
        // writes synchronously, so later instances read the same value.
        if (TextUtils.isEmpty(mUUID)) {
            SpLog.i("SP_SDK", "UUID not assigned.");

            mUUID = UUID.randomUUID().toString();
            final SharedPreferences.Editor editor = sp.edit();

            editor.putString("uuid", mUUID);
            editor.commit();

            SpLog.i("SP_SDK", "Generated UUID: " + mUUID);
        } else {
            SpLog.i("SP_SDK", "Assigned UUID: " + mUUID);
        }

        return;
    }

    private static boolean validateApplicationCode(@Nullable final String application_code) {
        if (SpUtils.isEmptyString(application_code)) {
            return false;
        } else if (application_code.length() != 80) {
            return false;
        }

        // The characters at 7 and 15, joined by SpUtils.append, must equal
        // APPLICATION_CODE_VERSION.
        final String version = SpUtils.append(application_code.substring(7, 8),
                                                    application_code.substring(15, 16));
        if (!(APPLICATION_CODE_VERSION.equals(version))) {
            return false;
        }

        return true;
    }

    @Nullable
    String getApplicationId() {
        return mApplicationId;
    }

    @Nullable
    String getApplicationName() {
        return mApplicationName;
    }

    @Nullable
    String getCarrierCode() {
        return mCarrier;
    }

    @Nullable
    String getPackageName() {
        return mPackageName;
    }

    @Nullable
    String getUUID() {
        return mUUID;
    }

    @Nullable
    String getVersionCode() {
        return mVersionCode;
    }

    @Nullable
    String getVersionName() {
        return mVersionName;
    }

    void overrideAppCode(@Nullable final String app_code) {
        // Uses the same validation and decoding as the manifest path; an invalid code sets the id
        // to null rather than keeping the old one.
        mApplicationId = decodeApplicationId(app_code);

        return;
    }

    void overrideTestMode(final boolean test_mode) {
        mTestModeEnabled = test_mode;

        return;
    }

    boolean testModeEnabled() {
        return mTestModeEnabled;
    }
}
