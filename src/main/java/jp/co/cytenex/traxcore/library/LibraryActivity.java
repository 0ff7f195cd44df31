/*
 * Hosts the library browsing screens, where each view is a fragment chosen from a bundle holding a
 * content URI, an optional item type and an optional action. setFragment builds the first view
 * from the launching intent, and setLibraryView or changeLibraryView swap in later views; both
 * pass the URI string as the fragment's name. navigateUp pops the back stack to the entry with
 * that name, or closes the activity when none has it. Between onStart and onStop a receiver shows
 * or hides the progress indicator from sync broadcasts, and onResume sets it from the content
 * service's current state.
 */
package jp.co.cytenex.traxcore.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.co.cytenex.backport.news.NewsFragment;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.sync.ContentService;
import jp.co.cytenex.traxcore.ui.ExtendedListFragment;
import jp.co.cytenex.traxcore.ui.phone.MiniPlayerActivity;

public class LibraryActivity extends MiniPlayerActivity implements LibraryActions {
    private final Logger log = new Logger(LibraryActivity.class.getSimpleName(), true);

    /***
     * Main update receiver
     */

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        // Both stop actions clear the progress indicator, and SYNC_STARTED_ACTION changes nothing.
        // Only a task start shows it, and only while ContentService.isHidden() is false.
        // Broadcasts reach this receiver only while it is registered, from onStart to onStop.
        @Override
        public void onReceive(Context ctx, Intent ii) {
            log.d("Intent command received");

            String action = ii.getAction();

            if ("jp.co.cytenex.traxcore.sync.ContentService.SYNC_STOPPED_ACTION".equals(action)) {
                setProgress(false);
            } else if ("jp.co.cytenex.traxcore.sync.ContentService.SYNC_STARTED_ACTION".equals(action)) {
                // Nothing to do when the sync starts
            }

            if ("jp.co.cytenex.traxcore.sync.ContentService.SYNC_TASK_STOPPED_ACTION".equals(action)) {
                setProgress(false);
            } else if ("jp.co.cytenex.traxcore.sync.ContentService.SYNC_TASK_STARTED_ACTION".equals(action)) {
                setProgress(!ContentService.isHidden());
            }
        }

    };

    @Override
    public void onBackPressed() {
        log.i("onBackPressed");
        // With one entry or none on the back stack there is no earlier view to return to, so the
        // activity closes instead of popping the only view.
        if (getSupportFragmentManager().getBackStackEntryCount() < 2) {
            finish();
            // Called right after finish() so the closing uses the roll-right animation, as in
            // navigateUp.
            overridePendingTransition(R.anim.roll_right_in, R.anim.roll_right_out);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The fragment is chosen in this order: a "search" action first, whatever the URI; then a
     * missing URI, which gives the albums list; then the URI's matcher code refined by the item
     * type. It returns null only when the code matches no case, and in that case no arguments are
     * attached.
     */
    private Fragment getFragment(Bundle args) {
        Uri data = args.getParcelable("_uri");
        Fragment fragment = null;

        if (args.containsKey("_action") && args.getString("_action").equals("search")) {             //Get searching stub
            fragment = new SearchPageFragment();
        } else {
            if (data == null) {
                fragment = new AlbumsFragment();
                // The default URI is written back into the caller's bundle, so setFragment and
                // setLibraryView read it after this call and use it as the back stack name.
                args.putParcelable("_uri", AlbumsStore.CONTENT_URI);
            } else {
                // Without a "type" key contentType is null, which sends each type-dependent case
                // below to its album or media default.
                MediaStore.ItemType contentType = args.containsKey("type") ? MediaStore.ItemType.getType(args.getInt("type")) : null;
                switch (MediaUriMatcher.getCode(data)) {
                    case AUDIO_ALBUMS: {
                        if (contentType == MediaStore.ItemType.PODCAST) {
                            fragment = new PodcastsFragment();
                        } else if (contentType == MediaStore.ItemType.AUDIOBOOK) {
                            fragment = new AudiobooksFragment();
                        } else {
                            fragment = new AlbumsFragment();
                        }
                        break;
                    }
                    case AUDIO_ALBUMS_ID_MEDIA: {
                        if (contentType == MediaStore.ItemType.PODCAST) {
                            fragment = new PodcastMediaFragment();
                        } else if (contentType == MediaStore.ItemType.AUDIOBOOK) {
                            fragment = new AudiobookMediaFragment();
                        } else {
                            fragment = new AlbumMediaFragment();
                        }
                        break;
                    }
                    // The four album-media cases (album, artist album, genre album, composer
                    // album) pick the same podcast, audiobook or album media fragment from the
                    // item type.
                    case AUDIO_ARTISTS:
                        fragment = new ArtistsFragment();
                        break;

                    case AUDIO_ARTISTS_ID_ALBUMS_ID_MEDIA:
                        if (contentType == MediaStore.ItemType.PODCAST) {
                            fragment = new PodcastMediaFragment();
                        } else if (contentType == MediaStore.ItemType.AUDIOBOOK) {
                            fragment = new AudiobookMediaFragment();
                        } else {
                            fragment = new AlbumMediaFragment();
                        }
                        break;

                    case AUDIO_GENRES_ID_ALBUMS_ID_MEDIA:
                        if (contentType == MediaStore.ItemType.PODCAST) {
                            fragment = new PodcastMediaFragment();
                        } else if (contentType == MediaStore.ItemType.AUDIOBOOK) {
                            fragment = new AudiobookMediaFragment();
                        } else {
                            fragment = new AlbumMediaFragment();
                        }
                        break;

                    case AUDIO_COMPOSERS_ID_ALBUMS_ID_MEDIA:
                        if (contentType == MediaStore.ItemType.PODCAST) {
                            fragment = new PodcastMediaFragment();
                        } else if (contentType == MediaStore.ItemType.AUDIOBOOK) {
                            fragment = new AudiobookMediaFragment();
                        } else {
                            fragment = new AlbumMediaFragment();
                        }
                        break;

                    case AUDIO_ARTISTS_ID_ALBUMS:
                        fragment = new ArtistAlbumsFragment();
                        break;

                    case AUDIO_COMPOSERS:
                        fragment = new ComposersFragment();
                        break;

                    case AUDIO_COMPOSERS_ID_ALBUMS:
                        fragment = new ComposerAlbumsFragment();
                        break;

                    case AUDIO_COMPOSERS_ID_MEDIA:
                        fragment = new ComposerMediaFragment();
                        break;

                    case AUDIO_PLAYLISTS:
                        fragment = new PlaylistsFragment();
                        break;
                    case AUDIO_PLAYLISTS_ID_MEDIA:
                        fragment = new PlaylistItemsFragment();
                        break;

                    case AUDIO_ARTISTS_ID_MEDIA:
                        fragment = new ArtistMediaFragment();
                        break;

                    case AUDIO_GENRES_ID_ALBUMS:
                        fragment = new GenreAlbumsFragment();
                        break;

                    case AUDIO_GENRES_ID_ARTISTS:
                        fragment = new GenreArtistsFragment();
                        break;

                    case AUDIO_GENRES_ID_ARTISTS_ID_MEDIA:
                        fragment = new GenreArtistMediaFragment();
                        break;

                    case AUDIO_GENRES_ID_ARTISTS_ID_ALBUMS:
                        fragment = new GenreArtistAlbumsFragment();
                        break;

                    case AUDIO_GENRES_ID_ARTISTS_ID_ALBUMS_ID_MEDIA:
                        fragment = new GenreArtistAlbumMediaFragment();
                        break;

                    case AUDIO_GENRES:
                        fragment = new GenresFragment();
                        break;

                    case AUDIO_GENRES_ID_MEDIA:
                        fragment = new GenreMediaFragment();
                        break;
                    // Item type is checked before the "chaku_song" key, so a VIDEO or MDJ type
                    // wins even when that key is present. Only the key's presence is tested, not
                    // its value.
                    case AUDIO_MEDIA:
                        if (contentType == MediaStore.ItemType.VIDEO) {
                            fragment = new VideoFragment();
                        } else if (contentType == MediaStore.ItemType.MDJ) {
                            fragment = new MdjLibraryFragment();
                        } else if (args.containsKey("chaku_song")) {
                            fragment = new MediaChakuFragment();
                        } else {
                            fragment = new MediaFragment();
                        }
                        break;

                    case SEARCH:
                        fragment = new BaseSearchableFragment();
                        break;

                    // Returning here skips the NEWS override and the argument setup below, and
                    // setLibraryView then leaves the current view in place.
                    default:
                        return null;
                }

                // A NEWS type replaces whichever fragment the matched code chose. It does not
                // apply to a search, a missing URI or an unmatched code.
                if (contentType == MediaStore.ItemType.NEWS) {
                    fragment = new NewsFragment();
                }
            }
        }

        if (args != null) {
            // This is a substring test on the whole URI text, not on the matched code, so any URI
            // whose string contains "artists" sets the flag.
            if (data != null && data.toString().contains("artists")) {
                args.putBoolean("show_song_artist_in_album", true);
            }

            // The fragment receives the same bundle, now carrying any default "_uri" and the
            // artist flag.
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Restore the selection mode in case the Activity restarts
        if (mFragment != null) {
            ((ExtendedListFragment) mFragment).restoreContextualMode();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        log.d("onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setFragment() {
        // getFragment fills "_uri" when it is missing, except for a search, so the URI string
        // names this first back stack entry when there is one.
        Fragment fragment = getFragment(Utils.intentToFragmentArguments(getIntent()));
        // A search built without "_uri" gives a null name here.
        Uri uri = fragment.getArguments().getParcelable("_uri");
        addFragment(fragment, uri != null ? uri.toString() : null, true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The filter lists exactly the four actions the receiver compares against.
        IntentFilter ii = new IntentFilter();

        ii.addAction("jp.co.cytenex.traxcore.sync.ContentService.SYNC_STOPPED_ACTION");
        ii.addAction("jp.co.cytenex.traxcore.sync.ContentService.SYNC_STARTED_ACTION");
        ii.addAction("jp.co.cytenex.traxcore.sync.ContentService.SYNC_TASK_STARTED_ACTION");
        ii.addAction("jp.co.cytenex.traxcore.sync.ContentService.SYNC_TASK_STOPPED_ACTION");
        registerReceiverSave(mIntentReceiver, ii);
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop(), matching the registration made after
        // super.onStart().
        unregisterReceiverSave(mIntentReceiver);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        //Show progress bar while the content service is running and not hidden
        setProgress(ContentService.isStarted(this) && !ContentService.isHidden());
    }

    /**
     * Controlling fragment view animation
     */
    public enum SwitchFragment {AnimateIn, AnimateOut, NoAnimation}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_library_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void switchToNormalMode() {
        // The activity leaves the mode first and then the current fragment; mFragment is assumed
        // to be an ExtendedListFragment here, as in onPostCreate.
        super.switchToNormalMode();
        ((ExtendedListFragment) mFragment).switchToNormalMode();
    }

    @Override
    public void navigateUp(Bundle arguments) {
        // Without a URI there is no back stack name to look for, so the parent class handles the
        // request.
        final Uri data = arguments.getParcelable("_uri");

        if (data == null) {
            super.navigateUp(arguments);
            return;
        }

        // This loop only logs each entry's name and id; it does not change the back stack.
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(i);
            log.w("Entry " + entry.getName() + " ,id: " + entry.getId());
        }

        // With flag 0, popping by name removes only the entries above the most recent one with
        // this URI string, which stays on top. Example: with entries named A, B, C, navigating up
        // to B pops only C. A false result means no entry has the name, so the activity closes.
        if (getSupportFragmentManager().popBackStackImmediate(data.toString(), 0) != true) {
            log.d("Fragment with uri " + data.toString() + " not found. Creating new.");

            finish();
            overridePendingTransition(R.anim.roll_right_in, R.anim.roll_right_out);
        } else {
            log.d("Fragment with uri " + data.toString() + " found. Back stack popped to it.");
            // Reloaded from the container after the pop so that mFragment refers to the fragment
            // now shown; otherwise later calls such as switchToNormalMode would reach the fragment
            // that was popped.
            mFragment = getSupportFragmentManager().findFragmentById(R.id.root_container);
        }

    }

    public void changeLibraryView(Bundle args, LibraryActivity.SwitchFragment transition) {
        // Delegates unchanged, so both methods behave the same.
        setLibraryView(args, transition);
    }

    /**
     * A null result from getFragment is ignored, so an unknown URI leaves the current view as is;
     * a search fragment may come without "_uri".
     */
    public void setLibraryView(Bundle arguments, LibraryActivity.SwitchFragment transition) {
        Fragment fragment = getFragment(arguments);
        // Read only after getFragment, so a default albums URI written in by getFragment is used
        // as the name too.
        Uri data = arguments.getParcelable("_uri");

        if (fragment != null) {
            replaceFragment(fragment, data != null ? data.toString() : null, transition);
        }
    }
}
