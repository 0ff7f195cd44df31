/*
 * Builds comma-separated count phrases, such as album and track totals, from string resources,
 * choosing a singular or plural resource for each count and leaving out counts of zero or less.
 */
package jp.co.cytenex.traxcore.ui;

import android.content.Context;

import jp.co.cytenex.traxcore.R;

/**
 * Helper class for formatting strings for UI display.
 * 
 */
public class UiFormatter {

	public static class CountableContent {
		public int pluralString;
		public int singularString;
		public int count;

		public CountableContent(final int count, final int singularString, final int pluralString) {
			this.singularString = singularString;
			this.pluralString = pluralString;
			this.count = count;
		}

		public String format(final Context context) {
			// A count of 1 uses the singular string and 2 or more the plural; the count is passed
			// as the format argument, and 0 or less yields null.
			if (count > 0) {
				if (count > 1) {
					return context.getString(pluralString, count);
				} else {
					return context.getString(singularString, count);
				}
			}
			return null;
		}

	}

	public static String formatCountableContent(final Context context, final CountableContent... items) {
		final StringBuilder sb = new StringBuilder();
		for (final CountableContent content : items) {
			// Counts of zero or less are skipped before format is called, so null is never
			// appended; albums 0 and tracks 3 give just the tracks phrase with no leading comma.
			if (content.count > 0) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(content.format(context));
			}
		}
		// Falls back to the empty-string resource when no item had a positive count or none were
		// passed.
		return sb.length() == 0 ? context.getString(R.string.empty) : sb.toString();
	}

	public static String formatNumberOfAlbumsAndTracks(final Context context, final int albumCount, final int trackCount) {
		return formatCountableContent(context, new CountableContent(albumCount, R.string.number_album, R.string.number_albums), new CountableContent(trackCount,
				R.string.number_track, R.string.number_tracks));
	}

	public static String formatNumberOfPlaylistsAndTracks(final Context context, final int playlistCount, final int trackCount) {
		return formatCountableContent(context, new CountableContent(playlistCount, R.string.number_playlist, R.string.number_playlists), new CountableContent(
				trackCount, R.string.number_track, R.string.number_tracks));
	}

	public static String formatNumberOfTracks(final Context context, final int trackCount) {
		return formatCountableContent(context,new CountableContent(trackCount, R.string.total_number_track, R.string.total_number_tracks));
	}

}
