/*
 * Inserts its whole list at the start or end of the target in addAsync, with one notifyChanges;
 * when toBegin is true the stored list is reversed in place. addImmediate does nothing, so it
 * never sets a current track.
 */
package jp.co.cytenex.traxcore.player.tracklist;

import java.util.List;

import jp.co.cytenex.traxcore.player.Track;

public class TracksBatchAddable extends AbsTracklistAddable {


    private final List<Track> mTracks;
    private final boolean mToBegin;

    public TracksBatchAddable(final List<Track> tracks, final boolean toBegin) {
        mTracks = tracks;
        mToBegin = toBegin;
    }

    @Override
    public void addAsync(WritableAsyncTrackList tracklist) {
        if (mToBegin) {
            addTracksToTheBeginningAtOnce(tracklist, mTracks);
        } else {
            addTracksToTheEndAtOnce(tracklist, mTracks);
        }
    }

    @Override
    public void addImmediate(WritableAsyncTrackList tracklist) {

    }
}
