package jp.co.cytenex.traxcore.player.tracklist;

import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.exceptions.TrackListLoadingCancelException;
import jp.co.cytenex.traxcore.player.Track;
import jp.co.cytenex.traxcore.player.TrackListModel;

public class PersistentTracksAddable extends TracksAddable {

    private static final Logger log = new Logger(PersistentTracksAddable.class.getSimpleName(), true);

    protected TrackListModel mTrackListModel;

    public PersistentTracksAddable(TrackListModel trackListModel) {
        mTrackListModel = trackListModel;
    }

    @Override
    public void addAsync(WritableAsyncTrackList tracklist) {
        try {
            // The finally block always resets this to true, including after cancellation.
            tracklist.setLoaded(false);

            //we should add tracks before current to the beginning
            //because we should insert them one by one
            int trackPosition = mTrackListModel.getCurrentTrackPosition();

            int page = 0;
            //load tracks before current
            while (page * ADDING_BATCH + ADDING_BATCH < trackPosition ) {
                AbsTracklistAddable.addTracksToTheBeginningAtOnce(tracklist, mTrackListModel.getTracks(trackPosition - (page + 1) * ADDING_BATCH, ADDING_BATCH));
                page += 1;
            }

            int lastPartTracksCount = trackPosition - page * ADDING_BATCH;
            if (lastPartTracksCount > 0) {
                //not enough to be full page so lets load the remaining tracks from the start
                //it will alow us to order them correctly.
                AbsTracklistAddable.addTracksToTheBeginningAtOnce(tracklist, mTrackListModel.getTracks(0, lastPartTracksCount));
            }

            // The current track was already added by addImmediate, so reading starts one past it.
            trackPosition += 1;//skipping current track and start from next track
            page = 0;
            List<Track> nextTracks;
            do {
                nextTracks = mTrackListModel.getTracks(trackPosition + page * ADDING_BATCH, ADDING_BATCH);
                if (!nextTracks.isEmpty()) {
                    AbsTracklistAddable.addTracksToTheEndAtOnce(tracklist, nextTracks);
                    page += 1;
                } else {
                    //if got empty tracklist so its end
                    break;
                }

            } while (nextTracks.size() == ADDING_BATCH);

        } catch (TrackListLoadingCancelException e) {
            log.d("Async tracklist loading was canceled.");
        } finally {
            tracklist.setLoaded(true);
        }
    }

    @Override
    public void addImmediate(WritableAsyncTrackList tracklist) {
        // A null current track fails the whole add, and nothing is put into the tracklist.
        Track track = mTrackListModel.getCurrentTrack();
        if (track == null) {
            tracklist.notifyAddingFailed();
        } else {
            tracklist.addFirst(track);
            tracklist.setCurrentTrack(track);
        }
    }
}
