package jp.co.cytenex.traxcore.player.tracklist;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.player.Track;
import jp.co.cytenex.traxcore.player.TrackListModel;

public class PersistentTracksImmediateAddable extends TracksAddable {

    private static final Logger log = new Logger(PersistentTracksImmediateAddable.class.getSimpleName(), true);

    protected TrackListModel mTrackListModel;

    public PersistentTracksImmediateAddable(TrackListModel trackListModel) {
        mTrackListModel = trackListModel;
    }

    @Override
    public void addAsync(WritableAsyncTrackList tracklist) {
        //there no need to load anything in this case
        //all tracks are added in addImmediate()
    }

    @Override
    public void addImmediate(final WritableAsyncTrackList tracklist) {
        //select current position
        int currentPosition = mTrackListModel.getCurrentTrackPosition();

        //find next available track. we need to check all next tracks to exclude bad tracks
        int position = currentPosition;
        Track nextAvailableTrack = null;
        List<Integer> badTracksPositions = new ArrayList<>();
        // Walks forward from the current position, recording every position whose track comes back
        // null, until it finds a track or runs past the end.
        while (mTrackListModel.containsTrack(position) && (nextAvailableTrack = mTrackListModel.getTrack(position)) == null) {
            badTracksPositions.add(position);
            position += 1;
        }

        //if no nextAvailableTrack check from beginning for availability
        if (nextAvailableTrack == null) {
            position = 0;
            // Wraps around and scans only up to the original current position, so no position is
            // checked twice.
            while (position < currentPosition && mTrackListModel.containsTrack(position) && (nextAvailableTrack = mTrackListModel.getTrack(position))
                    == null) {
                badTracksPositions.add(position);
                position += 1;
            }
        }

        //if still no available tracks
        if (nextAvailableTrack == null) {
            //clear saved tracks
            mTrackListModel.clearTrackListFromPreferences();

            //fail adding
            tracklist.notifyAddingFailed();
        } else {

            tracklist.addFirst(nextAvailableTrack);
            // The found track is inserted first; the tracks before and after it are then put
            // around it, skipping the recorded bad positions.
            tracklist.setCurrentTrack(nextAvailableTrack, true);

            //then add tracks before nextAvailableTrack in tracklist
            addTracksToTheBeginningAtOnce(tracklist, mTrackListModel.getFirstTracks(position, badTracksPositions));

            //then add tracks after nextAvailableTrack to tracklist
            addTracksToTheEndAtOnce(tracklist, mTrackListModel.getLastTracks(position + 1, badTracksPositions));
        }
    }
}
