/*
 * Handles taps in the search suggestion list. The adapter's cursor is moved to the tapped row and
 * read into a Suggestion; media suggestions start playback directly, and every other type opens
 * the library activity with the same search-result action SearchableActivity uses, plus a "type"
 * extra when the suggestion has an item type.
 */
package com.valrovex.musicplayer;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import androidx.loader.content.Loader;

import jp.co.cytenex.traxcore.db.domain.Suggestion;
import jp.co.cytenex.traxcore.library.BaseSearchableFragment;
import jp.co.cytenex.traxcore.player.PlaybackService;

public class SearchableFragment extends BaseSearchableFragment
{

	public SearchableFragment()
	{
		super();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

	    Cursor cursor = getCursorAdapter().getCursor();

	    // No cursor means no loaded results, so the tap is ignored.
	    if (cursor == null) {return;}

	    // Set the cursor to the current position
	    cursor.moveToPosition(position);

	    // Reads the row the cursor now points at, so the move above must come first.
	    Suggestion s = new Suggestion(cursor);

		switch (s.getType()) {
		case MEDIA:
		{
			PlaybackService.start(getActivity(), s.getIntentDataUri());
			break;
		}
		default:
		{
			final Intent newIntent = new Intent(getActivity(), TangoLibraryActivity.class);
			newIntent.setData(s.getIntentDataUri());
	        newIntent.setAction(SearchableActivity.ACTION_SEARCH_LOAD_RESULT);
	        if (s.getItemType() != null) {
	        	// Omitted when the suggestion has no item type, leaving the library activity to
	        	// use the URI alone.
	        	newIntent.putExtra("type", s.getItemType().get());
	        }
			startActivity(newIntent);
			break;
		}
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);
	}
}
