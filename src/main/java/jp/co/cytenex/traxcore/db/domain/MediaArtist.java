/*
 * Represents a deprecated link row that pairs a media id with an artist id. The cursor constructor
 * resolves the three column positions through MediaArtistIndexes and then reads the id, media id
 * and artist id at those positions.
 */
package jp.co.cytenex.traxcore.db.domain;

import android.database.Cursor;

@Deprecated
public class MediaArtist extends BaseObject {
    
    public static class MediaArtistNames {
        
        public static final String _ID = "_id";
        
        public static final String MEDIA_ID = "media_id";

        public static final String ARTIST_ID = "artist_id"; 
    }
    
    /**
     * Each position starts at -1 and is replaced by the result of getColumnIndex, which is again
     * -1 for a column the cursor lacks.
     */
    public static class MediaArtistIndexes {
        
        public int id = -1;
        
        public int mediaId = -1;
        
        public int artistId = -1;
        
        public MediaArtistIndexes(Cursor c) {
            this.setId(c);
            this.setMediaId(c);
            this.setArtist(c);
        }
        
        private void setArtist(Cursor c) {
            artistId = c.getColumnIndex(MediaArtistNames.ARTIST_ID);
            
        }

        private void setId(Cursor c) {
            id = c.getColumnIndex(MediaArtistNames._ID);
        }
        
        private void setMediaId(Cursor c) {
            mediaId = c.getColumnIndex(MediaArtistNames.MEDIA_ID);
        }
    }
    
    private Long artistId;
    
    private Long mediaId;
    
    /**
     * Builds new indexes for every row, so column positions are looked up again for each object.
     * The no-argument base constructor runs, which leaves mId to be set here.
     */
    public MediaArtist(Cursor c) {
        
        MediaArtistIndexes indexes = new MediaArtistIndexes(c);
        
        this.mId = getId(c, indexes);
        this.mediaId = getMediaId(c, indexes);
        this.artistId = getArtistId(c, indexes);
    }

    public static long getArtistId(Cursor cu, MediaArtistIndexes indexes) {
        return getLong(cu, indexes.artistId);
    }
    
    /**
     * Reads by position from MediaArtistIndexes, unlike the inherited getId overloads, which take
     * a column name or a BaseIndexes.
     */
    public static long getId(Cursor cu, MediaArtistIndexes indexes) {
        return getLong(cu, indexes.id);
    }
    
    public static long getMediaId(Cursor cu, MediaArtistIndexes indexes) {
        return getLong(cu, indexes.mediaId);
    }
    
    public long getArtistId() {
        return artistId;
    }

    public long getMediaId() {
        return mediaId;
    }

}
