/*
 * Adds video columns to MediaColumns; TYPE, ALBUM and ARTISTS repeat the inherited values, so
 * either name resolves to the same column.
 */
package jp.co.cytenex.traxcore.db.store;

/**
 * Column definitions for the media table
 */
public interface VideoColumns extends MediaColumns {
    /**
     * _ms_id is new here, not inherited from MediaColumns.
     */
    String _MS_ID = "_ms_id";
    String TYPE = "type";
    String ALBUM = "album";
    String ARTISTS = "artists";
    String DURATION = "duration";
    String LANGUAGE = "language";
    String RESOLUTION = "resolution";
    String DATE_RELEASE = "date_release";
}
