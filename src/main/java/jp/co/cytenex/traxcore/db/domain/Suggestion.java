/*
 * Holds one library search suggestion, either built from an id, title and Type or read back from a
 * suggestion cursor row. The id-based constructors convert the texts to full-width katakana and
 * derive two values from the Type: an icon resource id kept as a string, and an intent data URI
 * for the album's media, the artist's albums or a single item. The cursor constructor instead
 * reads those values from the SearchManager columns and recovers the Type by matching the intent
 * data URI. Icon choice goes by Type first, then by item type, with a null item type treated as
 * MUSIC and MDJ split on a video/ mime type.
 */
package jp.co.cytenex.traxcore.db.domain;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.db.store.ArtistsStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;

public class  Suggestion extends BaseObject {
    public enum Type {
        ALBUM, MEDIA, ARTIST, NO_MATCH
    }
    private Type type;
    private String alternativeIconPath;
    private String intentData;
    private String suggestIcon1;
    private String suggestText1;
    private String suggestText2;
    private MediaStore.ItemType itemType;
    private String mimeType;
    
    /**
     * Cytenex library suggest
     * @param id
     * @param title
     * @param type
     */
    public Suggestion(Long id, String title, Type type) {
        // mId and type are set before the two derived values because getSuggestIconByType reads
        // type and getIntentDataByType reads getId(). itemType and mimeType are still null at this
        // point, so for MEDIA and NO_MATCH the icon starts as the MUSIC track icon.
        mId = id;
        suggestText1 = MdjJapaneseUtils.toFullWidthKatakana(title);
        this.type = type;
        suggestIcon1 = getSuggestIconByType();
        // NO_MATCH yields null intent data.
        intentData = getIntentDataByType();
    }

    /**
     * Cytenex library suggest
     * @param id
     * @param title
     * @param type
     */
    public Suggestion(Long id, String title, MediaStore.ItemType itemType, Type type) {
        this(id, title, type);
        this.itemType = itemType;
    }

    /**
     * Cytenex library suggest
     * @param id
     * @param title
     * @param alternativeText
     * @param type
     */
    public Suggestion(Long id, String title, String alternativeText, Type type) {
        this(id, title, type);
        // Only the second text line is set here; the icon and intent data from the delegated
        // constructor stay as they were.
        suggestText2 = MdjJapaneseUtils.toFullWidthKatakana(alternativeText);
    }

    /**
     * Cytenex library suggest
     * @param id
     * @param title
     * @param alternativeText
     * @param type
     */
    public Suggestion(Long id, String title, String alternativeText, MediaStore.ItemType itemType, Type type) {
        this(id, title, alternativeText, type);
        this.itemType = itemType;
        // Recomputed because the delegated constructor chose the icon while itemType was still
        // null; for example, itemType VIDEO changes the icon from ic_lib_track_pressed to
        // ic_lib_movie_pressed.
        suggestIcon1 = getSuggestIconByType();
    }

    /**
     * Cytenex library suggest
     * @param id
     * @param title
     * @param alternativeText
     * @param type
     */
    public Suggestion(Long id, String title, String alternativeText, MediaStore.ItemType itemType,
            String mimeType, Type type) {
        this(id, title, alternativeText, type);
        this.itemType = itemType;
        this.mimeType = mimeType;
        // mimeType is assigned before this recompute so that an MDJ item whose mime type starts
        // with video/ gets the movie icon instead of the track icon.
        suggestIcon1 = getSuggestIconByType();
    }

    
    public Suggestion(Cursor cursor) {
        mId = getId(cursor);
        suggestText1 = getSuggestText1(cursor);
        suggestText2 = getSuggestText2(cursor);
        suggestIcon1 = getSuggestIcon1(cursor);
        alternativeIconPath = getAlternativeIconPath(cursor);
        intentData = getIntentData(cursor);
        // Depends on intentData having been read on the line above; the type is recovered from
        // that URI rather than from a column of its own.
        type = getTypeFromUri(intentData);
        itemType = getItemType(cursor);
        mimeType = getMimeType(cursor);
    }
    
    public String getSuggestText1(Cursor cursor) {
        return getString(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1);
    }

    public String getSuggestText2(Cursor cursor) {
        return getString(cursor, SearchManager.SUGGEST_COLUMN_TEXT_2);
    }

    private String getSuggestIcon1(Cursor cursor) {
        return getString(cursor, SearchManager.SUGGEST_COLUMN_ICON_1);
    }

    private String getAlternativeIconPath(Cursor cursor) {
        return getString(cursor, "alternative_icon_path");
    }

    private String getIntentData(Cursor cursor) {
        return getString(cursor, SearchManager.SUGGEST_COLUMN_INTENT_DATA);
    }

    private MediaStore.ItemType getItemType(Cursor cursor) {
        // Reads by fixed position 6 instead of by name, so the suggestion cursor's column order
        // must keep the item type at that position.
        return MediaStore.ItemType.getType(getInt(cursor, 6));
    }
    
    private String getMimeType(Cursor cursor) {
        return getString(cursor, "mime_type");
    }
    
    /**
     * Obtaine suggest type by suggest intent data uri.
     * 
     * @param stringUri - string uri.
     * @return <code>Type</code>
     * @see MediaUriMatcher
     * @see Type
     */
    private Type getTypeFromUri(final String stringUri) {
        // Only three matcher codes map to a Type, and every other code gives NO_MATCH. These three
        // parallel the three URI kinds built in getIntentDataByType.
        Uri uri = Uri.parse(stringUri);
        switch (MediaUriMatcher.getCode(uri)) {
            case AUDIO_ALBUMS_ID_MEDIA:
                return Type.ALBUM;
            case AUDIO_ARTISTS_ID_ALBUMS:
                return Type.ARTIST;
            case AUDIO_MEDIA_ID:
                return Type.MEDIA;
            default:
                return Type.NO_MATCH;
        }
    }

    /**
     * @return suggest icon path.
     */
    public String getAlternativeIconPath() {
        return alternativeIconPath;
    }

    /**
     * @return resource id.
     */
    public int getIcon1ResourceId() {
        // Returns the drawable as an int rather than the string kept in suggestIcon1. It picks by
        // the same Type and item type rules as getSuggestIconByType, mostly choosing the normal
        // variants.
        switch (type) {
            case ALBUM:
                return R.drawable.ic_lib_album_normal;
            case ARTIST:
                return R.drawable.ic_lib_artist_normal;
            default:
                // Item types with no case here, including MUSIC and the null default, leave the
                // switch and get the track icon below.
                switch (itemType == null ? MediaStore.ItemType.MUSIC : itemType) {
                    case MDJ:
                        if (mimeType != null && mimeType.startsWith("video/")) return R.drawable.ic_lib_movie_pressed;
                        return R.drawable.ic_lib_track_pressed;
                    case VIDEO:
                    case MUSIC_VIDEO:
                    case TV:
                        return R.drawable.ic_lib_movie_normal;
                    case AUDIOBOOK:
                        return R.drawable.ic_lib_dark_audiobook2_normal;
                    case PODCAST:
                        return R.drawable.ic_lib_dark_podcast_normal;
                }
                return R.drawable.ic_lib_track_normal;
        }
    }

    /**
     * @return intent data.
     */
    public String getIntentData() {
        return intentData;
    }

    /**
     * Formatting the intent data by item type.
     * 
     * @return intent data.
     */
    public String getIntentDataByType() {
        // Builds the content URI this suggestion opens from getId() and type. NO_MATCH returns
        // null before uri is dereferenced.
        Uri uri = null;
        switch (type) {
            case ALBUM:
                uri = AlbumsStore.Media.getContentUri(getId());
                break;
            case ARTIST:
                uri = ArtistsStore.Albums.getContentUri(getId());
                break;
            case MEDIA:
                uri = MediaStore.getItemContentUri(getId());
                break;
            default:
                return null;
        }
        return uri.toString();
    }

    /**
     * @return intent data
     */
    public Uri getIntentDataUri() {
        return Uri.parse(intentData);
    }

    /**
     * @return item type
     */
    public MediaStore.ItemType getItemType() {
        return itemType;
    }

    /**
     * @return mime type
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * @return suggest icon path
     */
    public String getSuggestIcon1() {
        return suggestIcon1;
    }

    private String getSuggestIconByType() {
        // Every branch of both switches assigns a resource id before the return, so the initial 0
        // is never returned.
        int result = 0;
        switch (type) {
            case ALBUM:
                result = R.drawable.ic_lib_album_pressed;
                break;
            case ARTIST:
                result = R.drawable.ic_lib_artist_pressed;
                break;
            default:
                MediaStore.ItemType it = itemType == null ? MediaStore.ItemType.MUSIC : itemType;
                switch (it) {
                    case MDJ:
                        if (mimeType != null && mimeType.startsWith("video/")) result = R.drawable.ic_lib_movie_pressed;
                        else result = R.drawable.ic_lib_track_pressed;
                        break;
                    case VIDEO:
                    case MUSIC_VIDEO:
                    case TV:
                        result = R.drawable.ic_lib_movie_pressed;
                        break;
                    case AUDIOBOOK:
                        result = R.drawable.ic_lib_dark_audiobook2_pressed;
                        break;
                    case PODCAST:
                        result = R.drawable.ic_lib_dark_podcast_pressed;
                        break;
                    default:
                        result = R.drawable.ic_lib_track_pressed;
                        break;
                }
                break;
        }
        // Returned as the decimal string of the resource id, the form kept in suggestIcon1.
        return String.valueOf(result);
    }
    
    /**
     * @return suggest text 1
     */
    public String getSuggestText1() {
        return suggestText1;
    }

    /**
     * @return suggest text 2
     */
    public String getSuggestText2() {
        return suggestText2;
    }

    /**
     * @return <code>Type</code>
     */
    public Type getType() {
        return type;
    }

    /**
     * @param alternativeIconPath - path to alternative icon
     */
    public void setAlternativeIconPath(String alternativeIconPath) {
        this.alternativeIconPath = alternativeIconPath;
    }

    /**
     * @param intentData - intentData
     */
    public void setIntentData(String intentData) {
        // type is left as it was, so call setType as well if the new URI points at a different
        // kind of item.
        this.intentData = intentData;
    }

    /**
     * @param suggestIcon1 - suggest icon path
     */
    public void setSuggestIcon1(String suggestIcon1) {
        this.suggestIcon1 = suggestIcon1;
    }

    /**
     * @param suggestText1 - suggest text 1
     */
    public void setSuggestText1(String suggestText1) {
        this.suggestText1 = suggestText1;
    }

    /**
     * @param suggestText2 - suggest text 2
     */
    public void setSuggestText2(String suggestText2) {
        this.suggestText2 = suggestText2;
    }

    /**
     * @param type - type
     */
    public void setType(Type type) {
        // Neither suggestIcon1 nor intentData is recomputed, though both were derived from the
        // type at construction.
        this.type = type;
    }
}
