/*
 * Lists the tracks of a single artist, chosen by the fragment's uri. processUri reads the artist
 * id from the uri, loads the Artist and stores it in mArtist. The loader, the adapter's button
 * uris, the item-click uri and the title all read mArtist. When the "_no_albums" argument is true,
 * the plain filtered adapter is used. Otherwise the inner adapter adds a shuffle-all row, two
 * artist-specific button uris and reading-based labels.
 */
package jp.co.cytenex.traxcore.library;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import java.util.Iterator;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.ArtistDao;
import jp.co.cytenex.traxcore.db.dao.ArtistMediaDao;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.ArtistsStore;
import jp.co.cytenex.traxcore.mdj.LabelListAdapter;

public class ArtistMediaFragment extends FilteredMediaFragment
{

    private final Logger log = new Logger(ArtistMediaFragment.class.getSimpleName(), true);


    /**
     * Set only by processUri and stays null until a matching uri loads an artist;
     * getFilteredAlbumsView and getOnListItemClickUri read it without a null check, so they depend
     * on processUri having returned true.
     */
    protected Artist mArtist;

    /**
     * Used unless the "_no_albums" argument is true; it always shows the shuffle-all row and
     * supplies labels for LabelListAdapter from each track's reading.
     */
    public class ArtistMediaCursorAdapter extends FilteredMediaButtonCursorAdapter implements LabelListAdapter.LabelProvider
    {
        public ArtistMediaCursorAdapter(Context context, Cursor cursor, int flags)
        {
            super(context, cursor, flags);
        }

        @Override
        protected Uri getButton1Uri()
        {
            // Before an artist is loaded the button gets Uri.EMPTY instead of an artist-scoped
            // uri.
            if (mArtist == null)
                return Uri.EMPTY;

            return ArtistsStore.Albums.getContentUri(mArtist.getId());
        }

        @Override
        protected boolean isEnableShuffleAllRow()
        {
            // The shuffle-all row is enabled only for a loaded artist with at least one track,
            // e.g. an artist with 0 tracks shows the row disabled.
            return (mArtist != null && mArtist.getNumberOfTracks() != 0);
        }

        @Override
        protected boolean isShowShuffleAllRow()
        {
            return true;
        }

        @Override
        protected Uri getButton2Uri()
        {
            if (mArtist == null)
                return Uri.EMPTY;

            return ArtistsStore.Media.getContentUri(mArtist.getId());
        }

        @Override
        public int getCountOfUncheckableItems()
        {
            // Adds one uncheckable item on top of the superclass count, alongside the shuffle-all
            // row this adapter always shows.
            return super.getCountOfUncheckableItems() + 1;
        }

        @Override
        public Iterator<String> getLabelIterator()
        {
            return new LabelListAdapter.LabelCursorIterator(getCursor())
            {
                // Column indexes are resolved once on the first label and reused for every later
                // row, so all rows must share the fragment's projection.
                private Media.MediaIndexes indexes = null;

                @Override
                public String getLabel(Cursor c)
                {
                    if (indexes == null)
                    {
                        indexes = new Media.MediaIndexes(c, ArtistMediaFragment.this.getProjection());
                    }
                    Media m = new Media(c, indexes);
                    return m.getReading();
                }
            };
        }
    }

    public ArtistMediaFragment()
    {
        super();
    }

    @Override
    protected CursorAdapter getCursorAdapterInstance()
    {
        // A missing "_no_albums" key counts as false, so the artist adapter with buttons is the
        // default; getArguments() must be non-null here.
        if(!getArguments().getBoolean("_no_albums", false)){
            return new ArtistMediaCursorAdapter(getActivity(), null, 0);
        }

        return new FilteredMediaFragment.FilteredMediaCursorAdapter(getActivity(), null, 0);
    }

    public Uri getFilteredAlbumsView()
    {
        return  ArtistsStore.Albums.getContentUri(mArtist.getId());
    }

    protected Uri getOnListItemClickUri(long mediaId)
    {
        return ArtistsStore.Media.getItemContentUri(mArtist.getId(), mediaId);
    }

    @Override
    protected boolean processUri()
    {
        switch (MediaUriMatcher.getCode(getUri()))
        {
            case AUDIO_ARTISTS_ID_MEDIA:
            {
                try
                {
                    // The id is the third path segment (index 2), e.g. segments x/y/42/... give
                    // artist id 42; a non-numeric segment throws NumberFormatException, which is
                    // logged below and ends in false.
                    mArtist = ArtistDao.load(getActivity(), Long.parseLong(getUri()
                            .getPathSegments().get(2)));

                    // True only if the DAO found an artist for that id.
                    return mArtist != null;
                }
                catch (NumberFormatException e)
                {
                    log.e(Log.getStackTraceString(e));
                }
            }
            // Reached after a parse failure, falling through to the final false.
            break;

            default:
            {
                // Any uri code other than AUDIO_ARTISTS_ID_MEDIA is logged and rejected.
                log.e("Unknown uri " + getUri());
            }
            break;
        }

        return false;
    }

    /**
     * Info item clicks do nothing in this view.
     */
    @Override
    public void onInfoItemClick(ListView l, View v, int position, long id)
    {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The loader is built from mArtist at creation time, so the artist has to be set by
        // processUri before the loader is created.
        return ArtistMediaDao.getCursorLoader(getActivity(), mArtist, getProjection());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        super.onLoadFinished(loader,data);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // if it is not properly init skip ui...
        if (!isValid())
            return;

        // Runs only after isValid passes, so mArtist is expected to be set; the activity title
        // becomes the artist's name.
        getActivity().setTitle(mArtist.getArtist());
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the artist-media menu after the superclass items, inflating through the activity's
        // inflater rather than the one passed in.
        getActivity().getMenuInflater().inflate(R.menu.fragment_artistmedia_menu, menu);
    }
}
