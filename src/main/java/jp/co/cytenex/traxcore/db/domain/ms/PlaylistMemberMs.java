/*
 * Reads playlist-member rows from a cursor by column position rather than by name.
 * PlaylistMemberMsIndexes is built from a cursor and its projection and records the position of
 * each column it recognises. The static getters on the outer class then pass those stored
 * positions to the inherited getString and getLong readers for the cursor's current row. Column
 * positions stay the same for every row of a cursor, so one indexes object can serve all rows.
 */
package jp.co.cytenex.traxcore.db.domain.ms;

import android.database.Cursor;

import jp.co.cytenex.traxcore.db.dao.ms.PlaylistMemberMsDao;

public class PlaylistMemberMs extends BaseObjectMs {
    /**
     * Reads the column stored under contentDirectory, which fillFromCursor and setContentDirectory
     * both take from the "members" column.
     */
    public static String getContentDirectory(Cursor cursor, PlaylistMemberMsIndexes indexes) {
        return getString(cursor, indexes.contentDirectory);
    }

    /**
     * Reads play_order again: when filled from the cursor, that column's position is stored as
     * both defaultSortOrder and playOrder.
     */
    public static String getDefaultSortOrder(Cursor cursor, PlaylistMemberMsIndexes indexes) {
        return getString(cursor, indexes.defaultSortOrder);
    }

    public static Long getAudioId(Cursor cursor, PlaylistMemberMsIndexes indexes) {
        return getLong(cursor, indexes.audioId);
    }

    public static Long getPlayOrder(Cursor cursor, PlaylistMemberMsIndexes indexes) {
        return getLong(cursor, indexes.playOrder);
    }

    public static Long getPlaylistId(Cursor cursor, PlaylistMemberMsIndexes indexes) {
        return getLong(cursor, indexes.playlistId);
    }

    public static class PlaylistMemberMsIndexes extends BaseMsIndexes {
        /**
         * Column positions in the cursor; reset sets each to -1, which is also what getColumnIndex
         * gives for a column the cursor lacks.
         */
        private int defaultSortOrder, audioId, contentDirectory, playOrder, playlistId;

        public PlaylistMemberMsIndexes(Cursor cursor, PlaylistMemberMsDao.PlaylistMemberMsProjection projection) {
            super(cursor, projection);
        }

        @Override
        protected boolean fillFromCursor(Cursor cursor, String columnName) {
            // Base columns are matched first, so a name the base class claims never reaches the
            // checks below.
            if (super.fillFromCursor(cursor, columnName))
                return true;

            // The first matching branch wins, and play_order fills defaultSortOrder and playOrder
            // in one assignment; true tells the caller the column was recognised, and any name not
            // listed falls through to false.
            if (columnName.equals("audio_id"))
                audioId = cursor.getColumnIndex(columnName);

            else if (columnName.equals("members"))
                contentDirectory = cursor.getColumnIndex(columnName);

            else if (columnName.equals("play_order"))
                defaultSortOrder = playOrder = cursor.getColumnIndex(columnName);

            else if (columnName.equals("playlist_id"))
                playlistId = cursor.getColumnIndex(columnName);

            else if (columnName.equals("play_order"))
                playOrder = cursor.getColumnIndex(columnName);

            else
                return false;

            return true;
        }

        @Override
        public void reset() {
            // Parent positions are cleared first, then this class's own, so every position reads
            // as not found until filled again.
            super.reset();

            audioId = -1;
            contentDirectory = -1;
            defaultSortOrder = -1;
            playlistId = -1;
            playOrder = -1;
        }

        /**
         * Each setter looks up one column directly on the given cursor, for callers that set
         * positions one at a time instead of through fillFromCursor; a missing column yields -1.
         */
        public void setAudioId(Cursor cursor) {
            audioId = cursor.getColumnIndex("audio_id");
        }

        public void setContentDirectory(Cursor cursor) {
            contentDirectory = cursor.getColumnIndex("members");
        }

        public void setDefaultSortOrder(Cursor cursor) {
            defaultSortOrder = cursor.getColumnIndex("play_order");
        }

        public void setPlayOrder(Cursor cursor) {
            playOrder = cursor.getColumnIndex("play_order");
        }

        public void setPlaylistID(Cursor cursor) {
            playlistId = cursor.getColumnIndex("playlist_id");
        }
    }
}
