package jp.co.cytenex.traxcore.library;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import jp.co.cytenex.backport.app.ThemableAlertDialog;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.db.utils.PlaylistHelper;

/**
 * Name dialog that creates a playlist, under the playlist "parent_id" when given, and adds the
 * tracks of "media_ids" to it. Like renaming, a blank name cannot be confirmed.
 */
public class CreateNewPlaylistFragment extends RenameDialogFragment implements RenameDialogFragment.DialogCallback {
    private final Logger log = new Logger(CreateNewPlaylistFragment.class.getSimpleName(), true);

    /**
     * Without media ids the playlist is created empty and no toast is shown.
     */
    public static void show(FragmentActivity activity, Long parentId) {
        show(activity, null, parentId);
    }

    public static void show(FragmentActivity activity, long[] mediaIds, Long parentId) {
        final CreateNewPlaylistFragment fragment = new CreateNewPlaylistFragment();
        final Bundle args = new Bundle();
        // A null array is stored as null; execute and postExecute both check for it.
        args.putLongArray("media_ids", mediaIds);
        // A null parent creates the playlist at the top level.
        if (parentId != null) {
            args.putLong("parent_id", parentId);
        }
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), "create_new_playlist");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here rather than by the factory so they survive the fragment being recreated.
        setTitle(getString(R.string.create_new_playlist));
        setEditTextValue("");
        setDialogCallback(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The text watcher only reacts to typing, so the empty starting name is refused here.
        final EditText name = (EditText) getDialog().findViewById(R.id.playlist_name);
        ((ThemableAlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .setEnabled(!name.getText().toString().trim().isEmpty());
    }

    @Override
    public void execute(String title) {
        final Context context = getActivity();
        final Playlist playlist = new Playlist();
        playlist.setTitle(title);
        // containsKey is checked because getLong would return 0 for a missing key, and 0 would
        // then be set as a parent id.
        if (getArguments().containsKey("parent_id")) {
            playlist.setParentId(getArguments().getLong("parent_id"));
        }
        // Playlist dates are seconds since the epoch.
        final long now = System.currentTimeMillis() / 1000;
        playlist.setDateAdded(now);
        playlist.setModifiedTime(now);
        // Inserted before any tracks are added, because addToPlaylist below uses playlist.getId().
        PlaylistDao.insert(context, playlist, true);
        log.d("Created " + playlist);

        final long[] mediaIds = getArguments().getLongArray("media_ids");
        // A null or empty array adds nothing, leaving an empty playlist.
        if (mediaIds != null && mediaIds.length > 0) {
            PlaylistHelper.addToPlaylist(playlist.getId(), mediaIds, context);
        }
    }

    @Override
    public void postExecute(String title) {
        final long[] mediaIds = getArguments().getLongArray("media_ids");
        if (mediaIds != null && mediaIds.length > 0) {
            // Same condition as in execute, so the toast appears only when tracks were actually
            // added.
            Toast.makeText(getActivity(), getString(R.string.added_to_playlist, title), Toast.LENGTH_LONG).show();
        }
    }
}
