/*
 * Adds playlist renaming to the context-menu helper. It opens a RenameDialogFragment prefilled
 * with the current title and hands it a callback: execute writes the new title into the given
 * playlist and saves it through PlaylistDao, and postExecute logs and shows a toast with the new
 * name.
 */
package jp.co.cytenex.traxcore.app.menu;

import android.app.Activity;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.library.RenameDialogFragment;

public class PlaylistContextMenuHelper extends ContextMenuHelper {

    /**
     * An instance logger of this class; the static logger in ContextMenuHelper is private and
     * cannot be reached here.
     */
    protected final Logger log = new Logger(PlaylistContextMenuHelper.class.getSimpleName(), true);

    public void contextRenamePlaylist(
            final Activity context,
            FragmentManager fragmentManager,
            final Playlist playlist)
    {
        final RenameDialogFragment.DialogCallback callback = new RenameDialogFragment.DialogCallback() {

            @Override
            public void execute(final String title) {
                // The passed playlist object itself is changed, so the caller's instance also
                // carries the new title after execute.
                playlist.setTitle(title);
                PlaylistDao.update(context, playlist, true);
            }

            @Override
            public void postExecute(final String title) {
                PlaylistContextMenuHelper.this.log.d("postExecute");
                Toast.makeText(context,
                        context.getResources().getString(R.string.playlist_renamed, title),
                        Toast.LENGTH_SHORT).show();
            }

        };

        RenameDialogFragment.newInstance(
                context.getResources().getString(R.string.rename_playlist),
                playlist.getTitle(),
                callback
        ).show(fragmentManager, "rename_playlist");
    }
}
