package jp.co.cytenex.traxcore.db.ms;

import android.content.Context;

import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao;
import jp.co.cytenex.traxcore.db.dao.ms.PlaylistMemberMsDao;
import jp.co.cytenex.traxcore.db.dao.ms.PlaylistMsDao;
import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.db.domain.ms.PlaylistMs;
import jp.co.cytenex.traxcore.db.store.MediaStore;

/**
 * Provide sync calls for all ms-playlist modifications.
 * {@link MediaStoreAsyncUpdater} runs them in the background.
 */
public class MediaStoreImmediateUpdater implements MediaStoreUpdater {

    private static Logger log = new Logger(MediaStoreImmediateUpdater.class.getSimpleName(), true);

    protected final Context mContext;

    /**
     * Every item type except video, video podcast and TV; only items of these types are written as
     * playlist members.
     */
    public static final MediaStore.ItemType[] SUPPORTED_TYPES = MediaStore.ItemType
            .getComplement(MediaStore.ItemType.VIDEO, MediaStore.ItemType.VIDEO_PODCAST,
                    MediaStore.ItemType.TV);

    public MediaStoreImmediateUpdater(Context context) {
        mContext = context;
    }

    /**
     * Delete playlist from ms.
     *
     * @return number of affected rows
     */
    @Override
    public int deletePlaylist(Playlist playlist) {
        // Passes the ms id unchanged, even when the playlist has never been synced and that id is
        // null.
        return PlaylistMsDao.delete(mContext, playlist.getMsId());
    }

    /**
     * Delete playlists from ms.
     *
     * @return number of affected rows
     */
    @Override
    public int deletePlaylists(List<Playlist> playlists) {
        // Sum of rows reported by each single delete; an empty list gives 0.
        int affected = 0;

        for (Playlist playlist : playlists) {
            affected += deletePlaylist(playlist);
        }

        return affected;
    }

    /**
     * Insert to ms only playlist dir.
     * <p/>
     * Changes {@link Playlist#setMsId(Long)}.
     */
    @Override
    public PlaylistMs insertPlaylist(Playlist playlist) {
        // On a null result neither the playlist object nor the stored ms id is changed.
        PlaylistMs ms = PlaylistMsDao.insert(mContext, new PlaylistMs(playlist));
        if (ms != null) {
            playlist.setMsId(ms.getId());
            // Also stores the new ms id in the app's own playlist table, so later updates can find
            // the ms entry.
            PlaylistDao.setMsId(mContext, playlist.getId(), ms.getId());
        }
        return ms;
    }

    /**
     * Insert playlist with list of items.
     * <p/>
     * Changes {@link Playlist#setMsId(Long)}.
     */
    @Override
    public void insertPlaylistWithItems(Playlist playlist) {
        // Members are added only after the playlist entry exists, since they are inserted under
        // its id.
        PlaylistMs ms = insertPlaylist(playlist);
        if (ms == null) {
            return;
        }

        List<Long> itemIds = PlaylistItemsDao
                .getItemsMsIds(mContext, playlist, SUPPORTED_TYPES);

        PlaylistMemberMsDao.insertAll(mContext, ms, itemIds);
        // Modified time is set last, after the member list is complete.
        PlaylistMsDao.setModifiedTime(mContext, ms);
    }

    /**
     * Update each editable field of existing playlist for its
     * <p>{@link Playlist#getMsId()}</p>
     */
    @Override
    public PlaylistMs updatePlaylist(Playlist playlist) {
        // Playlists without an ms id are skipped, not inserted.
        if (playlist.getMsId() == null) {
            log.d("Playlist " + playlist.getTitle() + " isn't synced");
            return null;
        }

        PlaylistMs msPlaylist = new PlaylistMs(playlist);
        // If the ms entry has gone missing it is recreated rather than updated.
        if (PlaylistMsDao.exists(mContext, msPlaylist.getId())) {
            try {
                PlaylistMsDao.update(mContext, msPlaylist);
            } catch (Exception e) {
                e.printStackTrace();
                // An update failure is logged and reported as null, so the caller skips its member
                // rewrite.
                return null;
            }
        } else {
            msPlaylist = insertPlaylist(playlist);
        }

        // After the insert branch the returned object carries the new ms id, or is null if the
        // insert failed.
        return msPlaylist;
    }

    @Override
    public void updatePlaylistWithItems(Playlist playlist) {
        PlaylistMs pl = updatePlaylist(playlist);
        if (pl == null) {
            return;
        }

        List<Long> itemIds = PlaylistItemsDao.getItemsMsIds(mContext, playlist, SUPPORTED_TYPES);
        // All members are deleted first, then the full current list is inserted, which also
        // removes items dropped from the playlist.
        PlaylistMemberMsDao.deleteAll(mContext, pl);
        PlaylistMemberMsDao.insertAll(mContext, pl, itemIds);
        PlaylistMsDao.setModifiedTime(mContext, pl);
    }

}
