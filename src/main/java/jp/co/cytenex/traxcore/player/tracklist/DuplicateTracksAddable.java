/*
 * Appends copies of tracks already in the target list, taken at the given positions, to its end.
 * addImmediate adds nothing and only selects position 0 as current when no current track is set.
 */
package jp.co.cytenex.traxcore.player.tracklist;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.player.Track;

public class DuplicateTracksAddable extends TracksAddable {

    private static final Logger log = new Logger(DuplicateTracksAddable.class.getSimpleName(), true);

    private final int[] mPositions;

    public DuplicateTracksAddable(final int[] positions) {
        mPositions = positions;
    }

    @Override
    public void addAsync(WritableAsyncTrackList tracklist) {
        final List<Track> tracksToAdd = new ArrayList<>();
        // All positions are read before any track is appended, and a repeated position yields a
        // repeated copy.
        for (int pos : mPositions) {
            tracksToAdd.add(tracklist.getTrack(pos));
        }

        if (!tracksToAdd.isEmpty()) {
            addTracksToTheEndInParts(tracklist, tracksToAdd);
        }
    }

    @Override
    public void addImmediate(WritableAsyncTrackList tracklist) {
        if (!tracklist.isCurrentTrackSet()) {
            tracklist.setCurrentTrack(0);
        }
    }
}
