/*
 * Lists the albums of a single artist, reusing the filtered albums screen. processUri reads the
 * artist id from the third path segment of an artist-albums uri and loads that artist into
 * mArtist. The loader, the click and button uris, the title and the unknown-album check all depend
 * on it. The adapter reports one more uncheckable item than its parent and provides no label
 * iterator.
 */
package jp.co.cytenex.traxcore.library;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import java.util.Iterator;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.ArtistAlbumsDao;
import jp.co.cytenex.traxcore.db.dao.ArtistDao;
import jp.co.cytenex.traxcore.db.dao.ArtistMediaDao;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.store.ArtistsStore;

public class ArtistAlbumsFragment extends FilteredAlbumsFragment {

    private final Logger log = new Logger(ArtistAlbumsFragment.class.getSimpleName(), true);

    /**
     * Set by processUri. It stays null when the uri does not match, the id is not a number, or no
     * artist is found.
     */
    protected Artist mArtist;

    @Override
    protected Uri getAllTracksUri() {
        return ArtistsStore.Media.getContentUri(mArtist.getId());
    }

    @Override
    protected CursorAdapter getCursorAdapterInstance() {
        return new ArtistAlbumsCursorAdapter(this, getActivity(), null, 0);
    }

    @Override
    protected Uri getOnListItemClickUri(Long id, Bundle extras) {
        // Builds the uri from both the artist id and the album id. Unlike the parent version, it
        // does not write "type" into the extras.
        return ArtistsStore.Albums.Media.getContentUri(this.mArtist.getId(), id);
    }

    @Override
    protected boolean hasUnknownAlbum() {
        // With no artist loaded, no unknown-album row is offered.
        if (this.mArtist == null) {
            return false;
        }
        return ArtistMediaDao.loadAllWithNullAlbum(getActivity(), this.getActualType(), this.mArtist.getId());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return ArtistAlbumsDao.getCursorLoader(getActivity(), this.mArtist, getProjection());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.getActivity().getMenuInflater().inflate(R.menu.fragment_artistalbums_menu, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is only set once isValid reports that the fragment has usable state.
        if (!isValid()) {
            return;
        }
        this.getActivity().setTitle(this.mArtist.getArtist());
    }

    @Override
    protected boolean processUri() {
        switch (MediaUriMatcher.getCode(getUri())) {
            case AUDIO_ARTISTS_ID_ALBUMS:
                try {
                    // A segment that is not a number throws NumberFormatException, which is
                    // logged, and false is returned.
                    this.mArtist = ArtistDao.load(this.getActivity(), Long.parseLong(getUri().getPathSegments().get(2)));
                    if (this.mArtist != null) {
                        return true;
                    }
                } catch (NumberFormatException ex) {
                    this.log.e(ex);
                }
                return false;
            default:
                this.log.e("Unknown uri " + getUri());
                return false;
        }
    }

    public class ArtistAlbumsCursorAdapter extends FilteredTwoButtonsAlbumsCursorAdapter {

        public ArtistAlbumsCursorAdapter(LibraryViewFragment fragment, Context context, Cursor c, int flags) {
            super(fragment, context, c, flags);
        }

        @Override
        public Uri getButton1Uri() {
            // Both buttons return Uri.EMPTY while no artist is loaded.
            return mArtist == null ?
                    Uri.EMPTY : ArtistsStore.Albums.getContentUri(mArtist.getId());
        }

        @Override
        public Uri getButton2Uri() {
            return mArtist == null ?
                    Uri.EMPTY : ArtistsStore.Media.getContentUri(mArtist.getId());
        }

        @Override
        public int getCountOfUncheckableItems() {
            // Counts one more uncheckable item than the parent, so if the parent reports 1, this
            // adapter reports 2.
            return super.getCountOfUncheckableItems() + 1;
        }

        @Override
        public Iterator<String> getLabelIterator() {
            return null;
        }
    } //END CLASS
}
