/*
 * Represents a genre row. Both cursor constructors call init, which reads the id, name, album and
 * track counts and type by column name, so the cursor must carry all of those columns.
 * GenreIndexes resolves column positions once per cursor for the position-based static getters,
 * and it also accepts a genre_id column as the id. toContentValues writes the name and type back,
 * and equality and hashing use the name only.
 */
package jp.co.cytenex.traxcore.db.domain;

import android.content.ContentValues;
import android.database.Cursor;

import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.dao.GenreDao;
import jp.co.cytenex.traxcore.db.store.MediaStore;

public class Genre extends BaseObject {

    private String mGenre;

    private int mNumberOfAlbums;

    private int mNumberOfTracks;

    protected MediaStore.ItemType mType;

    public Genre() {
    }

    public Genre(long id, String genre, MediaStore.ItemType type) {
        this.setId(id);
        this.setGenre(genre);
        this.setType(type);
    }

    public Genre(Cursor c) {
        init(c);
    }

    /**
     * Fills the object through init in the same way as the single-argument constructor, reading
     * every column by name.
     */
    public Genre(Cursor c, GenreDao.GenreProjection projection) {
        this.init(c);
    }

    public Genre(String genre) {
        setGenre(genre);
    }

    public Genre(String genre, MediaStore.ItemType type) {
        setGenre(genre);
        setType(type);
    }

    public static String getGenre(Cursor cursor) {
        return getString(cursor, "genre");
    }

    public static String getGenre(Cursor cursor, GenreIndexes gi) {
        return getString(cursor, gi.genre);
    }

    public static int getNumberOfAlbums(Cursor cursor) {
        return getInt(cursor, "number_of_albums");
    }

    public static int getNumberOfAlbums(Cursor cursor, GenreIndexes gi) {
        return getInt(cursor, gi.numberOfAlbums);
    }

    public static int getNumberOfTracks(Cursor cursor) {
        return getInt(cursor, "number_of_tracks");
    }

    public static int getNumberOfTracks(Cursor cursor, GenreIndexes gi) {
        return getInt(cursor, gi.numberOfTracks);
    }

    public static MediaStore.ItemType getType(Cursor cursor) {
        return MediaStore.ItemType.getType(BaseObject.getInt(cursor, "type"));
    }

    public static MediaStore.ItemType getType(Cursor cursor, GenreIndexes gi) {
        return MediaStore.ItemType.getType(BaseObject.getInt(cursor, gi.type));
    }

    @Override
    public boolean equals(Object o) {

        // Equal only when both names are non-null and Utils.compare accepts them. Id, counts and
        // type play no part, and a genre with a null name equals nothing.
        if ((o instanceof Genre) && (((Genre) o).mGenre != null) && (mGenre != null)) {

            return Utils.compare(((Genre) o).mGenre, mGenre);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return mGenre == null ? 0 : mGenre.hashCode();
    }

    public String getGenre() {
        return mGenre;
    }

    public int getNumberOfAlbums() {
        return mNumberOfAlbums;
    }

    public int getNumberOfTracks() {
        return mNumberOfTracks;
    }

    public MediaStore.ItemType getType() {
        return this.mType;
    }

    /**
     * Reads the id with BaseObject.getLong on _id so it stays a Long, then reads the name, both
     * counts and the type code, each looked up by column name.
     */
    public void init(Cursor c) {
        this.mId = BaseObject.getLong(c, "_id");
        this.mGenre = getGenre(c);
        this.mNumberOfAlbums = Genre.getNumberOfAlbums(c);
        this.mNumberOfTracks = Genre.getNumberOfTracks(c);
        this.mType = Genre.getType(c);
    }

    public void setGenre(String genre) {
        this.mGenre = genre;
    }

    public void setNumberOfAlbums(int numOfAlbums) {
        this.mNumberOfAlbums = numOfAlbums;
    }

    public void setType(int type) {
        mType = MediaStore.ItemType.getType(type);
    }

    public void setType(MediaStore.ItemType type) {
        this.mType = type;
    }

    /**
     * Writes genre (skipped when null) and type only. getType() is dereferenced, so a type must be
     * set before calling.
     */
    public ContentValues toContentValues() {

        ContentValues values = new ContentValues();

        BaseObject.putNotNull(values, "genre", getGenre());
        values.put("type", getType().get());

        return values;
    }

    @Override
    public String toString() {
        // Returns the name alone, so a genre without a name gives null.
        return getGenre();
    }

    /**
     * Holds column positions for a genre cursor. The BaseIndexes constructor fills them after
     * reset, and it throws for any projection name that fillFromCursor rejects.
     */
    public static class GenreIndexes extends BaseObject.BaseIndexes {

        public int genre;
        public int numberOfAlbums;
        public int numberOfTracks;
        public int type;

        public GenreIndexes(Cursor c, GenreDao.GenreProjection p) {
            super(c, p);
        }

        /**
         * The base class takes _id, and genre_id also writes id. When a projection lists both, the
         * later one decides the id position. A name that is not recognised returns false, which
         * makes the constructor throw.
         */
        @Override
        protected boolean fillFromCursor(Cursor c, String indexName) {

            if (super.fillFromCursor(c, indexName)) {
                return true;
            }

            if (indexName.equals("genre")) {
                genre = c.getColumnIndex(indexName);
            } else if (indexName.equals("number_of_albums")) {
                numberOfAlbums = c.getColumnIndex(indexName);
            } else if (indexName.equals("number_of_tracks")) {
                numberOfTracks = c.getColumnIndex(indexName);
            } else if (indexName.equals("genre_id")) {
                id = c.getColumnIndex(indexName);
            } else if (indexName.equals("type")) {
                type = c.getColumnIndex(indexName);
            } else {
                return false;
            }

            return true;
        }

        @Override
        public void reset() {
            super.reset();

            this.genre = -1;
            this.numberOfAlbums = -1;
            this.numberOfTracks = -1;
            this.type = -1;
        }
    }
}
