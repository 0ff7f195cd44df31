package jp.co.cytenex.traxcore.db.domain;

import android.content.ContentValues;
import android.database.Cursor;

import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.dao.ArtistDao;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;

/**
 * アーティスト
 */
public class Artist extends BaseObject {

    /**
     * アーティスト
     */
    private String mArtist;

    /**
     * Static, so the type can be read from a cursor before any Artist exists.
     */
    public static MediaStore.ItemType getType(Cursor cursor) {
        return MediaStore.ItemType.getType(BaseObject.getInt(cursor, "type"));
    }

    /**
     * ソート用、アーティスト名
     */
    private String mArtistSort;

    /**
     * 読み仮名
     */
    private String mYomigana;
    /**
     * アルバム数
     */
    private int mNumberOfAlbums;

    /**
     * トラック数
     */
    private int mNumberOfTracks;

    /**
     * 未所有アルバム数
     */
    private int mNumberOfNotOwnAlbums;

    /**
     * 読み
     */
    private String mReading;

    /**
     * ソート
     */
    private Integer mSorting;

    /**
     * アイテムタイプ
     */
    protected MediaStore.ItemType mType;

    /**
     * Constructor
     *
     * @param id
     * @param cv
     */
    public Artist(long id,
                  ContentValues cv) {
        mId = id;
        mArtist = cv.getAsString("artist");
        // Unboxes getAsInteger, so a missing "type" value throws a NullPointerException.
        setType(cv.getAsInteger("type"));
    }

    /**
     * @param cursor
     */
    public Artist(Cursor cursor) {
        init(cursor);
    }

    /**
     * @param cursor
     * @param projection
     */
    public Artist(Cursor cursor,
                  ArtistDao.ArtistProjection projection) {
        // The projection argument is ignored; every column is read by name.
        init(cursor);
    }

    /**
     * @param id
     */
    public Artist(Long id) {
        setId(id);
    }

    /**
     * @param artist
     */
    public Artist(String artist) {
        setArtist(artist);
    }

    /**
     * 読みも指定するコンストラクタ
     *
     * @param artist
     * @param yomigana
     */
    public Artist(String artist,
                  String yomigana) {
        setArtist(artist);
        if (yomigana != null && yomigana.length() > 0) {
            mYomigana = yomigana;
        }
        // Derives the reading and sorting from the artist name and yomigana at construction.
        updateReading();
    }

    /**
     * @param artist
     * @param fileType
     */
    public Artist(String artist, MediaStore.ItemType fileType) {
        setArtist(artist);
        setType(fileType);
    }

    /**
     * @param a
     */
    public Artist(Artist a) {
        // mId is not copied, so the copy has no id.
        mArtist = a.mArtist;
        mArtistSort = a.mArtistSort;
        mNumberOfAlbums = a.mNumberOfAlbums;
        mNumberOfTracks = a.mNumberOfTracks;
        mNumberOfNotOwnAlbums = a.mNumberOfNotOwnAlbums;
        mReading = a.mReading;
        mSorting = a.mSorting;
        mYomigana = a.mYomigana;
        mType = a.mType;
    }

    /**
     * 比較用メソッド
     */
    @Override
    public boolean equals(Object object) {
        // Equality uses the artist name only, compared through Utils.compare; a null name on
        // either side is never equal, even to itself. hashCode uses the name to match.
        if (object instanceof Artist) {
            String dstArtist = ((Artist) object).mArtist;
            if (dstArtist != null && mArtist != null) {
                return Utils.compare(dstArtist, mArtist);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mArtist == null ? 0 : mArtist.hashCode();
    }

    /**
     * @return the artist
     */
    public String getArtist() {
        return mArtist;
    }

    /**
     * @return the sort
     */
    public String getArtistSort() {
        return mArtistSort;
    }

    /**
     * @return the numberOfAlbums
     */
    public int getNumberOfAlbums() {
        return mNumberOfAlbums;
    }

    /**
     * @return the numberOfAllAlbums
     */
    public int getNumberOfAllAlbums() {
        // Owned plus not-owned albums, for example 3 + 2 = 5.
        return getNumberOfAlbums()
                + getNumberOfNotOwnAlbums();
    }

    /**
     * @return the numberOfNotOwnAlbums
     */
    public int getNumberOfNotOwnAlbums() {
        return mNumberOfNotOwnAlbums;
    }

    /**
     * @return the numberOfTracks
     */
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

    public String getYomigana() {
        return mYomigana;
    }

    /**
     * @param cursor
     */
    public void init(Cursor cursor) {
        mId = BaseObject.getLong(cursor, "_id");
        mArtist = BaseObject.getString(cursor, "artist");
        mArtistSort = BaseObject.getString(cursor, "sort_artist");
        mNumberOfAlbums = BaseObject.getInt(cursor, "number_of_albums");
        mNumberOfTracks = BaseObject.getInt(cursor, "number_of_tracks");
        mNumberOfNotOwnAlbums = BaseObject.getInt(cursor, "number_of_not_own_albums");
        mReading = BaseObject.getString(cursor, "mdj_reading");
        // Any missing value reads as whatever BaseObject.getInt returns, and is stored as
        // non-null.
        mSorting = BaseObject.getInt(cursor, "mdj_sorting");
        mYomigana = BaseObject.getString(cursor, "yomigana");
        mType = getType(cursor);
    }

    /**
     * @param artist the artist to set
     */
    public void setArtist(String artist) {
        mArtist = artist;
    }

    /**
     * @param numberOfAlbums the numberOfAlbums to set
     */
    public void setNumberOfAlbums(int numberOfAlbums) {
        mNumberOfAlbums = numberOfAlbums;
    }

    /**
     * @param numberOfNotOwnAlbums the numberOfNotOwnAlbums to set
     */
    public void setNumberOfNotOwnAlbums(int numberOfNotOwnAlbums) {
        mNumberOfNotOwnAlbums = numberOfNotOwnAlbums;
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
     * @param type
     */
    public void setType(int type) {
        mType = MediaStore.ItemType.getType(type);
    }

    /**
     * @param fileType the type to set
     */
    public void setType(MediaStore.ItemType fileType) {
        mType = fileType;
    }

    /**
     * @param yomigana
     */
    public void setYomigana(String yomigana) {
        mYomigana = yomigana;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        putNotNull(values, "artist", getArtist());
        putNotNull(values, "sort_artist", getArtistSort());
        putNotNull(values, "mdj_reading", getReading());
        // Unlike the neighbouring puts, null is written here, so an update can clear the stored
        // sorting.
        values.put("mdj_sorting", getSorting());
        putNotNull(values, "yomigana", getYomigana());
        // Type must be set first; a null mType throws a NullPointerException here.
        values.put("type", getType().get());

        return values;
    }

    @Override
    public String toString() {
        return getArtist();
    }

    /**
     * 読みを更新する
     */
    public void updateReading() {
        // Same as Album.updateReading but with mode 2; call it again after changing the artist or
        // yomigana.
        mReading = MdjJapaneseUtils.processReading(mArtist, mYomigana, 2);

        // ソート用コードを生成
        mSorting = MdjJapaneseUtils.getSorting(mReading);
    }
}
