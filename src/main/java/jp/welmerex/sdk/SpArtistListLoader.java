/*
 * Runs a REST request for an artist list and turns the parsed response into an SpArtistList for
 * the caller's listener. execute wraps the caller's listener so a null result arrives as an EMPTY
 * data error instead of a completion. The Parser gets tag callbacks: a "response" start tag
 * creates the list, and each "artist" start tag creates an SpArtist and adds it to that list. Text
 * callbacks fill either list-level fields or the current artist, and each artist end tag clears
 * the current artist. reset clears this state so the parser can be reused.
 */
package jp.welmerex.sdk;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * アーティストリストAPIクライアントの抽象クラス。
 */
abstract class SpArtistListLoader extends SpRestAbstractClient
{
	@Override
	public void execute(Bundle params, final SpRestListener listener)
	{
		// The wrapper forwards each callback only when the caller's listener is non-null, so a
		// null listener still runs the request but discards every outcome.
		super.execute(params, new SpRestListener() {

			@Override
			public void onCancelled()
			{
				if (listener != null)
					listener.onCancelled();
			}

			@Override
			public void onCompleted(Object result)
			{
				if (listener == null)
					return;

				// A null result becomes an SpDataError with code EMPTY, so onCompleted here only
				// ever passes a non-null result on.
				if (result == null)
				{
					SpDataError error = new SpDataError("WelmeRex server returned empty data.", SpDataError.EMPTY);
					listener.onDataError(error);
				}
				else {
					listener.onCompleted(result);
				}
			}

			@Override
			public void onDataError(SpDataError error)
			{
				if (listener != null)
					listener.onDataError(error);
			}

			@Override
			public void onNetworkError(SpNetworkError error)
			{
				if (listener != null)
					listener.onNetworkError(error);
			}

			@Override
			public void onServerError(SpServerError error)
			{
				if (listener != null)
					listener.onServerError(error);
			}
		});
	}

	@Override
	protected SpRestParser newParser()
	{
		return new Parser();
	}

	private static class Parser extends SpRestParser
	{
		private static final String ARTIST = "artist";
		private static final String ARTIST_ID = "artistId";
		private static final String ARTIST_NAME = "artistName";
		private static final String DATE = "date";
		private static final String END_PERIOD = "endDate";
		private static final String MATCHED_COUNT = "matchedCount";
		private static final String NAME = "name";
		private static final String ORDER = "order";
		private static final String RETURNED_COUNT = "returnedCount";
		private static final String START_PERIOD = "startDate";

		/**
		 * Created only by a "response" start tag; until then every list-level text is dropped and
		 * getResult returns null.
		 */
		private SpArtistList list;
		/**
		 * The artist being filled; it is null outside an artist element, so order, artistId and
		 * artistName text found there is ignored.
		 */
		private SpArtist item;

		@Override
		public Object getResult()
		{
			return list;
		}

		@Override
		protected boolean onEndTag(String name) throws SpDataError
		{
			// The base parser sees every tag first; only tags it does not claim reach the checks
			// below.
			if (super.onEndTag(name)) return true;

			if (ARTIST.equals(name))
			{
				// Only the reference is cleared; the SpArtist stays in the list because it was
				// added at its start tag.
				item = null;
				return true;
			}

			return false;
		}

		@Override
		public boolean onStartTag(String name)
		{
			if (super.onStartTag(name)) return true;

			if ("response".equals(name))
			{
				list = new SpArtistList();
				return true;
			}
			else if (ARTIST.equals(name))
			{
				item = new SpArtist();
				// Artists are added when their start tag arrives, so they keep document order; an
				// artist seen before any "response" tag is built but never kept.
				if (list != null) list.add(item);
				return true;
			}

			return false;
		}

		@Override
		public boolean onText(String name, String text)
		{
			if (super.onText(name, text)) return true;

			if (NAME.equals(name))
			{
				if (list != null) list.setName(text);
				return true;
			}
			else if (DATE.equals(name))
			{
				if (list != null) list.setTimeStamp(SpUtils.parseServerTime(text));
				return true;
			}
			else if (MATCHED_COUNT.equals(name))
			{
				if (list != null)
				{
					int matchedCount = SpUtils.intValue(text, 0);
					list.setMatchedCount(matchedCount);
				}
				return true;
			}
			else if (RETURNED_COUNT.equals(name))
			{
				if (list != null)
				{
					int returnedCount = SpUtils.intValue(text, 0);
					// If returnedCount is 50 and 3 artists are already parsed, the backing list
					// grows once to hold 50, so later adds need no repeated resizing; this cast
					// requires getArtistList to return an ArrayList.
					list.setReturnedCount(returnedCount);

					// アーティストリストのサイズを予め大きくしておく
					if (returnedCount > list.size())
					{
						((ArrayList<SpArtist>) list.getArtistList()).ensureCapacity(returnedCount);
					}
				}
				return true;
			}
			else if (START_PERIOD.equals(name))
			{
				if (list != null) list.setStartPeriod(SpUtils.parseServerTime(text));
				return true;
			}
			else if (END_PERIOD.equals(name))
			{
				if (list != null) list.setEndPeriod(SpUtils.parseServerTime(text));
				return true;
			}
			else if (ORDER.equals(name))
			{
				// These tags still return true when item is null, so they count as handled even
				// though nothing is stored.
				if (item != null) item.setOrder(SpUtils.intValue(text, 0));
				return true;
			}
			else if (ARTIST_ID.equals(name))
			{
				if (item != null) item.setId(text);
				return true;
			}
			else if (ARTIST_NAME.equals(name))
			{
				if (item != null) item.setName(text);
				return true;
			}

			return false;
		}

		@Override
		public SpRestParser reset()
		{
			// Both fields are cleared before the base reset so a reused parser never carries the
			// previous response's list or artist.
			list = null;
			item = null;
			return super.reset();
		}
	}
}
