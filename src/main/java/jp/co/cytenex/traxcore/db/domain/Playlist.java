/*
 * Holds one playlist row: title, parent id, added, modified and played times, a "_data" value,
 * guid, an id stored in "_ms_id", and track and subplaylist counts. It is filled from a cursor
 * through a projection or through cached PlaylistIndexes, from an id alone, from a cling DIDL
 * Container, or from an Android Parcel. toContentValues turns the fields back into column values
 * for the database, and writeToParcel with the Parcel constructor moves the object between
 * components, reading and writing the fields in one fixed order. Two playlists are equal only when
 * both have the same non-null id.
 */
package jp.co.cytenex.traxcore.db.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import jp.co.cytenex.traxcore.DateUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.common.ParcelHelper;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.ui.UiFormatter;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.Container;

@SuppressWarnings("unused")
public class Playlist extends BaseObject {
    /**
     * Used only by isNewerThan to report a missing modified time.
     */
    private final Logger log = new Logger(Playlist.class.getSimpleName(), true);

    private String mTitle;
    private Long mParentId;
    private Long mAddedTime;
    /**
     * Seconds, not milliseconds: the Container constructor divides by 1000, and toString formats
     * it with secondsToUtcDateString.
     */
    private Long mModifiedTime;
    private String mData;
    private String mGuid;
    private Long mMsId;
    private Integer mNumberOfTracks;
    private Integer mNumberOfSubplaylists;
    private Long mPlayedTime;

    public Playlist() {
    }

    /**
     * Create playlist from database.
     *
     * @param playlistCursor playlist cursor
     */
    public Playlist(Cursor playlistCursor, PlaylistDao.PlaylistProjection projection) {
        // A null projection leaves every field null, the id included.
        if (projection == null) {
            return;
        }
        String[] projections =projection.getProjectionStringArray();
        for (String p : projections) {
            // Only the listed columns are read; the id is filled only when "_id" is in the
            // projection.
            fillFromProjection(playlistCursor, p);
        }
    }

    public Playlist(Cursor playlistCursor, PlaylistIndexes indexes) {
        if (indexes == null) {
            return;
        }
        // The column names come from the same indexes object that holds their positions.
        String[] projections = indexes.getProjection().getProjectionStringArray();
        for (String p : projections) {
            fillFromIndexes(playlistCursor, p, indexes);
        }
    }

    /**
     * Create playlist by specifying {@link BaseObject} parameters.
     *
     * @param id playlist id
     */
    public Playlist(Long id) {
        super(id);
    }

    /**
     * Only the title and modified time are taken from the container; the id and all other fields
     * stay null.
     */
    public Playlist(Container container) {
        mTitle = container.getTitle();
        String modifiedTime = container.getFirstPropertyValue(DIDLObject.Property.DC.DATE.class);
        if (modifiedTime != null) {
            // The DC date is parsed as a UTC string; an unparsable value leaves mModifiedTime
            // null.
            Date date = DateUtils.utcDateStringToDate(modifiedTime);
            // Integer division drops the sub-second part, e.g. 1500 ms becomes 1 s.
            mModifiedTime = date == null ? null : Long.valueOf(date.getTime()/1000); //ms -> sec
        }
    }

    /**
     * Maps one column name to its field and reads it at the cached position; unknown names are
     * ignored.
     */
    private void fillFromIndexes(Cursor c, String projection, PlaylistIndexes indexes) {
        if (projection.equals("_id")) {
            mId = getId(c, indexes);
        } else if (projection.equals("name")) {
            mTitle = getTitle(c, indexes);
        } else if (projection.equals("_data")) {
            mData = getData(c, indexes);
        } else if (projection.equals("parent_id")) {
            mParentId = getParentId(c, indexes);
        } else if (projection.equals("date_added")) {
            mAddedTime = getAddedTime(c, indexes);
        } else if (projection.equals("date_modified")) {
            mModifiedTime = getModifiedTime(c, indexes);
        } else if (projection.equals("guid")) {
            mGuid = getGuid(c, indexes);
        } else if (projection.equals("_ms_id")) {
            mMsId = getMsId(c, indexes);
        } else if (projection.equals("number_of_tracks")) {
            mNumberOfTracks = getNumberOfTracks(c, indexes);
        } else if (projection.equals("number_of_subplaylists")) {
            mNumberOfSubplaylists = getNumberOfSubplaylists(c, indexes);
        } else if (projection.equals("date_play")) {
            mPlayedTime = getPlayedTime(c, indexes);
        }
    }

    /**
     * Same mapping as fillFromIndexes, with a by-name column lookup on each call.
     */
    private void fillFromProjection(Cursor c, String projection) {
        if (projection.equals("_id")) {
            mId = getId(c);
        } else if (projection.equals("name")) {
            mTitle = getTitle(c);
        } else if (projection.equals("_data")) {
            mData = getData(c);
        } else if (projection.equals("parent_id")) {
            mParentId = getParentId(c);
        } else if (projection.equals("date_added")) {
            mAddedTime = getAddedTime(c);
        } else if (projection.equals("date_modified")) {
            mModifiedTime = getModifiedTime(c);
        } else if (projection.equals("guid")) {
            mGuid = getGuid(c);
        } else if (projection.equals("_ms_id")) {
            mMsId = getMsId(c);
        } else if (projection.equals("number_of_tracks")) {
            mNumberOfTracks = getNumberOfTracks(c);
        } else if (projection.equals("number_of_subplaylists")) {
            mNumberOfSubplaylists = getNumberOfSubplaylists(c);
        } else if (projection.equals("date_play")) {
            mPlayedTime = getPlayedTime(c);
        }
    }

    public static Long getAddedTime(Cursor c) {
        return getLong(c, "date_added");
    }

    public static Long getAddedTime(Cursor c, PlaylistIndexes indexes) {
        return getLong(c, indexes.addedTime);
    }

    public static String getData(Cursor c) {
        return getString(c, "_data");
    }

    public static String getData(Cursor c, PlaylistIndexes indexes) {
        return getString(c, indexes.data);
    }

    public static String getGuid(Cursor c) {
        return getString(c, "guid");
    }

    public static String getGuid(Cursor c, PlaylistIndexes indexes) {
        return getString(c, indexes.guid);
    }

    public static Long getModifiedTime(Cursor c) {
        return getLong(c, "date_modified");
    }

    public static Long getModifiedTime(Cursor c, PlaylistIndexes indexes) {
        return getLong(c, indexes.modifiedTime);
    }

    /**
     * These two id columns are read with getLongNull, while the time columns use getLong.
     */
    public static Long getMsId(Cursor c) {
        return getLongNull(c, "_ms_id");
    }

    public static Long getMsId(Cursor c, PlaylistIndexes indexes) {
        return getLongNull(c, indexes.msId);
    }

    /**
     * Unlike the index-based version, this overload and getNumberOfTracks(Cursor) are private
     * instance methods, so only fillFromProjection calls them.
     */
    private Integer getNumberOfSubplaylists(Cursor c) {
        return getInt(c, "number_of_subplaylists");
    }

    public static Integer getNumberOfSubplaylists(Cursor c, PlaylistIndexes indexes) {
        return getInt(c, indexes.numberOfSubplaylists);
    }

    private Integer getNumberOfTracks(Cursor c) {
        return getInt(c, "number_of_tracks");
    }

    public static Integer getNumberOfTracks(Cursor c, PlaylistIndexes indexes) {
        return getInt(c, indexes.numberOfTracks);
    }

    public static Long getParentId(Cursor c) {
        return getLongNull(c, "parent_id");
    }

    public static Long getParentId(Cursor c, PlaylistIndexes indexes) {
        return getLongNull(c, indexes.parentId);
    }

    public static Long getPlayedTime(Cursor c) {
        return getLong(c, "date_play");
    }

    public static Long getPlayedTime(Cursor c, PlaylistIndexes indexes) {
        return getLong(c, indexes.playedTime);
    }

    public static String getTitle(Cursor c) {
        return getString(c, "name");
    }

    public static String getTitle(Cursor c, PlaylistIndexes indexes) {
        return getString(c, indexes.name);
    }

    /**
     * Only the id is compared. Two distinct objects without ids are never equal, even when all
     * their other fields match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        final Playlist other = (Playlist) o;
        return this.getId() != null
                && other.getId() != null
                && this.getId().equals(other.getId());
    }

    @Override
    public int hashCode() {
        // Returns 0 for a missing id, consistent with equals, which never matches a null id except
        // the same object.
        return getId() == null ? 0 : getId().hashCode();
    }

    /**
     * The counts are passed as they are, so either may be null, for example on a playlist built
     * from a Container.
     */
    public String getContentString(Context context) {
        return UiFormatter.formatNumberOfPlaylistsAndTracks(context,
                getNumberOfSubplaylists(), getNumberOfTracks());
    }

    public String getData() {
        return mData;
    }

    public Long getDateAdded() {
        return mAddedTime;
    }

    public String getGuid() {
        return mGuid;
    }

    public Long getModifiedTime() {
        return mModifiedTime;
    }

    public Long getMsId() {
        return mMsId;
    }

    public Integer getNumberOfSubplaylists() {
        return mNumberOfSubplaylists;
    }

    public Integer getNumberOfTracks() {
        return mNumberOfTracks;
    }

    public Long getParentId() {
        return mParentId;
    }

    public Long getPlayedTime() {
        return mPlayedTime;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * A playlist without a modified time, on either side, is not newer.
     */
    public boolean isNewerThan(Playlist playlist) {
        // A null time on either side logs an error and returns false, so a missing time never
        // counts as newer. The argument itself must not be null.
        if (this.mModifiedTime == null || playlist.getModifiedTime() == null) {
            log.e("Modified time is null");
            return false;
        }
        // Strictly greater: 200 against 100 gives true, 100 against 100 gives false.
        return this.mModifiedTime > playlist.getModifiedTime();
    }

    public void setData(String data) {
        mData = data;
    }

    public void setDateAdded(Long dateAdded) {
        mAddedTime = dateAdded;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public void setModifiedTime(Long modifiedTime) {
        mModifiedTime = modifiedTime;
    }

    public void setMsId(Long msId) {
        mMsId = msId;
    }

    public void setNumberOfSubplaylists(Integer numberOfSubplaylists) {
        mNumberOfSubplaylists = numberOfSubplaylists;
    }

    public void setNumberOfTracks(Integer numberOfTracks) {
        mNumberOfTracks = numberOfTracks;
    }

    public void setParentId(Long parentId) {
        mParentId = parentId;
    }

    public void setPlayedTime(Long playedTime) {
        this.mPlayedTime = playedTime;
    }

    public void setTitle(String name) {
        mTitle = name;
    }

    /**
     * Seven columns go through putNotNull. The id, guid and both counts are never written here, so
     * they can only come from reads.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        putNotNull(cv, "name", mTitle);
        putNotNull(cv, "parent_id", mParentId);
        putNotNull(cv, "date_added", mAddedTime);
        putNotNull(cv, "date_modified", mModifiedTime);
        putNotNull(cv, "_ms_id", mMsId);
        putNotNull(cv, "_data", mData);
        putNotNull(cv, "date_play", mPlayedTime);
        return cv;
    }

    @Override
    public String toString() {
        // The three times are formatted as seconds by DateUtils.
        return "Playlist:" + mTitle + "-" + mData
                + " (id:" + mId
                + ",parent:" + mParentId
                + ",ms:" + mMsId
                + ") created/modified:" + DateUtils.secondsToUtcDateString(mAddedTime)
                + "/" + DateUtils.secondsToUtcDateString(mModifiedTime)
                + ", playedTime: " + DateUtils.secondsToUtcDateString(mPlayedTime);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base-class state is written first, and the Parcel constructor reads it first through
        // super(in).
        super.writeToParcel(dest, flags);
        // The Parcel constructor reads these ten values back in exactly this order; any change
        // here has to be made there too.
        ParcelHelper.writeString(dest, mTitle);
        ParcelHelper.writeLong(dest, mParentId);
        ParcelHelper.writeLong(dest, mAddedTime);
        ParcelHelper.writeLong(dest, mModifiedTime);
        ParcelHelper.writeString(dest, mData);
        ParcelHelper.writeString(dest, mGuid);
        ParcelHelper.writeLong(dest, mMsId);
        ParcelHelper.writeInt(dest, mNumberOfTracks);
        ParcelHelper.writeInt(dest, mNumberOfSubplaylists);
        ParcelHelper.writeLong(dest, mPlayedTime);
    }

    /**
     * Android looks up this static CREATOR field to rebuild Playlist objects from a Parcel.
     */
    public static final Parcelable.Creator<Playlist> CREATOR
            = new Parcelable.Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    public Playlist(Parcel in) {
        // Must mirror writeToParcel: the base state first, then the ten fields in the same order
        // and with the same helper types.
        super(in);
        mTitle = ParcelHelper.readString(in);
        mParentId = ParcelHelper.readLong(in);
        mAddedTime = ParcelHelper.readLong(in);
        mModifiedTime = ParcelHelper.readLong(in);
        mData = ParcelHelper.readString(in);
        mGuid = ParcelHelper.readString(in);
        mMsId = ParcelHelper.readLong(in);
        mNumberOfTracks = ParcelHelper.readInt(in);
        mNumberOfSubplaylists = ParcelHelper.readInt(in);
        mPlayedTime = ParcelHelper.readLong(in);
    }

    /**
     * Caches cursor column positions for the playlist columns so that many rows can be read
     * without a name lookup per column.
     */
    public static class PlaylistIndexes extends BaseIndexes {
        public int name;
        public int parentId;
        public int addedTime;
        public int modifiedTime;
        public int data;
        public int guid;
        public int msId;
        public int numberOfTracks;
        public int numberOfSubplaylists;
        public int playedTime;

        public PlaylistIndexes(Cursor cursor, Dao.IDatabaseProjection projection) {
            super(cursor, projection);
        }

        @Override
        protected boolean fillFromCursor(Cursor c, String s) {
            // The base class gets the first chance at each name; true means the name was claimed,
            // either by the base or here.
            if (super.fillFromCursor(c, s)) {
                return true;
            }
            if (s.equals("name")) {
                // getColumnIndex gives -1 when the cursor lacks the column.
                name = c.getColumnIndex(s);
            } else if (s.equals("_data")) {
                data = c.getColumnIndex(s);
            } else if (s.equals("date_added")) {
                addedTime = c.getColumnIndex(s);
            } else if (s.equals("date_modified")) {
                modifiedTime = c.getColumnIndex(s);
            } else if (s.equals("parent_id")) {
                parentId = c.getColumnIndex(s);
            } else if (s.equals("guid")) {
                guid = c.getColumnIndex(s);
            } else if (s.equals("_ms_id")) {
                msId = c.getColumnIndex(s);
            } else if (s.equals("number_of_tracks")) {
                numberOfTracks = c.getColumnIndex(s);
            } else if (s.equals("number_of_subplaylists")) {
                numberOfSubplaylists = c.getColumnIndex(s);
            } else if (s.equals("date_play")) {
                playedTime = c.getColumnIndex(s);
            } else {
                // False means no field of this class matches the name.
                return false;
            }
            return true;
        }

        @Override
        public void reset() {
            super.reset();
            // Each position is set back to -1, the value getColumnIndex uses for a missing column.
            name = -1;
            parentId = -1;
            data = -1;
            addedTime = -1;
            modifiedTime = -1;
            guid = -1;
            msId = -1;
            numberOfTracks = -1;
            numberOfSubplaylists = -1;
            playedTime = -1;
        }
    }
}
