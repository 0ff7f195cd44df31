package jp.co.cytenex.traxcore.player;

/**
 * Interface for database track.
 */
public interface DatabaseTrack {

    /**
     * Row id of the track in the application database.
     */
    long getMediaId();
}
