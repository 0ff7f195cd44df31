/*
 * Static helpers that insert a list of tracks at the start or end of a WritableAsyncTrackList and
 * then call notifyChanges. The InParts variants also notify during the loop, while the AtOnce
 * variants notify only after it. A null list does nothing and sends no notification, but an empty
 * non-null list still notifies once.
 */
package jp.co.cytenex.traxcore.player.tracklist;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jp.co.cytenex.traxcore.player.Track;

/**
 * Implements neither interface method; concrete subclasses supply addAsync and addImmediate and
 * reuse these helpers.
 */
abstract public class AbsTracklistAddable implements TracklistAddable {

    protected final static int ADDING_BATCH = 100;

    /**
     * Mutates tracksToAdd, which stays reversed afterwards: [A,B,C] becomes [C,B,A], and the
     * tracklist then starts A,B,C.
     */
    public static void addTracksToTheBeginningInParts(WritableAsyncTrackList tracklist, List<Track> tracksToAdd) {
        if (tracksToAdd != null) {
            // we need to add tracks in reverse order to save tracks order
            // so lets  reverse it.
            Collections.reverse(tracksToAdd);

            int added = 0;
            for (Track track : tracksToAdd) {
                tracklist.addFirst(track);
                // added counts tracks since the last notify; once it has reached ADDING_BATCH
                // before the increment, listeners are notified and counting restarts.
                if (added++ >= ADDING_BATCH) {
                    tracklist.notifyChanges();
                    added = 0;
                }
            }
            tracklist.notifyChanges();
        }
    }

    public static void addTracksToTheBeginningAtOnce(WritableAsyncTrackList tracklist, List<Track> tracksToAdd) {
        if (tracksToAdd != null) {
            // we need to add tracks in reverse order to save tracks order
            // so lets reverse it.
            Collections.reverse(tracksToAdd);

            for (Track track : tracksToAdd) {
                tracklist.addFirst(track);
            }
            tracklist.notifyChanges();
        }
    }

    public static void addTracksToTheEndInParts(WritableAsyncTrackList tracklist, List<Track> tracksToAdd) {
        if (tracksToAdd != null) {
            int added = 0;
            for (Track track : tracksToAdd) {
                tracklist.addLast(track);
                if (added++ >= ADDING_BATCH) {
                    tracklist.notifyChanges();
                    added = 0;
                }
            }
            tracklist.notifyChanges();
        }
    }

    public static void addTracksToTheEndAtOnce(WritableAsyncTrackList tracklist, List<Track> tracksToAdd) {
        if (tracksToAdd != null) {
            for (Track track : tracksToAdd) {
                tracklist.addLast(track);
            }
            tracklist.notifyChanges();
        }
    }
}
