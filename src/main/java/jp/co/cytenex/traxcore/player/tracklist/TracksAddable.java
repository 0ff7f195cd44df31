package jp.co.cytenex.traxcore.player.tracklist;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.player.Track;

/**
 * Can contain tracks that should be attached to tracklist.
 */
public class TracksAddable extends AbsTracklistAddable {


    private static final Logger log = new Logger(TracksAddable.class.getSimpleName(), true);

    protected List<Track> mPreCurrentTracks;
    protected List<Track> mPostCurrentTracks;
    private List<Track> mTracks;
    private Integer mCurrentTrackPosition;// starting from 0

    public TracksAddable() {
    }

    public TracksAddable(final List<Track> tracks) {
        mTracks = tracks;
    }

    public TracksAddable(final List<Track> tracks, final int currentTrackPosition) {
        mTracks = tracks;
        mCurrentTrackPosition = currentTrackPosition;
    }

    @Override
    public void addAsync(WritableAsyncTrackList tracklist) {
        AbsTracklistAddable.addTracksToTheBeginningInParts(tracklist, mPreCurrentTracks);
        AbsTracklistAddable.addTracksToTheEndInParts(tracklist, mPostCurrentTracks);
    }

    @Override
    public void addImmediate(WritableAsyncTrackList tracklist) {
        if (mTracks != null && mTracks.size() >= 1) {

            // Positions are reset to 0 only when nothing is current yet. Otherwise an invalid
            // position leaves the current track alone and falls to the else branch.
            if (!tracklist.isCurrentTrackSet() && (mCurrentTrackPosition == null || mCurrentTrackPosition < 0 || mCurrentTrackPosition >= mTracks
                    .size())) {
                //if current track was not set and current position is incorrect
                //reset current track position to 0
                mCurrentTrackPosition = 0;
            }

            if (mCurrentTrackPosition != null && mCurrentTrackPosition >= 0 && mCurrentTrackPosition < mTracks.size()) {

                //begin, current track, end configuration.
                //find current track, because in tracks list may be contained not verified tracks
                Track track = null;
                while (track == null && mCurrentTrackPosition < mTracks.size()) {
                    // Removes tracks that fail verification at the same index until one passes.
                    // Stops at the end of the list if none of the remaining tracks verifies.
                    track = mTracks.remove((int)mCurrentTrackPosition);
                    if (!track.verify()) {
                        track = null;
                    }
                } //remove up tho first verified track

                //fill tracklist with found verified track and set it as current
                if (track != null) {
                    tracklist.addFirst(track);
                    tracklist.setCurrentTrack(track);
                }

                //we need not add current track in tracks list
                mPreCurrentTracks = mTracks.subList(0, mCurrentTrackPosition);
                mPostCurrentTracks = mTracks.subList(mCurrentTrackPosition, mTracks.size());
            } else {

                //case when position is wrong
                mPreCurrentTracks = new ArrayList<>();
                // Everything goes after the existing current track.
                mPostCurrentTracks = mTracks;
            }

        } else {
            log.e("Empty tracks to add to tracklist");
        }
    }
}
