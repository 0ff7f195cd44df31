/*
 * Implements MediaStoreUpdater by putting the playlist, or a copy of the playlist list, into a
 * Bundle under an operation-specific key and passing it to ContentService with the commit action.
 * The work therefore happens outside the call. insertPlaylist, insertPlaylistWithItems and
 * updatePlaylist throw UnsupportedOperationException, so only the delete methods and
 * updatePlaylistWithItems can be used through this implementation.
 */
package jp.co.cytenex.traxcore.db.ms;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.db.domain.ms.PlaylistMs;
import jp.co.cytenex.traxcore.sync.ContentService;

/**
 * Uses {@link ContentService} for performing MS async updates.
 */
public class MediaStoreServiceUpdater implements MediaStoreUpdater {

    private static Logger log = new Logger(MediaStoreServiceUpdater.class.getSimpleName(), true);

    private final Context mContext;

    public MediaStoreServiceUpdater(Context context) {
        mContext = context;
    }

    @Override
    public int deletePlaylist(Playlist playlist) {
        Bundle args = new Bundle();
        args.putParcelable("delete_playlist", playlist);
        ContentService.startSync(mContext, "jp.co.cytenex.traxcore.sync.ContentService.COMMIT_MEDIASTORE_ACTION", args);

        // Returns 1 as soon as the request is sent, not the count of rows a later delete affects.
        return 1;
    }

    @Override
    public int deletePlaylists(List<Playlist> playlists) {
        Bundle args = new Bundle();
        // putParcelableArrayList needs an ArrayList, so the list is copied into one.
        args.putParcelableArrayList("delete_playlists",
                new ArrayList<>(playlists));
        ContentService.startSync(mContext, "jp.co.cytenex.traxcore.sync.ContentService.COMMIT_MEDIASTORE_ACTION", args);

        // The returned value is the number of playlists sent, not the number of deleted rows.
        return playlists.size();
    }

    @Override
    public PlaylistMs insertPlaylist(Playlist playlist) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void insertPlaylistWithItems(Playlist playlist) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PlaylistMs updatePlaylist(Playlist playlist) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updatePlaylistWithItems(Playlist playlist) {
        Bundle args = new Bundle();
        args.putParcelable("update_playlist_and_items", playlist);
        ContentService.startSync(mContext, "jp.co.cytenex.traxcore.sync.ContentService.COMMIT_MEDIASTORE_ACTION", args);
    }

}
