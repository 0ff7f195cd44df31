/*
 * Holds one album and moves it between three forms: database cursor rows, ContentValues and plain
 * fields. Cursor data is read either by column name, where fillFromProjection looks up each
 * projection column on the current row, or through an AlbumIndexes whose column positions are
 * resolved first and then read by fillFromIndexes. toContentValues writes back a subset of the
 * fields, and the copy-with-type constructor goes through that subset, so fields it omits are not
 * carried over. Readings and sort codes come either from stored columns or from updateReading,
 * which derives them from the album name and yomigana.
 */
package jp.co.cytenex.traxcore.db.domain;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.dao.AlbumDao;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;

/**
 * アルバム
 */
public class Album extends BaseObject {

    /**
     * アルバム名
     */
    private String mAlbum;
    /**
     * アルバムアート
     */
    private String mAlbumArt;
    /**
     * アーティスト名
     */
    private String mArtists;
    /**
     * 読み
     */
    private String mReading;
    /**
     * ソート
     */
    private Integer mSorting;
    /**
     * 読み仮名
     */
    private String mYomigana;
    /**
     * アーティスト読み
     */
    protected String mArtistReading;
    /**
     * トラック数
     */
    private int mNumberOfTracks;
    /**
     * 合計時間
     */
    private String mTotalTime;
    /**
     * mFirstYear, mGuid and mType are filled from the first_year, guid and type columns by both
     * cursor fill paths; mTotalTime, unlike these, is only ever assigned through setTotalTime.
     */
    private int mFirstYear;
    private String mGuid;
    private MediaStore.ItemType mType;

    /**
     * Constructor
     */
    public Album() {
        super();
    }

    /**
     * @param id
     */
    public Album(long id) {
        super();
        setId(id);
    }

    /**
     * 全カラムのProjectionでAlbumを生成する
     *
     * @param cursor
     */
    public Album(Cursor cursor) {
        // EVERYTHING_PROJECTION supplies the column names, so every field that fillFromProjection
        // knows is read from the cursor's current row.
        this(cursor, AlbumDao.AlbumProjection.EVERYTHING_PROJECTION);
    }

    /**
     * @param cursor
     * @param projection
     */
    public Album(Cursor cursor,
                 AlbumDao.AlbumProjection projection) {
        this(cursor, projection.getProjectionStringArray());
    }

    /**
     * @param cursor
     * @param row
     */
    public Album(Cursor cursor,
                 AlbumIndexes row) {
        super();
        initialize(cursor, row);
    }

    /**
     * @param cursor
     * @param projection
     */
    public Album(Cursor cursor,
                 String[] projection) {
        super();
        // Columns outside the names fillFromProjection checks are passed over without error, so a
        // projection may carry extra columns.
        for (String column : projection) {
            fillFromProjection(cursor, column);
        }
    }

    /**
     * @param id
     * @param cv
     */
    public Album(Long id,
                 ContentValues cv) {
        // Only the columns toContentValues writes are read back here; artists, number_of_tracks
        // and first_year are not, so they stay null or 0, and a key absent from cv yields null
        // from getAsString and getAsInteger.
        mId = id;
        mAlbumArt = cv.getAsString("album_art");
        mArtists = cv.getAsString("artists");
        mAlbum = cv.getAsString("album");
        mType = MediaStore.ItemType.getType(cv.getAsInteger("type"));
        mGuid = cv.getAsString("guid");
        mReading = cv.getAsString("mdj_reading");
        mSorting = cv.getAsInteger("mdj_sorting");
        mYomigana = cv.getAsString("yomigana");
        mArtistReading = cv.getAsString("mdj_artist_reading");
    }

    /**
     * @param album
     */
    public Album(String album) {
        super();
        mAlbum = album;
    }

    /**
     * 読みも指定するコンストラクタ
     *
     * @param album
     * @param yomigana
     */
    public Album(String album,
                 String yomigana) {
        mAlbum = album;
        // An empty yomigana is treated like null so that updateReading falls back to whatever
        // processReading does without one.
        if (yomigana != null && yomigana.length() > 0) {
            mYomigana = yomigana;
        }
        // Must come after mAlbum and mYomigana are set, because the reading and the sort code are
        // both derived from them.
        updateReading();
    }

    /**
     * 作成用コンストラクタ
     *
     * @param album
     * @param albumArt
     * @param type
     */
    public Album(String album,
                 String albumArt,
                 MediaStore.ItemType type) {
        mAlbum = album;
        mAlbumArt = albumArt;
        mType = type;
    }

    /**
     * @param album
     * @param type
     */
    public Album(String album, MediaStore.ItemType type) {
        mAlbum = album;
        mType = type;
    }

    public Album(Album album, MediaStore.ItemType type) {
        // Copies through toContentValues with a null id, so the copy has no id and no artists: for
        // an album with id 5, artists "A" and guid "g", the new object keeps guid "g" but has mId
        // null and mArtists null; the given type then overrides the copied one.
        this(null, album.toContentValues());
        mType = type;
    }

    /**
     * カラム名ごとに対応するフィールドへ格納する
     *
     * @param cursor
     * @param projection
     * @param row
     */
    private void fillFromIndexes(Cursor cursor,
                                 String projection,
                                 AlbumIndexes row) {
        // This check is a separate if, not part of the chain below, so "_id" only sets mId;
        // because "album_id" also writes mId, whichever of the two comes later in the projection
        // decides the id.
        if (projection.equals("_id")) {
            mId = getId(cursor, row);
        }
        if (projection.equals("album_id")) {
            // getAlbumId reads row.id, the slot that AlbumIndexes fills from either "_id" or
            // "album_id".
            mId = getAlbumId(cursor, row);
        } else if (projection.equals("album")) {
            mAlbum = getAlbum(cursor, row);
        } else if (projection.equals("album_art")) {
            mAlbumArt = getAlbumArt(cursor, row);
        } else if (projection.equals("number_of_tracks")) {
            mNumberOfTracks = getNumberOfTracks(cursor, row);
        } else if (projection.equals("first_year")) {
            mFirstYear = getFirstYear(cursor, row);
        } else if (projection.equals("artists")) {
            mArtists = getArtists(cursor, row);

        } else if (projection.equals("type")) {
            mType = getType(cursor, row);
        } else if (projection.equals("guid")) {
            mGuid = getGuid(cursor, row);
        } else if (projection.equals("mdj_reading")) {
            mReading = getReading(cursor, row);
        } else if (projection.equals("mdj_sorting")) {
            mSorting = getSorting(cursor, row);
        } else if (projection.equals("yomigana")) {
            mYomigana = getYomigana(cursor, row);
        } else if (projection.equals("mdj_artist_reading")) {
            mArtistReading = getArtistReading(cursor, row);

        }
    }

    /**
     * カラム名ごとに対応するフィールドへ格納する
     *
     * @param cursor
     * @param projection
     */
    private void fillFromProjection(Cursor cursor,
                                    String projection) {
        // Same rule as in fillFromIndexes: "_id" and "album_id" both land in mId, the later column
        // winning.
        if (projection.equals("_id")) {
            mId = getId(cursor);
        }
        if (projection.equals("album_id")) {
            mId = getAlbumId(cursor);
        } else if (projection.equals("album")) {
            mAlbum = getAlbum(cursor);
        } else if (projection.equals("album_art")) {
            mAlbumArt = getAlbumArt(cursor);
        } else if (projection.equals("number_of_tracks")) {
            mNumberOfTracks = getNumberOfTracks(cursor);
        } else if (projection.equals("first_year")) {
            mFirstYear = getFirstYear(cursor);
        } else if (projection.equals("type")) {
            mType = getType(cursor);
        } else if (projection.equals("artists")) {
            mArtists = getArtists(cursor);

        } else if (projection.equals("guid")) {
            mGuid = getGuid(cursor);
        } else if (projection.equals("mdj_reading")) {
            mReading = getReading(cursor);
        } else if (projection.equals("mdj_sorting")) {
            // getSorting returns an int, so after a cursor fill mSorting is boxed and never null,
            // unlike after the name-only constructors.
            mSorting = getSorting(cursor);
        } else if (projection.equals("yomigana")) {
            mYomigana = getYomigana(cursor);
        } else if (projection.equals("mdj_artist_reading")) {
            mArtistReading = getArtistReading(cursor);
        }
    }

    public static String getAlbum(Cursor cursor) {
        return BaseObject.getString(cursor, "album");
    }

    public static String getAlbum(Cursor cursor, AlbumIndexes row) {
        return BaseObject.getString(cursor, row.album);
    }

    public static String getAlbumArt(Cursor cursor) {
        return BaseObject.getString(cursor, "album_art");
    }

    public static String getAlbumArt(Cursor cursor, AlbumIndexes row) {
        return BaseObject.getString(cursor, row.albumArt);
    }

    public static long getAlbumId(Cursor cursor) {
        return BaseObject.getLong(cursor, "album_id");
    }

    public static long getAlbumId(Cursor cursor, AlbumIndexes row) {
        // Reads row.id rather than a separate album-id index, because AlbumIndexes stores the
        // "album_id" position in the inherited id field.
        return BaseObject.getLong(cursor, row.id);
    }

    public static String getArtistReading(Cursor cursor) {
        return BaseObject.getString(cursor, "mdj_artist_reading");
    }

    public static String getArtistReading(Cursor cursor, AlbumIndexes row) {
        return BaseObject.getString(cursor, row.artistReading);
    }

    public static String getArtists(Cursor cursor) {
        return BaseObject.getString(cursor, "artists");
    }

    public static String getArtists(Cursor cursor, AlbumIndexes row) {
        return BaseObject.getString(cursor, row.artists);
    }

    public static int getFirstYear(Cursor cursor) {
        return BaseObject.getInt(cursor, "first_year");
    }

    public static int getFirstYear(Cursor cursor, AlbumIndexes row) {
        return BaseObject.getInt(cursor, row.firstYear);
    }

    private String getGuid(Cursor cursor) {
        return BaseObject.getString(cursor, "guid");
    }

    public static String getGuid(Cursor cursor, AlbumIndexes row) {
        return BaseObject.getString(cursor, row.guid);
    }

    public static int getNumberOfTracks(Cursor cursor) {
        return BaseObject.getInt(cursor, "number_of_tracks");
    }

    public static int getNumberOfTracks(Cursor cursor, AlbumIndexes row) {
        return BaseObject.getInt(cursor, row.numberOfTracks);
    }

    public static String getReading(Cursor cursor) {
        return BaseObject.getString(cursor, "mdj_reading");
    }

    public static String getReading(Cursor cursor, AlbumIndexes row) {
        return BaseObject.getString(cursor, row.reading);
    }

    public static int getSorting(Cursor cursor) {
        return BaseObject.getInt(cursor, "mdj_sorting");
    }

    public static int getSorting(Cursor cursor, AlbumIndexes row) {
        return BaseObject.getInt(cursor, row.sorting);
    }

    private MediaStore.ItemType getType(Cursor cursor) {
        // The stored integer is mapped back to an ItemType through ItemType.getType, the reverse
        // of the get() call that toContentValues uses.
        return MediaStore.ItemType.getType(BaseObject.getInt(cursor, "type"));
    }

    private MediaStore.ItemType getType(Cursor cursor, AlbumIndexes row) {
        return MediaStore.ItemType.getType(BaseObject.getInt(cursor, row.type));
    }

    public static String getYomigana(Cursor cursor) {
        return BaseObject.getString(cursor, "yomigana");
    }

    public static String getYomigana(Cursor cursor, AlbumIndexes row) {
        return BaseObject.getString(cursor, row.yomigana);
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getAlbumArt() {
        return mAlbumArt;
    }

    public String getAlbumArtUrl() {
        // Converted on each call from mAlbumArt by DbUtils.pathToUrlString; nothing is cached.
        return DbUtils.pathToUrlString(mAlbumArt);
    }

    public String getArtistReading() {
        return mArtistReading;
    }

    public String getArtists() {
        return mArtists;
    }

    public int getFirstYear() {
        return mFirstYear;
    }

    /**
     * GUID
     */
    public String getGuid() {
        return mGuid;
    }

    public int getNumberOfTracks() {
        return mNumberOfTracks;
    }

    /**
     * @return the reading
     */
    public String getReading() {
        return mReading;
    }

    /**
     * @return the sorting
     */
    public Integer getSorting() {
        return mSorting;
    }

    /**
     * @return the type
     */
    public MediaStore.ItemType getType() {
        return mType;
    }

    /**
     * @return the totalTime
     */
    public String getTotalTime() {
        return mTotalTime;
    }

    public String getYomigana() {
        return mYomigana;
    }

    /**
     * @param cursor
     * @param row
     */
    public void initialize(Cursor cursor, AlbumIndexes row) {
        // A null row leaves every field as it was, so an Album built with a null AlbumIndexes
        // keeps only what the superclass constructor set.
        if (row == null) {
            return;
        }
        // The column list comes from the projection the indexes were built with, so only columns
        // resolved in row are read.
        String[] projection = row.getProjection().getProjectionStringArray();

        for (String column : projection) {
            fillFromIndexes(cursor, column, row);
        }
    }

    public boolean isEmpty() {
        // Only these four fields count: an album that has just artists or a reading set is still
        // reported empty.
        return mId == null
                && mAlbum == null
                && mAlbumArt == null
                && mGuid == null;
    }

    public boolean isIdentifiable(List<Artist> artists) {
        // && binds tighter than ||, so this is id, or guid, or (name and type and artists) all
        // present; for example id and guid null, name "X", type set and artists null gives false,
        // while any non-null id gives true whatever the rest.
        return mId != null
                || mGuid != null
                || mAlbum != null
                && mType != null
                && artists != null;
    }

    /**
     * @param album the album to set
     */
    public void setAlbum(String album) {
        mAlbum = album;
    }

    /**
     * @param albumArt the albumArt to set
     */
    public void setAlbumArt(String albumArt) {
        mAlbumArt = albumArt;
    }

    /**
     * @param artistReading
     */
    public void setArtistReading(String artistReading) {
        mArtistReading = artistReading;
    }

    /**
     * @param artists the artists to set
     */
    public void setArtists(String artists) {
        mArtists = artists;
    }

    /**
     * @param firstYear the firstYear to set
     */
    public void setFirstYear(int firstYear) {
        mFirstYear = firstYear;
    }

    /**
     * @param guid the guid to set
     */
    public void setGuid(String guid) {
        mGuid = guid;
    }

    /**
     * @param numberOfTracks the numberOfTracks to set
     */
    public void setNumberOfTracks(int numberOfTracks) {
        mNumberOfTracks = numberOfTracks;
    }

    /**
     * @param reading the reading to set
     */
    public void setReading(String reading) {
        mReading = reading;
    }

    /**
     * @param sorting
     */
    public void setSorting(Integer sorting) {
        mSorting = sorting;
    }

    /**
     * @param type the type to set
     */
    public void setType(MediaStore.ItemType type) {
        mType = type;
    }

    /**
     * @param totalTime the totalTime to set
     */
    public void setTotalTime(String totalTime) {
        this.mTotalTime = totalTime;
    }

    /**
     * @param yomigana
     */
    public void setYomigana(String yomigana) {
        mYomigana = yomigana;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        putNotNull(values, "album", getAlbum());
        putNotNull(values, "album_art", getAlbumArt());
        // The guard is needed because calling get() on a null mType would throw; without a type
        // the "type" key is simply left out.
        if (getType() != null) {
            putNotNull(values, "type", getType().get());
        }
        putNotNull(values, "mdj_reading", getReading());
        // The id, artists, number_of_tracks, first_year and total time are not written, so a row
        // saved from these values gets those columns from elsewhere.
        putNotNull(values, "mdj_sorting", getSorting());
        putNotNull(values, "yomigana", getYomigana());
        putNotNull(values, "guid", getGuid());
        putNotNull(values, "mdj_artist_reading", getArtistReading());
        return values;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Album:");
        // StringBuilder prints null fields as "null", so an unsaved album named "Foo" shows as
        // "Album:null-Foo(null),mType:null".
        sb.append(mId).append("-").append(mAlbum);
        sb.append("(").append(mArtists).append(")");
        sb.append(",mType:").append(mType);
        return sb.toString();
    }

    /**
     * 読みを更新する
     */
    public void updateReading() {
        // mSorting is computed from the new mReading, so the two lines must stay in this order;
        // changing mAlbum or mYomigana later leaves both stale until this runs again.
        mReading = MdjJapaneseUtils.processReading(mAlbum, mYomigana, 1);

        // ソート用コードを生成
        mSorting = MdjJapaneseUtils.getSorting(mReading);
    }

    /**
     * Column positions for one cursor layout, each -1 after reset when the column is not in the
     * cursor, as Cursor.getColumnIndex reports for a missing name.
     */
    public static class AlbumIndexes extends BaseIndexes {
        public int album;
        public int albumArt;
        public int artistReading;
        public int artists;

        public int firstYear;
        public int guid;
        public int numberOfTracks;
        public int reading;
        public int sorting;
        public int type;
        public int yomigana;

        /**
         * Constructor
         */
        public AlbumIndexes(Cursor cursor, AlbumDao.AlbumProjection projection) {
            super(cursor, projection);
        }

        /**
         * カラム名に対応するインデックスを格納する
         *
         * @param cursor
         * @param script
         */
        @Override
        protected boolean fillFromCursor(Cursor cursor, String script) {
            // The base class gets the first chance at each column name; if it claims the name, the
            // album-specific checks are skipped.
            if (super.fillFromCursor(cursor, script)) {
                return true;
            }

            if (script.equals("album")) {
                album = cursor.getColumnIndex(script);
            } else if (script.equals("album_art")) {
                albumArt = cursor.getColumnIndex(script);
            } else if (script.equals("first_year")) {
                firstYear = cursor.getColumnIndex(script);
            } else if (script.equals("number_of_tracks")) {
                numberOfTracks = cursor.getColumnIndex(script);
            } else if (script.equals("artists")) {
                artists = cursor.getColumnIndex(script);
            } else if (script.equals("album_id")) {
                // "album_id" shares the inherited id slot, so a cursor carrying both "_id" and
                // "album_id" keeps the position of whichever is filled last.
                id = cursor.getColumnIndex(script);
            } else if (script.equals("type")) {
                type = cursor.getColumnIndex(script);
            } else if (script.equals("guid")) {
                guid = cursor.getColumnIndex(script);
            } else if (script.equals("mdj_reading")) {
                reading = cursor.getColumnIndex(script);
            } else if (script.equals("mdj_sorting")) {
                sorting = cursor.getColumnIndex(script);
            } else if (script.equals("yomigana")) {
                yomigana = cursor.getColumnIndex(script);
            } else if (script.equals("mdj_artist_reading")) {
                artistReading = cursor.getColumnIndex(script);
            } else {
                // false tells the caller this column name was not recognised by either class.
                return false;
            }

            return true;
        }

        /**
         * インデックスを初期化する
         */
        @Override
        public void reset() {
            // Every index starts at -1 so that a column absent from the projection is
            // distinguishable from position 0.
            super.reset();
            album = -1;
            albumArt = -1;
            firstYear = -1;
            numberOfTracks = -1;
            artists = -1;
            type = -1;
            guid = -1;
            reading = -1;
            sorting = -1;
            yomigana = -1;
            artistReading = -1;
        }

        public void setAlbumArt(Cursor cursor) {
            albumArt = cursor.getColumnIndex("album_art");
        }

        public void setArtistReading(Cursor cursor) {
            artistReading = cursor.getColumnIndex("mdj_artist_reading");
        }

        @Override
        public void setId(Cursor cursor) {
            // Overrides the base setter to resolve "_id" directly, independent of the "album_id"
            // mapping in fillFromCursor.
            id = cursor.getColumnIndex("_id");
        }

        public void setReading(Cursor cursor) {
            reading = cursor.getColumnIndex("mdj_reading");
        }

        public void setSorting(Cursor cursor) {
            sorting = cursor.getColumnIndex("mdj_sorting");
        }

        public void setTrack(Cursor cursor) {
            // Resolves only the first_year index; number_of_tracks is not touched here.
            firstYear = cursor.getColumnIndex("first_year");
        }

        public void setYomigana(Cursor cursor) {
            yomigana = cursor.getColumnIndex("yomigana");
        }
    }

}
