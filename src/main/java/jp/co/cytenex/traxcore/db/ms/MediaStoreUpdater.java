package jp.co.cytenex.traxcore.db.ms;

import java.util.List;

import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.db.domain.ms.PlaylistMs;

/**
 * Stub interface to provide switching between sync and async updates
 * for MS playlists.
 */
public interface MediaStoreUpdater {

    /**
     * Implementations may either apply changes at once or hand them off, so return values are not
     * always affected-row counts.
     */
    public int deletePlaylist(Playlist playlist);

    public int deletePlaylists(List<Playlist> playlists);

    public PlaylistMs insertPlaylist(Playlist playlist);

    public void insertPlaylistWithItems(Playlist playlist);

    public PlaylistMs updatePlaylist(Playlist playlist);

    public void updatePlaylistWithItems(Playlist playlist);

}
