/*
 * Tracks app usage in the "MdjStatistics" private preferences and reports it to a stats server.
 * The static bumpLaunches and bumpLyricsErrors raise counters there, and sendStartupReport reads
 * them. It packs them with the installation id and app version into a compact binary record,
 * encodes that as web-safe Base64 and sends it from a low-priority thread. The server's JSON reply
 * decides whether the running version code is stored as force_update_from, which updateRequired
 * then compares with the installed version. The preferences file is the only state shared between
 * the static helpers and an instance.
 */
package jp.co.cytenex.traxcore.mdj;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

import jp.co.cytenex.traxcore.DateUtils;
import jp.co.cytenex.traxcore.MediaMonkey;
import jp.co.cytenex.traxcore.StoreClient;
import jp.co.cytenex.traxcore.player.utils.Base64;
import jp.co.cytenex.util.StreamUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Snooper {
    /*
     * 起動トラッキング
     */
    public static void bumpLaunches(Context context) {
        // A missing timestamp defaults to 0, so the first launch always counts.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int startups = prefs.getInt("startups", 0);
        long last_launch = prefs.getLong("last_launch", 0);

        // Only a launch more than LAUNCH_LIMIT ms after the last counted one increments startups;
        // the timestamp is stored only when counting, so launches inside the window collapse into
        // one.
        if (System.currentTimeMillis() - last_launch > Snooper.LAUNCH_LIMIT) {
            SharedPreferences.Editor prefs_edit = prefs.edit();
            startups += 1;
            prefs_edit.putInt("startups", startups);
            prefs_edit.putLong("last_launch", System.currentTimeMillis());
            prefs_edit.commit();
        }
    }

    /**
     * Counts every call with no time window; sendStartupReport reports the total and resets it to
     * zero.
     */
    public static void bumpLyricsErrors(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int lyrics_errors = prefs.getInt("lyrics_errors", 0);

        SharedPreferences.Editor prefs_edit = prefs.edit();
        lyrics_errors += 1;
        prefs_edit.putInt("lyrics_errors", lyrics_errors);
        prefs_edit.commit();
    }

    /**
     * Encoded report built by sendStartupReport and read by doSendReport; it is assigned before
     * the thread starts, so the thread sees it.
     */
    private String code;
    /**
     * Set when a report thread starts and never cleared, so one instance sends at most one report.
     */
    private Thread thread;

    /**
     * Runs on the sender thread. A network exception returns before touching preferences, leaving
     * force_update_from as it was; a non-2xx status leaves result null, which counts as no forced
     * update and stores 0.
     */
    private void doSendReport(Context context) {
        String result = null;

        /*
         * 送信
         */
        try {
            URL url = new URL("https://stats.example/?code=" + code);
            HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
            httpcon.connect();
            int http_status = httpcon.getResponseCode();
            if (http_status >= 200 && http_status < 300) {
                InputStream is = httpcon.getInputStream();
                result = StreamUtil.slurp(is);
            }
            httpcon.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        /*
         * 結果を解析
         */
        boolean force_update_result = false;
        try {
            // Expects a JSON object with a string "update"; a non-object reply, a missing key or
            // malformed JSON throws and is caught below as false.
            if (result != null && !result.equals("")) {
                JSONObject obj = (JSONObject) new JSONTokener(result).nextValue();
                String update_result = obj.getString("update");
                force_update_result = update_result.equals("force");
            }
        } catch (Exception e) {
            force_update_result = false;
        }
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = prefs.edit();
            // Stores the running version code when the server demands a forced update, or 0 to
            // clear an earlier demand; e.g. {"update":"force"} with versionCode 42 stores 42.
            e.putInt("force_update_from", (force_update_result ? pInfo.versionCode : 0)).commit();
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * True while the installed version code is not newer than the last one flagged: with 42
     * stored, 42 gives true and 43 gives false; with the default 0 any positive version code gives
     * false.
     */
    public static boolean updateRequired(Context context) {
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int force_update_from = prefs.getInt("force_update_from", 0);

        return pInfo.versionCode <= force_update_from;
    }

    public void sendStartupReport(final Context context) {

        /* get version */
        String app_version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            app_version = pInfo.versionName;
        } catch (Exception e) {
        }

        /* Get last sent */
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long last_send = prefs.getLong("last_send", 0);
        String last_version = prefs.getString("last_version", "");
        // startups defaults to 1 and is never reset here, so each report carries the cumulative
        // count.
        int startups = prefs.getInt("startups", 1);
        int lyrics_errors = prefs.getInt("lyrics_errors", 0);
        long reference_last_send = 0; // a new app version resets the send interval
        if (app_version.equals(last_version)) {
            reference_last_send = last_send;
        }

        // Sends only when the interval has passed, no report has started from this instance and at
        // least one lyrics error was counted. E.g. same version, last send 25 h ago, 3 errors:
        // 90,000,000 > 86,400,000, so a report goes out.
        if (System.currentTimeMillis() - reference_last_send > Snooper.SEND_LIMIT
                && this.thread == null && lyrics_errors > 0) {
            /*
             * まだデータを送信していないので記録
             */
            SharedPreferences.Editor prefs_edit = prefs.edit();
            // Send time and version are committed and lyrics_errors reset before the request, so
            // these errors are not reported again whatever the request's outcome.
            long now = System.currentTimeMillis();
            prefs_edit.putLong("last_send", now);

            prefs_edit.putString("last_version", app_version);
            prefs_edit.putInt("lyrics_errors", 0);
            prefs_edit.commit();

            /*
             * トラックコードを構築
             */
            StoreClient storeClient = MediaMonkey.getStoreClient(context);
            TraxCodeBundle bundle = new TraxCodeBundle(1);
            // addUUID throws IllegalArgumentException unless the id is exactly 16 bytes; by then
            // the preferences above are already committed.
            bundle.addUUID(6, storeClient.getInstallationIdBytes());
            bundle.add(12, (byte) 109);
            bundle.add(13, (byte) 83);
            bundle.add(21, storeClient.isReleaseEnvironment());
            bundle.add(1, startups);
            try {
                bundle.add(3, app_version.getBytes("US-ASCII"));
            } catch (UnsupportedEncodingException ignored) {
            }
            bundle.add(28, lyrics_errors);
            // For a 5-character version string the record is 50 bytes: 4 header, 18 UUID, 3 for
            // each single byte, 2 for the boolean, 6 for each int and 8 for the version.
            this.code = bundle.getTraxCode();

            /*
             * 送信スレッドの作成
             */
            this.thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    doSendReport(context);
                }
            });
            // The runnable keeps the Context and uses it after this method returns.
            this.thread.setPriority(Thread.MIN_PRIORITY);

            /*
             * 送信スレッドを開始
             */
            this.thread.start();
        }

    } // func: sendStartupReport

    private static final String PREF_NAME = "MdjStatistics";
    private static final int LAUNCH_LIMIT = DateUtils.ONE_HOUR_IN_MS;
    /**
     * 24 hours in milliseconds, 86,400,000, which fits in an int.
     */
    private static final int SEND_LIMIT = 24 * 60 * 60 * 1000;

    /**
     * Inner class, so it is created through a Snooper instance. Properties are encoded in
     * insertion order and keys are not checked for duplicates.
     */
    class TraxCodeBundle {
        LinkedList<TraxCodeProp> props = new LinkedList<TraxCodeProp>();
        int appId;
        int version;

        TraxCodeBundle(int appid) {
            this.appId = appid;
            this.version = 1;
        }

        void add(int key, byte b) {
            this.props.add(new TraxCodeProp(key, b));
        }

        void add(int key, int i) {
            this.props.add(new TraxCodeProp(key, i));
        }

        void add(int key, boolean b) {
            this.props.add(new TraxCodeProp(key, b));
        }

        void add(int key, byte[] bytes) {
            this.props.add(new TraxCodeProp(key, bytes));
        }

        void addUUID(int key, byte[] bytes) {
            if (bytes.length != 16) {
                throw new IllegalArgumentException("UUID must be 16 bytes");
            }
            this.props.add(new TraxCodeProp(key, TraxCodeProp.TRAXUUID, bytes));
        }

        String getTraxCode() {
            // Fixed 256-byte capacity; an encoding larger than that makes put throw
            // BufferOverflowException. The little-endian order applies to putShort and putInt in
            // encode.
            ByteBuffer buf = ByteBuffer.allocate(256);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            // Four header bytes: two fixed marker bytes, then version and appId, each truncated to
            // one byte.
            buf.put((byte) 0x74);
            buf.put((byte) 0x63);
            buf.put((byte) this.version);
            buf.put((byte) this.appId);

            for (TraxCodeProp p : this.props) {
                p.encode(buf);
            }

            // position() equals the bytes written, so rewinding to 0 and reading that many copies
            // exactly the header and all properties.
            byte[] data = new byte[buf.position()];
            buf.position(0);
            buf.get(data);

            return Base64.encodeWebSafe(data, false);
        }

        /**
         * Encoded as a key byte, a type byte and a payload whose layout depends on the type.
         */
        class TraxCodeProp {
            int key;
            int type;
            int num;
            byte[] bytes;

            static final int TRAXNULL = 0;
            static final int TRAXTRUE = 1;
            static final int TRAXFALSE = 2;
            static final int TRAXUUID = 3;
            static final int TRAXUID = 4;
            /**
             * Written as their low 8 bits, so 128 and 129 appear as bytes 0x80 and 0x81.
             */
            static final int TRAXINT = 112;
            static final int TRAXSHORT = 80;
            static final int TRAXAPPID = 64;
            static final int TRAXBYTE = 65;
            static final int TRAXBYTES = 128;
            static final int TRAXSTRING = 129;

            TraxCodeProp() {
                this.key = 0;
                this.type = TraxCodeProp.TRAXNULL;
            }

            TraxCodeProp(int key) {
                this.key = key;
                this.type = TraxCodeProp.TRAXNULL;
            }

            TraxCodeProp(int key, byte num) {
                this.key = key;
                this.type = TraxCodeProp.TRAXBYTE;
                this.num = num;
            }

            TraxCodeProp(int key, int num) {
                this.key = key;
                this.type = TraxCodeProp.TRAXINT;
                this.num = num;
            }

            /**
             * For the UUID types the payload is written raw with no length, so its size must
             * follow from the type.
             */
            TraxCodeProp(int key, int type, byte[] bytes) {
                this.key = key;
                this.type = type;
                this.bytes = bytes;
            }

            TraxCodeProp(int key, short num) {
                this.key = key;
                this.type = TraxCodeProp.TRAXSHORT;
                this.num = num;
            }

            TraxCodeProp(int key, boolean bool) {
                this.key = key;
                this.type = bool ? TraxCodeProp.TRAXTRUE : TraxCodeProp.TRAXFALSE;
            }

            TraxCodeProp(int key, byte[] bytes) {
                this.key = key;
                this.type = TraxCodeProp.TRAXBYTES;
                this.bytes = bytes;
            }

            /**
             * Key and type each keep only their low 8 bits. A type not listed in the switch writes
             * just those two bytes.
             */
            void encode(ByteBuffer buf) {
                buf.put((byte) this.key);
                buf.put((byte) this.type);
                switch (this.type) {
                    case TraxCodeProp.TRAXNULL:
                    case TraxCodeProp.TRAXTRUE:
                    case TraxCodeProp.TRAXFALSE:
                        break;
                    case TraxCodeProp.TRAXUUID:
                    case TraxCodeProp.TRAXUID:
                        buf.put(this.bytes);
                        break;
                    case TraxCodeProp.TRAXBYTE:
                    case TraxCodeProp.TRAXAPPID:
                        buf.put((byte) this.num);
                        break;
                    case TraxCodeProp.TRAXSHORT:
                        // Keeps the low 16 bits, in little-endian order.
                        buf.putShort((short) this.num);
                        break;
                    case TraxCodeProp.TRAXINT:
                        // Little-endian from getTraxCode's order setting: startups 5 becomes 05 00
                        // 00 00.
                        buf.putInt(this.num);
                        break;
                    case TraxCodeProp.TRAXBYTES:
                    case TraxCodeProp.TRAXSTRING:
                        // One-byte length prefix, then the raw bytes: "1.2.3" is written as 05
                        // followed by its five ASCII bytes.
                        buf.put((byte) this.bytes.length);
                        buf.put(this.bytes);
                        break;
                }
            }
        }
    }
}
