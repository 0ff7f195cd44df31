/*
 * Collects the actions of a media context menu: playing or queueing URIs by sending intents to
 * PlaybackService, opening properties, playlist and share dialogs, deleting through DialogUtils,
 * and setting a ringtone. Most methods return true to report the action as handled;
 * contextSetAs(Activity, long[]) returns false unless exactly one id is given. Many of them cast
 * the activity to ActionBarActivity and call switchToNormalMode to leave contextual mode after
 * acting. actualMediaId is shared state: contextSetAs stores it, and the OK button and
 * onActivityResultAssignToContact read it later. Subclasses can override getDeleteDialogMessageId
 * and getFilledPlaylistsFragment.
 */
package jp.co.cytenex.traxcore.app.menu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.backport.app.ThemableAlertDialog;
import jp.co.cytenex.traxcore.DialogUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.MediaMonkey;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.common.RingtoneUtils;
import jp.co.cytenex.traxcore.db.dao.AlbumDao;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.library.AddShareSongFragment;
import jp.co.cytenex.traxcore.library.AddToPlaylistListFragment;
import jp.co.cytenex.traxcore.library.MediaPropertiesDialogFragment;
import jp.co.cytenex.traxcore.library.TrackPropertiesDialogFragment;
import jp.co.cytenex.traxcore.mdj.MdjDialog;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.player.Track;
import jp.co.cytenex.traxcore.ui.ActionBarActivity;
import jp.co.cytenex.traxcore.ui.phone.NowPlayingActivity;

public class ContextMenuHelper {
    
    private static final Logger log = new Logger(ContextMenuHelper.class.getSimpleName(), true);
    
    /**
     * Id from the last single-id contextSetAs call; it starts at 0, and
     * onActivityResultAssignToContact acts only when it is above zero.
     */
    private long actualMediaId;

    /**
     * Shared end of both public contextPlayNow overloads: starts the service with the prepared
     * intent, shows a toast, then leaves contextual mode, which needs the activity to be an
     * ActionBarActivity.
     */
    private boolean contextPlayNow(Activity activity, Intent intent) {
        activity.startService(intent);
        // Tell user the add was successful
        Toast.makeText(activity,
                R.string.tracks_were_added_to_NP,
                Toast.LENGTH_SHORT).show();

        // close the EditActionBar if has been opened
        ((ActionBarActivity) activity).switchToNormalMode();

        return true;
    }

    /**
     * Returns true so callers can return its result directly as a handled action.
     */
    private boolean showMessageEmptyUris(Context context) {
        Toast.makeText(context, R.string.no_selected_media, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Sends PLAY_ACTION with a single URI as the intent data and shuffle_action_on set to true,
     * then opens NowPlayingActivity. A null type adds no "type" extra.
     */
    public boolean contextAddAllToTrackList(Activity activity, Uri uri, MediaStore.ItemType type) {

        // add the selected tracks to PlaybackService as queued tracks
        final Intent intent = new Intent(activity, PlaybackService.class);

        intent.setData(uri);
        intent.setAction("jp.co.cytenex.traxcore.player.PlaybackService.PLAY_ACTION");
        intent.putExtra("shuffle_action_on", true);
        if (type != null) {
            intent.putExtra("type", type.get());
        }

        activity.startService(intent);

        // Tell user the add was successful
        Toast.makeText(activity,
        		R.string.tracks_were_added_to_NP,
                Toast.LENGTH_SHORT).show();

        // close the EditActionBar if has been opened
        ((ActionBarActivity) activity).switchToNormalMode();

        // Start NP activity
        activity.startActivity(new Intent(activity, NowPlayingActivity.class));

        return true;
    }

    public boolean contextAddShareSong(Fragment fragment, Uri uris[]) {
        AddShareSongFragment dialog = AddShareSongFragment.newInstance(fragment.getActivity(), uris);
        dialog.show(fragment.getFragmentManager(), "add_share_song");
        return true;
    }


    /**
     * The dialog comes from the getFilledPlaylistsFragment hook, so subclasses can supply a
     * different picker.
     */
    public boolean contextAddToPlaylist(Fragment fragment, Uri uris[]) {
        getFilledPlaylistsFragment(fragment.getActivity(), uris)
            .show(fragment.getFragmentManager(), "add_to_playlist");
        return true;
    }

    public boolean contextAddToTrackList(Activity activity, Uri uris[]) {
        String message = "Uri lenght: " + uris.length;
        // An empty array only shows the "no selected media" toast and returns true without
        // starting the service.
        if (uris.length == 0) {
            return showMessageEmptyUris(activity);
        }

        final Intent intent = new Intent(activity, PlaybackService.class);
        // ADD_ACTION queues the URIs, while contextPlayNow(Activity, Uri[]) sends the same extra
        // with PLAY_ACTION.
        intent.setAction("jp.co.cytenex.traxcore.player.PlaybackService.ADD_ACTION");
        intent.putExtra("uri_array_extra", uris);

        activity.startService(intent);

        // Tell user the add was successful
        Toast.makeText(activity,
        		R.string.tracks_were_added_to_NP,
                Toast.LENGTH_SHORT).show();

        // close the EditActionBar if has been opened
        ((ActionBarActivity) activity).switchToNormalMode();

        return true;
    }

    public boolean contextAlbumProperties (
            Context activity,
            FragmentManager manager,
            long[] ids,
            final Cursor cursor,
            final AlbumDao.AlbumProjection p)
    {
        // Opens the properties dialog for album ids. mContext is assigned on the fragment before
        // show.
        MediaPropertiesDialogFragment dialog = MediaPropertiesDialogFragment.newInstanceForAlbums(
                activity.getString(R.string.properties),
                ids);
        dialog.mContext = activity;
        dialog.show(manager, "media_properties");
        return true;
    }

    public boolean contextArtistProperties (
            Context activity,
            FragmentManager manager,
            long[] ids)
    {
        // Same steps as contextAlbumProperties, using the artist factory.
        MediaPropertiesDialogFragment dialog = MediaPropertiesDialogFragment.newInstanceForArtists(
                activity.getString(R.string.properties),
                ids);
        dialog.mContext = activity;
        dialog.show(manager, "media_properties");
        return true;
    }

    public boolean contextComposerProperties (
            Context activity,
            FragmentManager manager,
            long[] ids)
    {
        // Same steps as contextAlbumProperties, using the composer factory.
        MediaPropertiesDialogFragment dialog = MediaPropertiesDialogFragment.newInstanceForComposers(
                activity.getString(R.string.properties),
                ids);
        dialog.mContext = activity;
        dialog.show(manager, "media_properties");
        return true;
    }

    public boolean contextDelete(Activity activity, Uri uris[], long [] mediaIds){
    	// Passes a null callback, so the default callback built in the overload below is used.
    	return this.contextDelete (activity, uris, mediaIds, null);
    }
    
    public boolean contextDelete(final Activity activity, Uri uris[], final long [] mediaIds, Dao.OnPostDeleteCallback callback) {
        // Playlist ids are looked up before the delete dialog is shown, and the default callback
        // uses them to remove the playlist icons after a successful delete.
        final long[] playlistIds = PlaylistDao.getPlaylistIdFromMediaIds(activity, mediaIds);
        
        // A caller-supplied callback replaces this default entirely, so it neither leaves
        // contextual mode nor removes playlist icons.
        if (callback == null) {
        	callback = new Dao.OnPostDeleteCallback() {
        		
        		@Override
        		public void onDelete (boolean success) {
        			if (success) {
        				((ActionBarActivity) activity).switchToNormalMode();
        				PlaylistDao.removePlaylistIcon(playlistIds);
        			}
        		}
        	};
        }
        
        
        // The message id comes from getDeleteDialogMessageId, which subclasses may override.
        DialogUtils.deleteDialog (activity, getDeleteDialogMessageId(uris), uris, callback);
        
        return true;
    }

    public boolean contextGenreProperties (
            Context activity,
            FragmentManager manager,
            long[] ids)
    {
        MediaPropertiesDialogFragment dialog = MediaPropertiesDialogFragment.newInstanceForGenres(
                activity.getString(R.string.properties),
                ids);
        dialog.mContext = activity;
        dialog.show(manager, "media_properties");
        return true;
    }

    public boolean contextMediaProperties (
            Context activity,
            FragmentManager manager,
            long[] ids,
            final Cursor cursor,
            final MediaDao.MediaProjection p)
    {
        MediaPropertiesDialogFragment dialog = MediaPropertiesDialogFragment.newInstance(
                activity.getString(R.string.properties),
                ids);
        dialog.mContext = activity;
        dialog.show(manager, "media_properties");
        return true;
    }

    public boolean contextPlayNow(Activity activity, Uri uris[]) {
        log.d("contextAddToTrackList", "Uri lenght: " + uris.length);
        // An empty array shows the toast and returns true without starting playback.
        if (uris.length == 0) {
            return showMessageEmptyUris(activity);
        }

        final Intent intent = new Intent(activity, PlaybackService.class);
        intent.setAction("jp.co.cytenex.traxcore.player.PlaybackService.PLAY_ACTION");
        intent.putExtra("uri_array_extra", uris);

        return contextPlayNow(activity, intent);
    }

    /**
     * Plays one URI given as intent data, with an optional type extra; unlike
     * contextAddAllToTrackList it sets no shuffle flag and does not open NowPlayingActivity.
     */
    public boolean contextPlayNow(FragmentActivity activity, Uri uri, MediaStore.ItemType type) {
        final Intent intent = new Intent(activity, PlaybackService.class);
        intent.setAction("jp.co.cytenex.traxcore.player.PlaybackService.PLAY_ACTION");
        intent.setData(uri);
        if (type != null) {
            intent.putExtra("type", type.get());
        }

        return contextPlayNow(activity, intent);
    }

    public boolean contextSetAs(Activity activity, long mediaIds[]) {
        // Only a single id is accepted. For example, {5} sets actualMediaId to 5 and shows the
        // dialog, while an empty array or two ids show the "more than one" toast and return false.
        if (mediaIds.length == 1) {
            actualMediaId = mediaIds[0];

            final ThemableAlertDialog.Builder dialog = new ThemableAlertDialog.Builder(activity);

            dialog.setTitle(R.string.set_as);

            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // actualMediaId is read when OK is pressed, so a contextSetAs call made before
                    // the click changes which media is set.
                    RingtoneUtils.setup(activity, actualMediaId, true, false);
                    ((ActionBarActivity) activity).switchToNormalMode();
                }
            });

            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ((ActionBarActivity) activity).switchToNormalMode();
                }
            });

            dialog.create().show();

            return true;
        } else {
            Toast.makeText (activity, R.string.you_have_selected_more_than_one_ringtone, Toast.LENGTH_SHORT).show();
            return false;
        }
    }
    
    /**
     * Same flow as the overload above, but it first loads the media and stops at an error dialog
     * when the media is missing, has no data path, or is a DRM file; that path still returns true.
     */
    public boolean contextSetAs(final Fragment f, final Activity activity, long mediaIds[]) {
        if (mediaIds.length == 1) {
            actualMediaId = mediaIds[0];
            Media media = MediaDao.load(activity, actualMediaId, MediaDao.MediaProjection.RINGTONE_PROJECTION);

            // only an existing, non-DRM file can be set as ringtone
            if (media == null || media.getData() == null
                    || MediaMonkey.getStoreClient(activity).isDrmFile(media.getData())) {
                MdjDialog.showError(activity, R.string.cannot_set_as_ringtone);
                return true;
            }

            final ThemableAlertDialog.Builder dialog = new ThemableAlertDialog.Builder(activity);

            dialog.setTitle(R.string.set_as);

            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    RingtoneUtils.setup(activity, actualMediaId, true, false);
                    ((ActionBarActivity) activity).switchToNormalMode();
                }
            });
            
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ((ActionBarActivity) activity).switchToNormalMode();
                }
            });

            dialog.create().show();

            return true;
        } else {
            Toast.makeText(activity, R.string.you_have_selected_more_than_one_ringtone, Toast.LENGTH_SHORT).show();
            return false;
        }
    }
    
    public boolean contextShareWith(Fragment f, Activity activity, final long mediaIds[])
    {
        Intent intent = new Intent();
        // All ids are sent as content URIs in one ACTION_SEND_MULTIPLE intent through a chooser,
        // and every stream is given the audio/mpeg type.
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, MediaStore.getItemsContentUrisList(mediaIds));
        intent.setType("audio/mpeg");

        // Unlike the other actions, this one leaves contextual mode only when the activity is
        // currently in it.
        activity.startActivity(Intent.createChooser(intent, activity.getResources().getText(R.string.share_with)));
        // close the EditActionBar if has been opened
        if (((ActionBarActivity) activity).isInContextualMode()) {
            ((ActionBarActivity) activity).switchToNormalMode();
        }
		
        return true;
	}

	public boolean contextTrackProperties (
            Context activity,
            FragmentManager manager,
            List<Track> tracks)
    {
        // The list is copied into an array for the dialog factory, and the dialog is shown with
        // the tag "track_properties".
        final TrackPropertiesDialogFragment dialog = TrackPropertiesDialogFragment.newInstance(
                activity.getString(R.string.properties),
                tracks.toArray(new Track[tracks.size()])
        );
        dialog.mContext = activity;
        dialog.show(manager, "track_properties");
        return true;
    }
	
	public boolean contextTrackProperties(Context context, FragmentManager fragmentManager, Track track){
		// A single track is wrapped in a list so it can go through the list overload.
		List<Track> tracks = new ArrayList<Track>();
		tracks.add(track);
		return contextTrackProperties(context, fragmentManager, tracks);
	}

    protected int getDeleteDialogMessageId(Uri[] uris) {
        // Returns the same message for any input; subclasses can override this to vary it by the
        // URIs.
        return R.string.tracks_will_be_deleted;
    }

    protected DialogFragment getFilledPlaylistsFragment(Context context, Uri[] uris) {
        // Supplies the playlist picker for contextAddToPlaylist and can be overridden by
        // subclasses.
        return AddToPlaylistListFragment.add(context, uris);
    }

    public void onActivityResultAssignToContact(Context context, int resultCode, Intent resultData) {
        // Handles a contact-picker result only after a ringtone id has been stored and data came
        // back; a result with no contact URI does nothing.
        if (actualMediaId > 0 && resultData != null) {
            // the selected contact, if any
            Uri uri = resultData.getData();

            if (uri != null) {
                RingtoneUtils.assignToContact(context, uri, actualMediaId);
            }
        }
    }

}
