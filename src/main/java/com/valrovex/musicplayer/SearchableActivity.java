/*
 * Routes search results to playback or to the library screen. A view intent for a single audio
 * item starts playback straight away, and any other matched URI opens the library activity with a
 * custom action and the type derived from the URI, after which this activity finishes. Search
 * intents fall through to the base class, whose list pane is a SearchableFragment.
 */
package com.valrovex.musicplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import jp.co.cytenex.traxcore.BaseSearchableActivity;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.player.PlaybackService;

public class SearchableActivity extends BaseSearchableActivity
{
    /**
     * Custom action that tells the library activity the intent carries a search result to load.
     */
    public static final String ACTION_SEARCH_LOAD_RESULT = SearchableActivity.class.getSimpleName() + ".Action_Search_Load_Result";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		final Intent intent = getIntent();
		log.i( "Intent Data " + intent.getDataString() );
		// Handled before super.onCreate, and finish() is called, so a view intent only forwards
		// and this screen is not used for its UI.
		if ( Intent.ACTION_VIEW.equals( intent.getAction() ) )
		{
			final Uri uri = Uri.parse( intent.getDataString() );

			switch ( MediaUriMatcher.getCode( uri ) )
			{
				case AUDIO_MEDIA_ID:
				{
					PlaybackService.start( this, uri );
					break;
				}
				default:
				{
					final Intent newIntent = new Intent( getApplicationContext(),
							TangoLibraryActivity.class );
					newIntent.setData( uri );
					// Puts the item type for this URI on the intent, which the library activity
					// uses alongside the data URI.
					setTypeToIntent( this, newIntent, uri );
                    newIntent.setAction(ACTION_SEARCH_LOAD_RESULT);
					startActivity( newIntent );
					break;
				}
			}
			finish();
		}
		else if ( Intent.ACTION_SEARCH.equals( intent.getAction() ) )
		{
			// Nothing to do here for search intents
		}

		super.onCreate( savedInstanceState );
	}

	@Override
	protected Fragment onCreatePane()
	{
		log.i( "onCreatePane" );
    	return new SearchableFragment();
	}

}
