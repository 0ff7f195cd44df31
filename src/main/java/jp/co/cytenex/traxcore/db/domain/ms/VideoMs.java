/*
 * Turns one row of a video-metadata cursor into a VideoMs object and turns that object back into
 * ContentValues. VideoIndexes looks up the position of each column named in VideoColumnNames once
 * per cursor. The constructors pass those positions to init, which copies each column of the
 * cursor's current row into a field through the indexed static getters. The name-based static
 * getters read a single value from the current row without building an index holder, and the
 * instance getters return the copied fields. toContentValues and toString map the fields back to
 * the same column-name constants, so reading and writing stay keyed alike.
 */
package jp.co.cytenex.traxcore.db.domain.ms;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.storage.StorageUtils;

public class VideoMs extends BaseObject {

    /**
     * Fields hold the values init copied from one cursor row; the inherited mId holds the row's
     * _id value.
     */
    private String album;
    private String artist;
    /**
     * Boxed, but init always assigns it from the int-returning getter, so the unboxing in
     * getBookmark() does not meet null on a constructed object.
     */
    private Integer bookmark;
    private String bucketDisplayName;
    /**
     * Path text exactly as stored in the row; getCanonicalData derives a canonical form from it on
     * each call without changing this field.
     */
    private String data;
    private Long dateAdded;
    private Long dateModified;
    private Long dateTaken;
    private String displayName;
    private Integer duration;
    /**
     * Like bookmark, init always assigns this from an int, so getIsPrivate() unboxes a non-null
     * value.
     */
    private Integer isPrivate;
    /**
     * init always assigns this from the long-returning indexed getter, which keeps the unboxing in
     * getMiniThumbMagic() off null.
     */
    private Long miniThumbMagic;
    private String resolution;
    private Long size;
    private String title;
    private String mimeType;
    private String tags;
    private String description;
    private String language;
    private String category;

    /**
     * Resolves every column index from this cursor before reading, which costs one name lookup per
     * column for each object built. When reading many rows of one cursor, build a VideoIndexes
     * once and use the two-argument constructor instead.
     */
    public VideoMs(final Cursor cursor) {
        init(cursor, new VideoIndexes(cursor));
    }

    /**
     * Reuses positions that were already resolved. The holder must come from a cursor with the
     * same column layout, because each field is read from whatever column sits at the stored
     * position.
     */
    public VideoMs(final Cursor cursor, final VideoIndexes videoIndexes) {
        init(cursor, videoIndexes);
    }

    /**
     * Name-based getters resolve the column by name on every call, while the overloads taking
     * VideoIndexes use a position looked up earlier; both read the cursor's current row.
     */
    public static String getAlbum(final Cursor cursor) {
        return getString(cursor, VideoColumnNames.ALBUM);
    }

    public static String getAlbum(final Cursor cursor, final VideoIndexes videoIndexes) {
        return getString(cursor, videoIndexes.album);
    }

    public static String getArtist(final Cursor cursor) {
        return getString(cursor, VideoColumnNames.ARTIST);
    }

    public static String getArtist(final Cursor cursor, final VideoIndexes videoIndexes) {
        return getString(cursor, videoIndexes.artist);
    }

    /**
     * The indexed overload returns int while the name-based one below returns long, so the two
     * forms of the same column give callers different types; init relies on this int form.
     */
    public static int getBookmark(final Cursor cursor, final VideoIndexes videoIndexes) {
        return getInt(cursor, videoIndexes.bookmark);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static long getBookmark(final Cursor cursor) {
        return getLong(cursor, VideoColumnNames.BOOKMARK);
    }

    public static String getBucketDisplayName(final Cursor cursor) {
        return getString(cursor, VideoColumnNames.BUCKET_DISPLAY_NAME);
    }

    public static String getCategory(final Cursor cursor) {
        return getString(cursor, VideoColumnNames.CATEGORY);
    }

    public static String getCategory(final Cursor cursor, final VideoIndexes videoIndexes) {
        return getString(cursor, videoIndexes.category);
    }

    public static String getData(final Cursor cursor) {
        return getString(cursor, VideoColumnNames.DATA);
    }

    public static String getData(final Cursor cursor, final VideoIndexes videoIndexes) {
        return getString(cursor, videoIndexes.data);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static long getDateAdded(final Cursor cursor) {
        return getLong(cursor, VideoColumnNames.DATE_ADDED);
    }

    public static long getDateAdded(final Cursor cursor, final VideoIndexes videoIndexes) {
        return getLong(cursor, videoIndexes.dateAdded);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static long getDateModified(final Cursor cursor) {
        return getLong(cursor, VideoColumnNames.DATE_MODIFIED);
    }

    public static long getDateModified(final Cursor cursor, final VideoIndexes videoIndexes) {
        return getLong(cursor, videoIndexes.dateModified);
    }

    public static long getDateTaken(final Cursor cursor) {
        return getLong(cursor, VideoColumnNames.DATE_TAKEN);
    }

    public static long getDateTaken(final Cursor cursor, final VideoIndexes videoIndexes) {
        return getLong(cursor, videoIndexes.dateTaken);
    }

    public static String getDescription(final Cursor cursor) {
        return getString(cursor, VideoColumnNames.DESCRIPTION);
    }

    public static String getDescription(final Cursor cursor, final VideoIndexes videoIndexes) {
        return getString(cursor, videoIndexes.description);
    }

    public static String getDisplayName(final Cursor cursor) {
        return getString(cursor, VideoColumnNames.DISPLAY_NAME);
    }

    public static String getDisplayName(final Cursor cursor, final VideoIndexes videoIndexes) {
        return getString(cursor, videoIndexes.displayName);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int getDuration(final Cursor cursor, final VideoIndexes videoIndexes) {
        return getInt(cursor, videoIndexes.duration);
    }

    public static long getDuration(final Cursor cursor) {
        return getLong(cursor, VideoColumnNames.DURATION);
    }

    /**
     * The id has only an indexed getter; init uses it to fill the inherited mId before any other
     * field.
     */
    public static long getId(final Cursor cursor, final VideoIndexes videoIndexes) {
        return getLong(cursor, videoIndexes.id);
    }

    public static int getIsPrivate(final Cursor cursor) {
        return getInt(cursor, VideoColumnNames.IS_PRIVATE);
    }

    public static int getIsPrivate(final Cursor cursor, final VideoIndexes videoIndexes) {
        return getInt(cursor, videoIndexes.isPrivate);
    }

    public static String getLanguage(final Cursor cursor) {
        return getString(cursor, VideoColumnNames.LANGUAGE);
    }

    public static String getLanguage(final Cursor cursor, final VideoIndexes videoIndexes) {
        return getString(cursor, videoIndexes.language);
    }

    public static String getMimeType(final Cursor cursor) {
        return getString(cursor, VideoColumnNames.MIME_TYPE);
    }

    public static String getMimeType(final Cursor cursor, final VideoIndexes videoIndexes) {
        return getString(cursor, videoIndexes.mimeType);
    }

    /**
     * The indexed form returns long, but the name-based form below returns the same column as a
     * String, so swapping one overload for the other changes the result type callers receive.
     */
    public static long getMiniThumbMagic(final Cursor cursor, final VideoIndexes videoIndexes) {
        return getLong(cursor, videoIndexes.miniThumbMagic);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static String getMiniThumbMagic(final Cursor cursor) {
        return getString(cursor, VideoColumnNames.MINI_THUMB_MAGIC);
    }

    public static String getResolution(final Cursor cursor) {
        return getString(cursor, VideoColumnNames.RESOLUTION);
    }

    public static String getResolution(final Cursor cursor, final VideoIndexes videoIndexes) {
        return getString(cursor, videoIndexes.resolution);
    }

    public static long getSize(final Cursor cursor) {
        return getLong(cursor, VideoColumnNames.SIZE);
    }

    public static long getSize(final Cursor cursor, final VideoIndexes videoIndexes) {
        return getLong(cursor, videoIndexes.size);
    }

    public static String getTags(final Cursor cursor) {
        return getString(cursor, VideoColumnNames.TAGS);
    }

    public static String getTags(final Cursor cursor, final VideoIndexes videoIndexes) {
        return getString(cursor, videoIndexes.tags);
    }

    public static String getTitle(final Cursor cursor) {
        return getString(cursor, VideoColumnNames.TITLE);
    }

    public static String getTitle(final Cursor cursor, final VideoIndexes videoIndexes) {
        return getString(cursor, videoIndexes.title);
    }

    /**
     * Copies the current row field by field, handing each getter the position stored in
     * videoIndexes. For example, a cursor with only the columns _id, title and _data gives the
     * positions 0, 1 and 2, and every other index stays at -1. Only those three fields then come
     * from real columns, and the remaining getters are called with position -1.
     */
    private void init(final Cursor cursor, final VideoIndexes videoIndexes) {
        mId = getId(cursor, videoIndexes);
        title = getTitle(cursor, videoIndexes);
        data = getData(cursor, videoIndexes);
        mimeType = getMimeType(cursor, videoIndexes);
        size = getSize(cursor, videoIndexes);
        displayName = getDisplayName(cursor, videoIndexes);
        dateAdded = getDateAdded(cursor, videoIndexes);
        bookmark = getBookmark(cursor, videoIndexes);
        dateModified = getDateModified(cursor, videoIndexes);
        duration = getDuration(cursor, videoIndexes);
        artist = getArtist(cursor, videoIndexes);
        album = getAlbum(cursor, videoIndexes);
        resolution = getResolution(cursor, videoIndexes);
        description = getDescription(cursor, videoIndexes);
        isPrivate = getIsPrivate(cursor, videoIndexes);
        tags = getTags(cursor, videoIndexes);
        category = getCategory(cursor, videoIndexes);
        language = getLanguage(cursor, videoIndexes);
        dateTaken = getDateTaken(cursor, videoIndexes);
        miniThumbMagic = getMiniThumbMagic(cursor, videoIndexes);
    }

    /**
     * Instance getters return the values init copied at construction and never go back to the
     * cursor, so moving or closing the cursor later does not change them.
     */
    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * Unboxes the Integer field; because init always assigns bookmark, this does not meet null on
     * a constructed object.
     */
    public int getBookmark() {
        return bookmark;
    }

    public String getBucketDisplayName() {
        return bucketDisplayName;
    }

    public String getCategory() {
        return category;
    }

    public String getData() {
        return data;
    }

    public Long getDateAdded() {
        return dateAdded;
    }

    public Long getDateModified() {
        return dateModified;
    }

    public Long getDateTaken() {
        return dateTaken;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returned boxed, unlike getBookmark and getIsPrivate, although init always assigns it from an
     * int.
     */
    public Integer getDuration() {
        return duration;
    }

    /**
     * Passes the raw data path to StorageUtils.getCanonicalPath on each call instead of caching
     * the result, so repeated calls repeat that work.
     */
    public String getCanonicalData() {
        return StorageUtils.getCanonicalPath(data);
    }

    public int getIsPrivate() {
        return isPrivate;
    }

    public String getLanguage() {
        return language;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getMiniThumbMagic() {
        return miniThumbMagic;
    }

    public String getResolution() {
        return resolution;
    }

    public Long getSize() {
        return size;
    }

    public String getTags() {
        return tags;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Writes every field, including the inherited id, under the same column-name constants that
     * the getters read from. A VideoMs read from a cursor can therefore be written back under
     * matching keys. Null fields are stored as null values rather than being left out of the
     * ContentValues.
     */
    public ContentValues toContentValues() {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(VideoColumnNames._ID, mId);
        contentValues.put(VideoColumnNames.ALBUM, album);
        contentValues.put(VideoColumnNames.ARTIST, artist);
        contentValues.put(VideoColumnNames.BOOKMARK, bookmark);
        contentValues.put(VideoColumnNames.BUCKET_DISPLAY_NAME, bucketDisplayName);
        contentValues.put(VideoColumnNames.CATEGORY, category);
        contentValues.put(VideoColumnNames.DATA, data);
        contentValues.put(VideoColumnNames.DATE_ADDED, dateAdded);
        contentValues.put(VideoColumnNames.DATE_MODIFIED, dateModified);
        contentValues.put(VideoColumnNames.DATE_TAKEN, dateTaken);
        contentValues.put(VideoColumnNames.DESCRIPTION, description);
        contentValues.put(VideoColumnNames.DISPLAY_NAME, displayName);
        contentValues.put(VideoColumnNames.DURATION, duration);
        contentValues.put(VideoColumnNames.IS_PRIVATE, isPrivate);
        contentValues.put(VideoColumnNames.LANGUAGE, language);
        contentValues.put(VideoColumnNames.MIME_TYPE, mimeType);
        contentValues.put(VideoColumnNames.MINI_THUMB_MAGIC, miniThumbMagic);
        contentValues.put(VideoColumnNames.RESOLUTION, resolution);
        contentValues.put(VideoColumnNames.SIZE, size);
        contentValues.put(VideoColumnNames.TAGS, tags);
        contentValues.put(VideoColumnNames.TITLE, title);
        return contentValues;
    }

    @Override
    public String toString() {
        // A HashMap is used, so the entry order follows hashing rather than the order of the put
        // calls below. DbUtils.joinToString then builds the text from this map.
        final Map<String, Object> fields = new HashMap<String, Object>();
        fields.put(VideoColumnNames._ID, mId);
        fields.put(VideoColumnNames.TITLE, title);
        fields.put(VideoColumnNames.DISPLAY_NAME, displayName);
        fields.put(VideoColumnNames.DATA, data);
        fields.put(VideoColumnNames.SIZE, size);
        fields.put(VideoColumnNames.DATE_ADDED, dateAdded);
        fields.put(VideoColumnNames.MIME_TYPE, mimeType);
        fields.put(VideoColumnNames.BOOKMARK, bookmark);
        fields.put(VideoColumnNames.DURATION, duration);
        fields.put(VideoColumnNames.ARTIST, artist);
        fields.put(VideoColumnNames.ALBUM, album);
        fields.put(VideoColumnNames.RESOLUTION, resolution);
        fields.put(VideoColumnNames.DESCRIPTION, description);
        fields.put(VideoColumnNames.IS_PRIVATE, isPrivate);
        fields.put(VideoColumnNames.TAGS, tags);
        fields.put(VideoColumnNames.CATEGORY, category);
        fields.put(VideoColumnNames.LANGUAGE, language);
        fields.put(VideoColumnNames.DATE_TAKEN, dateTaken);
        fields.put(VideoColumnNames.MINI_THUMB_MAGIC, miniThumbMagic);
        fields.put(VideoColumnNames.BUCKET_DISPLAY_NAME, bucketDisplayName);

        return DbUtils.joinToString(fields);
    }

    /**
     * Column-name constants shared by the name-based getters, VideoIndexes, toContentValues and
     * toString. Changing one changes both which column is read and which key is written.
     */
    public static class VideoColumnNames {
        public static final String ALBUM = "album";
        public static final String ARTIST = "artist";
        public static final String BOOKMARK = "bookmark";
        public static final String BUCKET_DISPLAY_NAME = "bucket_display_name";
        public static final String CATEGORY = "category";
        public static final String DATA = "_data";
        public static final String DATE_ADDED = "date_added";
        public static final String DATE_MODIFIED = "date_modified";
        public static final String DATE_TAKEN = "datetaken";
        public static final String DESCRIPTION = "description";
        public static final String DISPLAY_NAME = "_display_name";
        public static final String DURATION = "duration";
        public static final String IS_PRIVATE = "isprivate";
        public static final String LANGUAGE = "language";
        public static final String MIME_TYPE = "mime_type";
        public static final String MINI_THUMB_MAGIC = "mini_thumb_magic";
        public static final String RESOLUTION = "resolution";
        public static final String SIZE = "_size";
        public static final String TAGS = "tags";
        public static final String TITLE = "title";
        public static final String _ID = "_id";
    }

    // @formatter:off
    public static class VideoIndexes {
        /**
         * Every index starts at -1, which is also the value Cursor.getColumnIndex returns for a
         * column the cursor lacks. A missing column and an unresolved one therefore look the same
         * to init.
         */
        public int album                = -1;
        public int artist               = -1;
        public int bookmark             = -1;
        public int bucketDisplayName    = -1;
        public int category             = -1;
        public int data                 = -1;
        public int dateAdded            = -1;
        public int dateModified         = -1;
        public int dateTaken            = -1;
        public int description          = -1;
        public int displayName          = -1;
        public int duration             = -1;
        public int height               = -1;
        public int id                   = -1;
        public int isPrivate            = -1;
        public int language             = -1;
        public int lastTimePlayed       = -1;
        public int mimeType             = -1;
        public int miniThumbMagic       = -1;
        public int resolution           = -1;
        public int size                 = -1;
        public int tags                 = -1;
        public int title                = -1;
        public int volumeLeveling       = -1;
        public int width                = -1;

        /**
         * Looks up each column's position once by name, in the same order that init reads them.
         * The positions are only meaningful for cursors with this same column layout, so a holder
         * must not be shared across differently shaped queries.
         */
        public VideoIndexes(final Cursor cursor) {
            setId(cursor);
            setTitle(cursor);
            setData(cursor);
            setMimeType(cursor);
            setSize(cursor);
            setDisplayName(cursor);
            setDateAdded(cursor);
            setBookmark(cursor);
            setDateModified(cursor);
            setDuration(cursor);
            setArtist(cursor);
            setAlbum(cursor);
            setResolution(cursor);
            setDescription(cursor);
            setIsPrivate(cursor);
            setTags(cursor);
            setCategory(cursor);
            setLanguage(cursor);
            setDateTaken(cursor);
            setMiniThumbMagic(cursor);
            setBucketDisplayName(cursor);
        }

        /**
         * Each setter overwrites one index with getColumnIndex for its constant, which gives -1
         * when the cursor has no column by that name.
         */
        private void setAlbum(final Cursor cursor) {
            album = cursor.getColumnIndex(VideoColumnNames.ALBUM);
        }

        private void setArtist(final Cursor cursor) {
            artist = cursor.getColumnIndex(VideoColumnNames.ARTIST);
        }

        private void setBookmark(final Cursor cursor) {
            bookmark = cursor.getColumnIndex(VideoColumnNames.BOOKMARK);
        }

        private void setBucketDisplayName(final Cursor cursor) {
            bucketDisplayName = cursor.getColumnIndex(VideoColumnNames.BUCKET_DISPLAY_NAME);
        }

        private void setCategory(final Cursor cursor) {
            category = cursor.getColumnIndex(VideoColumnNames.CATEGORY);
        }

        private void setDateModified(final Cursor cursor) {
            dateModified = cursor.getColumnIndex(VideoColumnNames.DATE_MODIFIED);
        }

        private void setDateTaken(final Cursor cursor) {
            dateTaken = cursor.getColumnIndex(VideoColumnNames.DATE_TAKEN);
        }

        private void setDescription(final Cursor cursor) {
            description = cursor.getColumnIndex(VideoColumnNames.DESCRIPTION);
        }

        private void setDuration(final Cursor cursor) {
            duration = cursor.getColumnIndex(VideoColumnNames.DURATION);
        }

        private void setIsPrivate(final Cursor cursor) {
            isPrivate = cursor.getColumnIndex(VideoColumnNames.IS_PRIVATE);
        }

        private void setLanguage(final Cursor cursor) {
            language = cursor.getColumnIndex(VideoColumnNames.LANGUAGE);
        }

        private void setMimeType(final Cursor cursor) {
            mimeType = cursor.getColumnIndex(VideoColumnNames.MIME_TYPE);
        }

        private void setMiniThumbMagic(final Cursor cursor) {
            miniThumbMagic = cursor.getColumnIndex(VideoColumnNames.MINI_THUMB_MAGIC);
        }

        private void setResolution(final Cursor cursor) {
            resolution = cursor.getColumnIndex(VideoColumnNames.RESOLUTION);
        }

        private void setSize(final Cursor cursor) {
            size = cursor.getColumnIndex(VideoColumnNames.SIZE);
        }

        private void setTags(final Cursor cursor) {
            tags = cursor.getColumnIndex(VideoColumnNames.TAGS);
        }

        /**
         * The setters for data, dateAdded, displayName, id and title are public. A caller can
         * re-resolve just these positions against a cursor without building a new holder, while
         * the other indexes keep their earlier values.
         */
        public void setData(final Cursor cursor) {
            data = cursor.getColumnIndex(VideoColumnNames.DATA);
        }

        public void setDateAdded(final Cursor cursor) {
            dateAdded = cursor.getColumnIndex(VideoColumnNames.DATE_ADDED);
        }

        public void setDisplayName(final Cursor cursor) {
            displayName = cursor.getColumnIndex(VideoColumnNames.DISPLAY_NAME);
        }

        public void setId(final Cursor cursor) {
            id = cursor.getColumnIndex(VideoColumnNames._ID);
        }

        public void setTitle(final Cursor cursor) {
            title = cursor.getColumnIndex(VideoColumnNames.TITLE);
        }
    }
}
