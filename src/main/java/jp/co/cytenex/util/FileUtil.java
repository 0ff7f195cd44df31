/*
 * Helpers for file handling. Copying writes to a temporary file and renames it into place, and
 * moving is a copy followed by a delete. Names are made safe by replacing disallowed ASCII
 * characters and trimmed to a byte limit, and a file's extension can be read. It also keeps a
 * process-wide storage-permission flag that callers set themselves, next to a method that asks the
 * platform directly whether both external-storage read and write permissions are granted.
 */
package jp.co.cytenex.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;

public class FileUtil {
    /**
     * Default byte limit used by shortenFile(String); it counts encoded bytes, not characters.
     */
    public static final int NAME_LIMIT = 255; // save Byte
    /**
     * Volatile so a value written by setStoragePermissionGranted on one thread is seen by readers
     * on others; it is only a stored answer and is never refreshed from the system here.
     */
    static volatile boolean bIsStoragePermissionGranted;

    public static void copy(File srcFile, File destFile) throws IOException {
       // The temp file sits beside the destination, so the final renameTo stays inside one
       // directory and the destination never holds a half-written copy.
       File temp = new File(destFile.getParent(), destFile.getName() + ".tmp");
       byte[] buf = new byte[8192];
       InputStream in  = new FileInputStream(srcFile);
       try {
           OutputStream out = new FileOutputStream(temp);
           try {
               int sz;
               // Copies in 8 KB chunks until read returns -1 at end of stream.
               while ((sz = in.read(buf)) > 0) {
                   out.write(buf, 0, sz);
               }
           } finally {
               out.close();
           }
           // If the rename fails an IOException is thrown; the temp file is still deleted
           // below and the destination stays as it was.
           if (!temp.renameTo(destFile)) {
               throw new IOException("Failed to rename " + temp + " to " + destFile);
           }
       } finally {
           in.close();
           // After a successful rename the temp path no longer exists, so this delete only matters
           // when copying or renaming failed.
           temp.delete();
       }
    }

    public static void move(File srcFile, File destFile) throws IOException {
       copy(srcFile, destFile);
       // Reached only if copy returned normally; any IOException from copy leaves the source in
       // place.
       srcFile.delete();
    }

    /* @param name ファイルorディレクトリ名
     *
     * 半角カナ→全角カナに変換し、英数字と許可した記号以外のASCII文字を'_'に置換する
     */
    public static String filterName(String name) {
        name = MdjJapaneseUtils.toFullWidthKatakana(name);
        StringBuffer result = new StringBuffer();
        // Characters above 0x7F, such as kanji or the full-width kana produced above, pass
        // through, as do ASCII letters and digits. Any other ASCII character stays only if it
        // appears in the allowed-symbol string and otherwise becomes '_'. The output therefore has
        // the same length as the converted input.
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((i >= name.length() && c == '.') ||
                    (c <= 0x7F && !Character.isLetterOrDigit(c) &&
                    "\u0020\u0024\u0025\u002D\u005F\u0040\u007E\u0021\u0028\u0029\u007B\u007D\u005E\u0023\u0026\u002B\u002C\u003B\u003D\u005B\u005D\u002E".indexOf(c) < 0)) {
                c = '_';
            }
            result.append(c);
        }
        return result.toString();
    }

    public static String shortenFile(String name) {
        return shortenFile(name, NAME_LIMIT);
    }
    public static String shortenFile(String name, int len) {
        return shortenFile(name, len, "...");
    }
    public static String shortenFile(String name, int len, String label) {
        if (name == null) return name;
        // Lengths come from getBytes(), the platform default charset (UTF-8 on Android). A name
        // strictly shorter than len is returned as is, so one of exactly len bytes still gets
        // shortened.
        if (name.getBytes().length < len) return name;
        // The label's bytes are reserved first. With len 255 and "...", a 100-character Japanese
        // name of 300 bytes gets a budget of 252, the loop trims it to 84 characters (252 bytes),
        // and the result is 255 bytes.
        if (label != null) len -= label.getBytes().length;

        StringBuffer buf = new StringBuffer(name);
        // Cutting to len characters is a quick upper bound, since each character takes at least
        // one byte; the loop below then trims by bytes.
        if (buf.length() > len) buf.delete(len, buf.length());

        while (buf.length() > 0 && buf.toString().getBytes().length > len)
            buf.deleteCharAt(buf.length() - 1);
        if (label != null) buf.append(label);

        return buf.toString();
    }

    public static String getExtension(File path) {
        String name = path.getName();
        // Uses the last dot, so "a.tar.gz" gives ".gz". The dot is included, a name without one
        // gives "", and a name whose only dot is the first character, like ".nomedia", is returned
        // whole.
        int index = name.lastIndexOf('.');
        if (index < 0) return "";
        return name.substring(index);
    }

    public static void setStoragePermissionGranted(boolean bIsStoragePermissionGranted) {
        FileUtil.bIsStoragePermissionGranted = bIsStoragePermissionGranted;
    }
    public static boolean isStoragePermissionGranted() {
        return bIsStoragePermissionGranted;
    }
    public static boolean isCheckStoragePermissionGranted(Context context) {
        // Asks the platform live and needs both read and write external storage permissions; it
        // does not update the stored flag.
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }
}
