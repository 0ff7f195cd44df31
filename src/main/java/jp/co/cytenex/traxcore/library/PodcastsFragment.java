package jp.co.cytenex.traxcore.library;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.Loader;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.dao.PodcastDao;

/**
 * Album list limited to podcast albums; the item type from the arguments carries over to the album's
 * tracks, which LibraryActivity shows with PodcastMediaFragment.
 */
public class PodcastsFragment extends AlbumsFragment {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Uses the same projection AlbumsFragment binds rows with, so the album row layout still
        // fits.
        return PodcastDao.getCursorLoader(getActivity(), getProjection());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, after the parent's onStart, so this title replaces any title set
        // there.
        getActivity().setTitle(R.string.podcast);
    }
}
