package jp.co.cytenex.traxcore.library;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.Loader;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.dao.AudiobookDao;

/**
 * Album list limited to audiobook albums; the item type from the arguments carries over to the album's
 * tracks, which LibraryActivity shows with AudiobookMediaFragment.
 */
public class AudiobooksFragment extends AlbumsFragment {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Uses the same projection AlbumsFragment binds rows with, so the album row layout still
        // fits.
        return AudiobookDao.getCursorLoader(getActivity(), getProjection());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, after the parent's onStart, so this title replaces any title set
        // there.
        getActivity().setTitle(R.string.audiobook);
    }
}
