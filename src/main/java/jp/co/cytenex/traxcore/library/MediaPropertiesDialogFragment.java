/*
 * Shows and edits tag properties (type, title, artists, album, album artists, genres, composers,
 * release date) for one or more media items. The items are loaded directly by media ids, or
 * gathered from the albums, artists, composers or genres whose ids were passed in. onCreateDialog
 * builds the item list from whichever id key the arguments hold and lets the base class create the
 * dialog. It then binds and hides views in init(View), takes a snapshot of the shared values with
 * getMediaForm and shows it with fillMediaForm. When execute runs, it collects the field texts
 * into a fresh form and picks the fields to apply: by comparison with the snapshot for a single
 * item, or by per-field checkboxes otherwise. It writes those fields to every item in one database
 * transaction, then sends one change notification.
 */
package jp.co.cytenex.traxcore.library;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.cytenex.traxcore.DateUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.app.dialog.TypeSpinnerHelper;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.dao.AlbumArtistDao;
import jp.co.cytenex.traxcore.db.dao.AlbumDao;
import jp.co.cytenex.traxcore.db.dao.AlbumMediaDao;
import jp.co.cytenex.traxcore.db.dao.ArtistDao;
import jp.co.cytenex.traxcore.db.dao.ArtistMediaDao;
import jp.co.cytenex.traxcore.db.dao.ComposerDao;
import jp.co.cytenex.traxcore.db.dao.ComposerMediaDao;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.GenreDao;
import jp.co.cytenex.traxcore.db.dao.GenreMediaDao;
import jp.co.cytenex.traxcore.db.dao.MediaArtistsDao;
import jp.co.cytenex.traxcore.db.dao.MediaComposersDao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.MediaGenresDao;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.Composer;
import jp.co.cytenex.traxcore.db.domain.Genre;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.sync.SyncMediaHelper;
import jp.co.cytenex.traxcore.widget.MultiImageView;

public class MediaPropertiesDialogFragment extends BasePropertiesDialogFragment {
    private static final boolean mLogChanges = true;
    /**
     * Argument keys. Each init variant stores ids under exactly one of them, and onCreateDialog
     * copies the key it finds into mDialogType, which decides which field groups init(View) hides.
     */
    private static final String ARG_MEDIA_IDS = "media_ids";
    private static final String ARG_ALBUM_IDS = "album_ids";
    private static final String ARG_ARTIST_IDS = "artist_ids";
    private static final String ARG_COMPOSER_IDS = "composer_ids";
    private static final String ARG_GENRE_IDS = "genre_ids";
    private EditText mTitleEditText;
    private EditText mArtistsEditText;
    private EditText mAlbumEditText;
    private EditText mGenresEditText;
    private EditText mComposersEditText;
    private EditText mReleaseDataEditText;
    private EditText mAlbumArtistsEditText;
    private MultiImageView mAlbumArt;
    /**
     * Items being edited. setMediaList sets it from onCreateDialog before init(View),
     * getMediaForm, fillMediaForm, LoadImages and execute read it, so that order must hold.
     */
    private List<Media> mMediaList;
    private TypeSpinnerHelper mTypeSpinnerHelper;
    private TextView mPathTextView;
    private TextView mLengthTextView;
    private final Logger log = new Logger(MediaPropertiesDialogFragment.class.getSimpleName(), true);
    /**
     * Holds the ARG_ key found by onCreateDialog. While it stays empty, none of the hiding
     * branches in init(View) match, so every field group stays visible.
     */
    private String mDialogType = "";
    /**
     * Values shown when the dialog opened. execute compares against it only when exactly one item
     * is being edited.
     */
    private MediaForm mFilledMediaForm;
    /**
     * Rebuilt from the view texts on each execute, so its change flags never carry over from an
     * earlier run.
     */
    private MediaForm mEditedMediaForm;
    /**
     * Per-field apply flags, shown only when more than one item is edited. In that mode their
     * checked state alone decides which fields execute writes.
     */
    private CheckBox mTypeCheckBox;
    private CheckBox mTitleCheckBox;
    private CheckBox mArtistsCheckBox;
    private CheckBox mAlbumCheckBox;
    private CheckBox mGenresCheckBox;
    private CheckBox mReleaseDateCheckBox;
    private CheckBox mAlbumArtistsCheckBox;
    private CheckBox mComposersCheckBox;
    private MediaArtistsDao mMediaArtistsDao;
    /**
     * Created in onCreateDialog. processGenres and processComposers call these instances to
     * replace each item's genre and composer links.
     */
    private MediaGenresDao mMediaGenresDao;
    private MediaComposersDao mMediaComposersDao;

    /**
     * Ticks its checkbox while the field's text differs from the value the field was filled with,
     * and unticks it when that text is restored. For example, original "Rock" typed as "Rock2"
     * ticks, and going back to "Rock" unticks. When the original is null (items had different
     * values), no text equals it, so any edit ticks the box, even one that leaves the field empty.
     */
    private static class TextChangeListener implements TextWatcher {
        private final CheckBox mCheckBox;
        private final String mOriginalText;

        public TextChangeListener(String originalText, CheckBox checkBox) {
            mCheckBox = checkBox;
            mOriginalText = originalText;
        }

        @Override
        public void afterTextChanged(Editable s) {
            mCheckBox.setChecked(!s.toString().equals(mOriginalText));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Value holder for one snapshot of the form. A null text means the items share no common value
     * or the value is unset. The changed flags are set either by hasChanges or directly by execute
     * from the checkboxes.
     */
    public static class MediaForm {
        public MediaStore.ItemType mType;
        public String mTitle;
        public String mReleaseDate;
        public String mArtists;
        public String mAlbum;
        public String mGenres;
        public String mComposers;
        /**
         * Album art, length and path are shown for display only; hasChanges does not compare them.
         */
        public String mAlbumArt;
        public String mLength;

        public String mAlbumArtists;
        public String mPath;

        public boolean changedType;
        public boolean changedTitle;
        public boolean changedReleaseDate;
        public boolean changedArtists;
        public boolean changedGenres;
        public boolean changedComposers;
        public boolean changedAlbum;
        public boolean changedAlbumArtists;

        public MediaForm() {

        }

        public boolean isChangedType() {
            return changedType;
        }

        public boolean isChangedTitle() {
            return changedTitle;
        }

        public boolean isChangedReleaseDate() {
            return changedReleaseDate;
        }

        public boolean isChangedArtists() {
            return changedArtists;
        }

        public boolean isChangedAlbum() {
            return changedAlbum;
        }

        public boolean isChangedAlbumArtists() {
            return changedAlbumArtists;
        }

        public boolean isChangedGenres() {
            return changedGenres;
        }

        public boolean isChangedComposers() {
            return changedComposers;
        }

        /**
         * Treats null and empty as the same "no value", and otherwise compares with equals. The
         * first argument comes from this form and the second from the form passed to hasChanges.
         * Examples: ("", null) gives false, ("", "a") gives true, ("a", null) gives true, ("a",
         * "a") gives false.
         */
        private boolean isChanged(String originalText, String filledText) {
            if (originalText != null && TextUtils.isEmpty(originalText)) {
                originalText = null;
            }
            if (originalText == null) {
                if (filledText != null) {
                    return !TextUtils.isEmpty(filledText);
                } else {
                    return false;
                }
            } else {
                return !originalText.equals(filledText);
            }
        }

        /**
         * Null matches only null; otherwise equals decides. Examples: (null, null) gives false,
         * (null, X) gives true, (X, null) gives true.
         */
        private boolean isChanged(MediaStore.ItemType originalType, MediaStore.ItemType filledType) {
            if (originalType == null) {
                return filledType != null;
            } else {
                return !originalType.equals(filledType);
            }
        }

        //! compare to filled media form
        public boolean hasChanges(MediaForm filledMediaForm) {
            // Each flag is only ever set to true here, never cleared, so flags already true on
            // this form stay true. execute calls this on a fresh form, so there the flags reflect
            // just this comparison. The result is true when any of the eight compared fields
            // differs.
            if (isChanged(mType, filledMediaForm.mType)) {
                changedType = true;
            }
            if (isChanged(mTitle, filledMediaForm.mTitle)) {
                changedTitle = true;
            }
            if (isChanged(mArtists, filledMediaForm.mArtists)) {
                changedArtists = true;
            }
            if (isChanged(mComposers, filledMediaForm.mComposers)) {
                changedComposers = true;
            }
            if (isChanged(mGenres, filledMediaForm.mGenres)) {
                changedGenres = true;
            }
            if (isChanged(mReleaseDate, filledMediaForm.mReleaseDate)) {
                changedReleaseDate = true;
            }
            if (isChanged(mAlbum, filledMediaForm.mAlbum)) {
                changedAlbum = true;
            }
            if (isChanged(mAlbumArtists, filledMediaForm.mAlbumArtists)) {
                changedAlbumArtists = true;
            }
            return changedType || changedTitle || changedArtists ||
                    changedComposers || changedGenres || changedReleaseDate ||
                    changedAlbum || changedAlbumArtists;
        }
    }

    /**
     * Keeps the first item for each distinct non-empty album art path, in list order, and stops at
     * three. The paths are then passed to the multi-image view with a file scheme prefix. For
     * example, arts a, a, b, null, c, d yield a, b, c, and d is never reached. An empty item list
     * passes an empty array.
     */
    private void LoadImages() {
        //! load only 3 images
        List<Media> uniqueAlbumArtMedias = new ArrayList<Media>();
        for (Media media : mMediaList) {
            final String albumArt = media.getAlbumArt();
            if (albumArt != null && !TextUtils.isEmpty(albumArt)) {
                boolean isUnique = true;
                for (Media uniqueMedia :  uniqueAlbumArtMedias) {
                    if (albumArt.equals(uniqueMedia.getAlbumArt())) {
                        isUnique = false;
                        break;
                    }
                }
                if (isUnique) {
                    uniqueAlbumArtMedias.add(media);
                    if (uniqueAlbumArtMedias.size() >= 3) {
                        break;
                    }
                }
            }
        }
        String[] artUris = new String[uniqueAlbumArtMedias.size()];
        for (int i = 0; i < uniqueAlbumArtMedias.size(); i++) {
            artUris[i] = "file:///" + uniqueAlbumArtMedias.get(i).getAlbumArt();
        }
        mAlbumArt.setImageDrawables(artUris);
    }

    /**
     * Applies one visibility to all eight per-field checkboxes. init(View) shows them only when
     * more than one item is edited.
     */
    private void checkboxsVisibility(final int visibility) {
        mTypeCheckBox.setVisibility(visibility);
        mTitleCheckBox.setVisibility(visibility);
        mArtistsCheckBox.setVisibility(visibility);
        mGenresCheckBox.setVisibility(visibility);
        mComposersCheckBox.setVisibility(visibility);
        mReleaseDateCheckBox.setVisibility(visibility);
        mAlbumCheckBox.setVisibility(visibility);
        mAlbumArtistsCheckBox.setVisibility(visibility);
    }

    /**
     * Writes a form's values into the views. In multi-item mode it then attaches one
     * TextChangeListener per text field, each remembering the filled value. The watchers are added
     * after setText, so filling the fields does not tick any checkbox. The type spinner gets no
     * watcher here.
     */
    private void fillMediaForm(MediaForm mediaForm) {
        //! fill
        mPathTextView.setText(mediaForm.mPath);
        mLengthTextView.setText(mediaForm.mLength);
        mTypeSpinnerHelper.setSelection(mediaForm.mType);
        mTitleEditText.setText(mediaForm.mTitle);
        mArtistsEditText.setText(mediaForm.mArtists);
        mAlbumEditText.setText(mediaForm.mAlbum);
        mAlbumArtistsEditText.setText(mediaForm.mAlbumArtists);
        mGenresEditText.setText(mediaForm.mGenres);
        mComposersEditText.setText(mediaForm.mComposers);
        mReleaseDataEditText.setText(mediaForm.mReleaseDate);

        if (mMediaList.size() > 1) {
            //! add watchers
            mTitleEditText.addTextChangedListener(new TextChangeListener(mediaForm.mTitle, mTitleCheckBox));
            mArtistsEditText.addTextChangedListener(new TextChangeListener(mediaForm.mArtists, mArtistsCheckBox));
            mAlbumEditText.addTextChangedListener(new TextChangeListener(mediaForm.mAlbum, mAlbumCheckBox));
            mAlbumArtistsEditText.addTextChangedListener(new TextChangeListener(mediaForm.mAlbumArtists, mAlbumArtistsCheckBox));
            mGenresEditText.addTextChangedListener(new TextChangeListener(mediaForm.mGenres, mGenresCheckBox));
            mComposersEditText.addTextChangedListener(new TextChangeListener(mediaForm.mComposers, mComposersCheckBox));
            mReleaseDataEditText.addTextChangedListener(new TextChangeListener(mediaForm.mReleaseDate, mReleaseDateCheckBox));
        }

        LoadImages();
    }

    /**
     * Builds the form from the first item. When there are more items, it nulls the type or any
     * text field on which a later item differs, so only values shared by all items are shown;
     * durations are summed for the length. For example, titles "A", "A", "B" make the title null
     * (shown empty), and durations 1000, null, 2500 ms give a length formatted from 3500.
     */
    private MediaForm getMediaForm() {
        final String TAG = "fillMediaForm";
        log.i(TAG);
        MediaForm mediaForm = new MediaForm();
        // With no items there is nothing to show. A Runnable posted 50 ms later dismisses the
        // dialog, because onCreateDialog has not yet returned it at this point. The null check
        // covers the case where no dialog exists when the Runnable runs. The empty form returned
        // here is still passed to fillMediaForm.
        if (mMediaList.size() == 0) {
            //! close this dialog
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = getDialog();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }, 50);
            return mediaForm;
        }
        Media media = mMediaList.get(0);
        mediaForm.mType = media.getType();
        mediaForm.mTitle = media.getTitle();
        mediaForm.mArtists = parseArtistsToFormField(media);
        mediaForm.mGenres = parseGenresToFormField(media);
        mediaForm.mComposers = parseComposersToFormField(media);
        mediaForm.mReleaseDate = parseReleaseDateToString(media);
        mediaForm.mAlbum = media.getAlbum();
        mediaForm.mAlbumArt = media.getAlbumArt();
        // Album artists come only from the first item's album and are not compared across items
        // below. With several items, they show the first item's values even if the others differ.
        Album album = null;
        if (media.getAlbumId() != null) {
            album = AlbumDao.load(getActivity(), media.getAlbumId());
        }
        if (album != null) {
            mediaForm.mAlbumArtists = parseAlbumArtistsToFormField(album);
        }
        int length = 0;
        // Single item: the path is filled only in this mode, and the length is the item's own
        // duration. The comparison loop is skipped.
        if (mMediaList.size() == 1) {
            //! set default properties
            mediaForm.mPath = media.getData();
            mediaForm.mLength = DateUtils.durationMsToDisplayableString(media.getDuration());
            mediaForm.mAlbumArt = media.getAlbumArt();
            return mediaForm;
        }
        // Multi-item mode: the first item's duration starts the sum, and a null duration adds
        // nothing.
        if (media.getDuration() != null) {
            length += media.getDuration();
        }
        for (int i = 1; i < mMediaList.size(); i++) {
            media = mMediaList.get(i);
            if (media.getDuration() != null) {
                length += media.getDuration();
            }
            // Once a field is null it stays null, so later items are not compared for it. For
            // artists, genres and composers, this also skips reloading links that are already
            // known to differ.
            if (mediaForm.mType != null && !mediaForm.mType.equals(media.getType())) {
                mediaForm.mType = null;
            }
            if (mediaForm.mTitle != null && !mediaForm.mTitle.equals(media.getTitle())) {
                mediaForm.mTitle = null;
            }
            if (mediaForm.mAlbum != null && !mediaForm.mAlbum.equals(media.getAlbum())) {
                mediaForm.mAlbum = null;
            }
            // Album art takes the first non-null value across items. Unlike the text fields, it is
            // never cleared on a mismatch.
            if (mediaForm.mAlbumArt == null && media.getAlbumArt() != null) {
                mediaForm.mAlbumArt = media.getAlbumArt();
            }
            if (mediaForm.mArtists != null) {
                String artists = parseArtistsToFormField(media);
                if (!mediaForm.mArtists.equals(artists)) {
                    mediaForm.mArtists = null;
                }
            }
            if (mediaForm.mGenres != null) {
                String genres = parseGenresToFormField(media);
                if (!mediaForm.mGenres.equals(genres)) {
                    mediaForm.mGenres = null;
                }
            }
            if (mediaForm.mComposers != null) {
                String composers = parseComposersToFormField(media);
                if (!mediaForm.mComposers.equals(composers)) {
                    mediaForm.mComposers = null;
                }
            }
            if (mediaForm.mReleaseDate != null) {
                String year = parseReleaseDateToString(media);
                if (!mediaForm.mReleaseDate.equals(year)) {
                    mediaForm.mReleaseDate = null;
                }
            }
        }
        mediaForm.mLength = DateUtils.durationMsToDisplayableString(length);
        return mediaForm;
    }

    /**
     * Each factory stores its ids under a different argument key. onCreateDialog expands album,
     * artist, composer and genre ids into their media items, and uses media ids as they are.
     */
    public static MediaPropertiesDialogFragment newInstance(String title, final long[] selectedMediaIds) {
        MediaPropertiesDialogFragment dialogFragment = new MediaPropertiesDialogFragment();
        dialogFragment.init(title, selectedMediaIds);
        return dialogFragment;
    }

    public static MediaPropertiesDialogFragment newInstanceForAlbums(String title, final long[] selectedMediaIds) {
        MediaPropertiesDialogFragment dialogFragment = new MediaPropertiesDialogFragment();
        dialogFragment.initForAlbums(title, selectedMediaIds);
        return dialogFragment;
    }

    public static MediaPropertiesDialogFragment newInstanceForArtists(String title, final long[] selectedMediaIds) {
        MediaPropertiesDialogFragment dialogFragment = new MediaPropertiesDialogFragment();
        dialogFragment.initForArtists(title, selectedMediaIds);
        return dialogFragment;
    }

    public static MediaPropertiesDialogFragment newInstanceForComposers(String title, final long[] selectedMediaIds) {
        MediaPropertiesDialogFragment dialogFragment = new MediaPropertiesDialogFragment();
        dialogFragment.initForComposers(title, selectedMediaIds);
        return dialogFragment;
    }

    public static MediaPropertiesDialogFragment newInstanceForGenres(String title, final long[] selectedMediaIds) {
        MediaPropertiesDialogFragment dialogFragment = new MediaPropertiesDialogFragment();
        dialogFragment.initForGenres(title, selectedMediaIds);
        return dialogFragment;
    }

    /**
     * Each parse helper loads the linked entities ordered by _id and joins them into one field
     * string with DbUtils.domainListToStringValue. The same set of links therefore yields the same
     * text, which getMediaForm relies on when it compares items with equals.
     */
    private String parseAlbumArtistsToFormField(Album album) {
        List<Artist> artists = AlbumArtistDao.load(getActivity(), album, "_id");
        return DbUtils.domainListToStringValue(artists);
    }

    private String parseArtistsToFormField(Media media) {
        List<Artist> artists = MediaArtistsDao.load(getActivity(), media, "_id");
        return DbUtils.domainListToStringValue(artists);
    }

    private String parseComposersToFormField(Media media) {
        List<Composer> composers = MediaComposersDao.load(getActivity(), media, "_id");
        return DbUtils.domainListToStringValue(composers);
    }

    private String parseGenresToFormField(Media media) {
        List<Genre> genres = MediaGenresDao.load(getActivity(), media, "_id");
        return DbUtils.domainListToStringValue(genres);
    }

    /**
     * Picks the display text by the precision of the stored year value. An invalid value gives
     * null (an empty field), a year-only value gives the year, and a year and month give a
     * localized year-month. Anything else becomes a full date in the device's date format. A full
     * value that yearToDate cannot convert also gives null.
     */
    private String parseReleaseDateToString(Media media) {
        if (!DateUtils.isYearCorrect(media.getYear())) {
            return null;
        } else if (DateUtils.isYearOnly(media.getYear())) {
            return DateUtils.getYearOnly(media.getYear());
        } else if (DateUtils.isYearAndMonth(media.getYear())) {
            return DateUtils.getYearAndMonthOnly(getActivity(), media.getYear());
        } else {
            Date date = DateUtils.yearToDate(media.getYear());
            if (date != null) {
                java.text.DateFormat dateFormat = DateFormat.getDateFormat(getActivity().getApplicationContext());
                return dateFormat.format(date);
            } else {
                return null;
            }

        }
    }

    /**
     * Moves the item to the album named by the text while keeping its current album's artists. An
     * existing album with that name, type and artist set is reused; otherwise one is created with
     * the item's art and the artist list returned by checkOrAddUnknownArtist. Null or empty text
     * gives the item a default Album. Returns false only when the item already belongs to the
     * matched album, so execute can skip a save.
     */
    private boolean processAlbum(Media media, String album, MediaStore.ItemType mediaType) {
        // The condition holds exactly when the text is non-null and non-empty.
        if (album != null && (album == null || album.length() != 0)) {
            List<Artist> artistList = null;
            // An item with no album yet leaves artistList null, and that null goes to both the
            // album lookup and checkOrAddUnknownArtist.
            if (media.getAlbumId() != null) {
                //! load specific artists
                artistList = AlbumArtistDao.load(getActivity(), media.getAlbumId(),
                        ArtistDao.ArtistProjection.ARTIST_UNIQUE_PROJECTION);
            }
            //! check if this combination of album + artists exists
            Album newAlbum = new Album(album, mediaType);
            Album existAlbum = AlbumDao.load(getActivity(), newAlbum, artistList);
            if (existAlbum != null) {
                //! nothing to do with this record
                if (media.getAlbumId() != null && media.getAlbumId().equals(existAlbum.getId())) {
                    return false;
                } else {
                    media.fillAlbumFieldsWithoutAlbumArt(existAlbum);
                    return true;
                }
            } else {
                //! create new album
                List<Artist> fixedArtists = SyncMediaHelper.checkOrAddUnknownArtist(getActivity(), artistList, mediaType);
                newAlbum = new Album(album, media.getAlbumArt(), mediaType);
                // The album returned by insert is the one linked to the artists and copied into
                // the item.
                newAlbum = AlbumDao.insert(getActivity(), newAlbum, fixedArtists);
                AlbumArtistDao.add(getActivity(), newAlbum, fixedArtists);
                media.fillAlbumFields(newAlbum);
                return true;
            }
        } else {
            //! set default album
            Album defaultAlbum = new Album();
            media.fillAlbumFieldsWithoutAlbumArt(defaultAlbum);
            return true;
        }
    }

    /**
     * Used when both album and album artists changed. The typed artists are parsed with the item's
     * type, loaded or inserted, and passed through checkOrAddUnknownArtist. The album is then
     * looked up by name, type and that artist set, and the item is reused or reassigned as in
     * processAlbum. Returns false only when the item already belongs to the matched album.
     */
    private boolean processAlbumAndArtists(Media media, String album, String artists) {
        List<Artist> artistList = null;
        if (!TextUtils.isEmpty(artists)) {
            List<Artist> parsedArtists = ArtistDao.parse(artists, media.getType());
            artistList = ArtistDao.loadOrInsert(getActivity(), parsedArtists);
        }
        List<Artist> fixedArtists = SyncMediaHelper.checkOrAddUnknownArtist(getActivity(), artistList, media.getType());
        //! check if this combination of album + artists exists
        Album newAlbum = new Album(album, media.getType());
        Album existAlbum = AlbumDao.load(getActivity(), newAlbum, fixedArtists);
        if (existAlbum != null) {
            //! nothing to do with this record
            if (media.getAlbumId() != null && media.getAlbumId().equals(existAlbum.getId())) {
                return false;
            } else {
                media.fillAlbumFieldsWithoutAlbumArt(existAlbum);
                return true;
            }
        } else {
            // Both texts come from the EditTexts in execute, so they are non-null here. A new
            // album is created only when both are non-empty. For example, album "X" with empty
            // artists and no match gives the item a default album instead.
            if (album.length() > 0 && artists.length() > 0) {
                //! create new album
                newAlbum = new Album(album, media.getAlbumArt(), media.getType());
                newAlbum = AlbumDao.insert(getActivity(), newAlbum, fixedArtists);
                AlbumArtistDao.add(getActivity(), newAlbum, fixedArtists);
                media.fillAlbumFields(newAlbum);
            } else {
                Album defaultAlbum = new Album();
                media.fillAlbumFieldsWithoutAlbumArt(defaultAlbum);
            }
            return true;
        }
    }

    /**
     * Keeps the item's album name but moves the item to the album with that name and the typed
     * artist set, creating one if none matches. Items whose album name is null report no change.
     * Unlike processAlbumAndArtists, a new album is created even when the artist text is empty,
     * using the list checkOrAddUnknownArtist returns.
     */
    private boolean processAlbumArtists(Media media, String artists) {
        if (media.getAlbum() == null) {
            return false;
        }
        List<Artist> artistList = null;
        if (!TextUtils.isEmpty(artists)) {
            List<Artist> parsedArtists = ArtistDao.parse(artists, media.getType());
            artistList = ArtistDao.loadOrInsert(getActivity(), parsedArtists);
        }
        List<Artist> fixedArtists = SyncMediaHelper.checkOrAddUnknownArtist(getActivity(), artistList, media.getType());
        //! check if this combination of album + artists exists
        Album newAlbum = new Album(media.getAlbum(), media.getType());
        Album existAlbum = AlbumDao.load(getActivity(), newAlbum, fixedArtists);
        if (existAlbum != null) {
            //! nothing to do with this record
            if (media.getAlbumId() != null && media.getAlbumId().equals(existAlbum.getId())) {
                return false;
            } else {
                media.fillAlbumFieldsWithoutAlbumArt(existAlbum);
                return true;
            }
        } else {
            //! create new album
            newAlbum = new Album(media.getAlbum(), media.getAlbumArt(), media.getType());
            newAlbum = AlbumDao.insert(getActivity(), newAlbum, fixedArtists);
            AlbumArtistDao.add(getActivity(), newAlbum, fixedArtists);
            media.fillAlbumFields(newAlbum);
            return true;
        }
    }

    /**
     * Replaces the item's artist links. Empty text leaves artistList null; whatever
     * checkOrAddUnknownArtist returns for that, or for the loaded artists, is what
     * MediaArtistsDao.update stores.
     */
    private void processArtists(Media media, String artists) {
        List<Artist> artistList = null;
        if (!TextUtils.isEmpty(artists)) {
            List<Artist> parsedArtists = ArtistDao.parse(artists, media.getType());
            artistList = ArtistDao.loadOrInsert(getActivity(), parsedArtists);
        }
        List<Artist> fixedArtists = SyncMediaHelper.checkOrAddUnknownArtist(getActivity(), artistList, media.getType());
        MediaArtistsDao.update(getActivity(), media, fixedArtists);
    }

    /**
     * Composers and genres are parsed with the given type, which execute() takes from the media
     * itself.
     */
    private void processComposers(Media media, String composers, MediaStore.ItemType itemType) {
        // Unlike artists, the text goes straight to parse with no unknown-entry step, so the
        // parsed and loaded list is exactly what replaces the item's links.
        List<Composer> composerList = ComposerDao.parse(composers, itemType);
        composerList = ComposerDao.loadOrInsert(getActivity(), composerList);
        mMediaComposersDao.update(getActivity(), media, composerList);
    }

    private void processGenres(Media media, String genres, MediaStore.ItemType itemType) {
        List<Genre> genreList = GenreDao.parse(genres, itemType);
        genreList = GenreDao.loadOrInsert(getActivity(), genreList);
        mMediaGenresDao.update(getActivity(), media, genreList);
    }

    private void processReleaseDate(Media media, String releaseDate) {
        // Converts the typed text back into the stored year form, the reverse direction of
        // parseReleaseDateToString.
        media.setYear(DateUtils.stringToYear(getActivity(), releaseDate));
    }

    private void processType(Media media, MediaStore.ItemType itemType) {
        MediaDao.processMediaTypeOnly(getActivity(), media, itemType);
    }

    /**
     * Reads every field into a fresh edited form, decides which fields to apply, and writes them
     * to each item inside one transaction. It returns early when nothing is to be applied.
     */
    @Override
    protected void execute() {
        log.d("Start executing update process");
        mEditedMediaForm = new MediaForm();
        mEditedMediaForm.mType = mTypeSpinnerHelper.getChoosedType();
        mEditedMediaForm.mTitle = mTitleEditText.getText().toString();
        mEditedMediaForm.mReleaseDate = mReleaseDataEditText.getText().toString();
        mEditedMediaForm.mArtists = mArtistsEditText.getText().toString();
        mEditedMediaForm.mAlbum = mAlbumEditText.getText().toString();
        mEditedMediaForm.mAlbumArtists = mAlbumArtistsEditText.getText().toString();
        mEditedMediaForm.mGenres = mGenresEditText.getText().toString();
        mEditedMediaForm.mComposers = mComposersEditText.getText().toString();

        //! check if form was not edited only when user select one track for edit
        //! otherwise apply checkbox state
        boolean hasChanges;
        if (mMediaList.size() == 1) {
           // Single item: hasChanges sets exactly the flags of fields whose text differs from the
           // snapshot, with empty and null counted as equal.
           hasChanges = mEditedMediaForm.hasChanges(mFilledMediaForm);
        } else {
            // Several items, or none: the checkboxes decide. A ticked field is applied even if its
            // text equals what was shown, and a ticked empty field writes empty text to every
            // item.
            mEditedMediaForm.changedType = mTypeCheckBox.isChecked();
            mEditedMediaForm.changedTitle = mTitleCheckBox.isChecked();
            mEditedMediaForm.changedArtists = mArtistsCheckBox.isChecked();
            mEditedMediaForm.changedAlbum = mAlbumCheckBox.isChecked();
            mEditedMediaForm.changedAlbumArtists = mAlbumArtistsCheckBox.isChecked();
            mEditedMediaForm.changedComposers = mComposersCheckBox.isChecked();
            mEditedMediaForm.changedGenres = mGenresCheckBox.isChecked();
            mEditedMediaForm.changedReleaseDate = mReleaseDateCheckBox.isChecked();
            hasChanges = mEditedMediaForm.changedType || mEditedMediaForm.changedTitle ||
                    mEditedMediaForm.changedArtists || mEditedMediaForm.changedAlbum ||
                    mEditedMediaForm.changedAlbumArtists || mEditedMediaForm.changedComposers ||
                    mEditedMediaForm.changedGenres || mEditedMediaForm.changedReleaseDate;
        }
        // Nothing to apply, so no transaction is opened and no change notification is sent.
        if (!hasChanges) {
            return;
        }
        if (mMediaList != null) {
            // All item updates share this one transaction. The finally block calls Dao.commit and
            // then Dao.endTransaction whether or not an update throws.
            Dao.begin(getActivity());
            try {
                for (Media media : mMediaList) {
                    //! update type
                    if (mEditedMediaForm.changedType) {
                        processType(media, mEditedMediaForm.mType);
                    }
                    //! update title
                    if (mEditedMediaForm.changedTitle) {
                        media.setTitle(mEditedMediaForm.mTitle);
                    }
                    //! update artists
                    if (mEditedMediaForm.changedArtists || mEditedMediaForm.changedType) {
                        // A type change alone also rewrites artists. The item's current artist
                        // text is re-read and passed through processArtists, which parses it with
                        // media.getType().
                        processArtists(media, mEditedMediaForm.changedArtists ? mEditedMediaForm.mArtists : parseArtistsToFormField(media));
                    }
                    //! update year
                    if (mEditedMediaForm.changedReleaseDate) {
                        processReleaseDate(media, mEditedMediaForm.mReleaseDate);
                    }
                    // The item is saved with the media projection before any album step. Later
                    // saves use the album projection set on the item that update returns, and that
                    // returned item is the one the album helpers read.
                    media.setForceUpdateProjection(MediaDao.MediaProjection.FORCE_MEDIA_UPDATE_PROJECTION.getProjectionStringArray());
                    media = MediaDao.update(getActivity(), media, true);
                    media.setForceUpdateProjection(MediaDao.MediaProjection.FORCE_ALBUM_UPDATE_PROJECTION.getProjectionStringArray());
                    // When both album and album artists changed, they are resolved together in a
                    // single lookup. Otherwise the album (keeping the current album artists) and
                    // then the album artists (keeping the current album name) are processed
                    // separately. Each step saves only if it reports a change.
                    if (mEditedMediaForm.changedAlbum && mEditedMediaForm.changedAlbumArtists) {
                        boolean albumChanged = processAlbumAndArtists(media, mEditedMediaForm.mAlbum, mEditedMediaForm.mAlbumArtists);
                        if (albumChanged) {
                            media = MediaDao.update(getActivity(), media, true);
                        }
                    } else {
                        //! update album
                        if (mEditedMediaForm.changedAlbum) {
                            boolean albumChanged = processAlbum(media, mEditedMediaForm.mAlbum, media.getType());
                            if (albumChanged) {
                                media = MediaDao.update(getActivity(), media, true);
                            }
                        }
                        //! update album artists
                        if (mEditedMediaForm.changedAlbumArtists) {
                            boolean albumArtistsChanged = processAlbumArtists(media, mEditedMediaForm.mAlbumArtists);
                            if (albumArtistsChanged) {
                                media = MediaDao.update(getActivity(), media, true);
                            }
                        }
                    }
                    //! update composers
                    if (mEditedMediaForm.changedComposers || mEditedMediaForm.changedType) {
                        // A type change also re-applies the current composers, and genres below,
                        // parsed with the item's type as read after the saves above.
                        processComposers(media, mEditedMediaForm.changedComposers ? mEditedMediaForm.mComposers : parseComposersToFormField(media), media.getType());
                    }
                    //! update genres
                    if (mEditedMediaForm.changedGenres || mEditedMediaForm.changedType) {
                        processGenres(media, mEditedMediaForm.changedGenres ? mEditedMediaForm.mGenres : parseGenresToFormField(media), media.getType());
                    }
                }
            } finally {
                Dao.commit(getActivity());
                Dao.endTransaction(getActivity());
            }
        }
        // Sent once after the transaction, not once per item.
        DbUtils.notifyDatabaseChange(mContext.getApplicationContext());
        log.d("End executing update process");
    }

    @Override
    int getDialogLayoutResId() {
        return R.layout.media_properties_dialog;
    }

    /**
     * Like the other init variants, this lets the base class put the title into a new bundle, adds
     * the ids under its own key and sets the arguments. The factories call it on a fresh instance
     * before it is shown.
     */
    public void initForGenres(String title, final long[] selectedGenreIds) {
        Bundle args = new Bundle();
        super.init(args, title);
        args.putLongArray(ARG_GENRE_IDS, selectedGenreIds);
        setArguments(args);
    }

    public void initForComposers(String title, final long[] selectedComposerIds) {
        Bundle args = new Bundle();
        super.init(args, title);
        args.putLongArray(ARG_COMPOSER_IDS, selectedComposerIds);
        setArguments(args);
    }

    public TypeSpinnerHelper getTypeSpinnerHelper() {
        return mTypeSpinnerHelper;
    }

    /**
     * Binds the views of the properties layout and hides field groups that do not fit how the
     * items were selected. Media ids show every field, album ids hide only the title, artist ids
     * show type, artists, album artists and genres, and composer or genre ids show only the type
     * plus composers or genres. With more than one item, the path is hidden and the per-field
     * checkboxes are shown.
     */
    public void init(View view) {
        mTypeSpinnerHelper = new TypeSpinnerHelper(getActivity());
        mTypeSpinnerHelper.init(view, R.id.type_spinner);
        mAlbumArt = (MultiImageView) view.findViewById(R.id.album_art);
        mTitleEditText = (EditText) view.findViewById(R.id.title);
        mArtistsEditText = (EditText) view.findViewById(R.id.artists);
        mGenresEditText = (EditText) view.findViewById(R.id.genres);
        mComposersEditText = (EditText) view.findViewById(R.id.composers);
        mReleaseDataEditText = (EditText)view.findViewById(R.id.release_date);
        //! date input keyboard
        mReleaseDataEditText.setRawInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        mAlbumEditText = (EditText) view.findViewById(R.id.album);
        mAlbumArtistsEditText = (EditText) view.findViewById(R.id.album_artists);
        mPathTextView = (TextView) view.findViewById(R.id.path);
        mLengthTextView = (TextView) view.findViewById(R.id.length);

        mTypeCheckBox = (CheckBox) view.findViewById(R.id.check_box_type);
        mTitleCheckBox = (CheckBox) view.findViewById(R.id.check_box_title);
        mArtistsCheckBox = (CheckBox) view.findViewById(R.id.check_box_artists);
        mGenresCheckBox = (CheckBox) view.findViewById(R.id.check_box_genres);
        mComposersCheckBox = (CheckBox) view.findViewById(R.id.check_box_composers);
        mReleaseDateCheckBox = (CheckBox) view.findViewById(R.id.check_box_release_date);
        mAlbumCheckBox = (CheckBox) view.findViewById(R.id.check_box_album);
        mAlbumArtistsCheckBox = (CheckBox) view.findViewById(R.id.check_box_album_artists);

        //! hide unneeded views
        if (mDialogType.equals(ARG_ALBUM_IDS) || mDialogType.equals(ARG_ARTIST_IDS) ||
                mDialogType.equals(ARG_COMPOSER_IDS) || mDialogType.equals(ARG_GENRE_IDS)) {
            View titleLabel = view.findViewById(R.id.title_label);
            titleLabel.setVisibility(View.GONE);
            View titleLayout = view.findViewById(R.id.title_layout);
            titleLayout.setVisibility(View.GONE);
        }
        if (mDialogType.equals(ARG_ARTIST_IDS) ||
                mDialogType.equals(ARG_COMPOSER_IDS) || mDialogType.equals(ARG_GENRE_IDS)) {
            View albumLabel = view.findViewById(R.id.album_label);
            albumLabel.setVisibility(View.GONE);
            View albumLayout = view.findViewById(R.id.album_layout);
            albumLayout.setVisibility(View.GONE);
            View releaseDateLabel = view.findViewById(R.id.release_date_label);
            releaseDateLabel.setVisibility(View.GONE);
            View releaseDateLayout = view.findViewById(R.id.release_date_layout);
            releaseDateLayout.setVisibility(View.GONE);
        }
        if (mDialogType.equals(ARG_ARTIST_IDS) || mDialogType.equals(ARG_GENRE_IDS)) {
            View composersLabel = view.findViewById(R.id.composers_label);
            composersLabel.setVisibility(View.GONE);
            View composersLayout = view.findViewById(R.id.composers_layout);
            composersLayout.setVisibility(View.GONE);
        }
        if (mDialogType.equals(ARG_COMPOSER_IDS) || mDialogType.equals(ARG_GENRE_IDS)) {
            View artistsLabel = view.findViewById(R.id.artists_label);
            artistsLabel.setVisibility(View.GONE);
            View artistsLayout = view.findViewById(R.id.artists_layout);
            artistsLayout.setVisibility(View.GONE);
            View albumArtistsLabel = view.findViewById(R.id.album_artists_label);
            albumArtistsLabel.setVisibility(View.GONE);
            View albumArtistsLayout = view.findViewById(R.id.album_artists_layout);
            albumArtistsLayout.setVisibility(View.GONE);
        }
        if (mDialogType.equals(ARG_COMPOSER_IDS)) {
            View genresLabel = view.findViewById(R.id.genres_label);
            genresLabel.setVisibility(View.GONE);
            View genreslayout = view.findViewById(R.id.genres_layout);
            genreslayout.setVisibility(View.GONE);
        }

        //! hide path view and checkbox in multimode
        if (mMediaList.size() > 1) {
            View pathLabel = view.findViewById(R.id.path_label);
            pathLabel.setVisibility(View.GONE);
            mPathTextView.setVisibility(View.GONE);

            checkboxsVisibility(View.VISIBLE);
        } else {
            checkboxsVisibility(View.GONE);
        }
    }

    public void init(String title, final long[] selectedMediaIds) {
        Bundle args = new Bundle();
        super.init(args, title);
        args.putLongArray(ARG_MEDIA_IDS, selectedMediaIds);
        setArguments(args);
    }

    public void initForAlbums(String title, final long[] selectedAlbumIds) {
        Bundle args = new Bundle();
        super.init(args, title);
        args.putLongArray(ARG_ALBUM_IDS, selectedAlbumIds);
        setArguments(args);
    }

    public void initForArtists(String title, final long[] selectedArtistIds) {
        Bundle args = new Bundle();
        super.init(args, title);
        args.putLongArray(ARG_ARTIST_IDS, selectedArtistIds);
        setArguments(args);
    }

    /**
     * Chooses the item source by the first key present, in the order media, album, artist,
     * composer, genre, and concatenates the media of every id. An item reached through two ids
     * appears twice and is updated twice by execute. The base dialog is created next, then views
     * are bound, and the snapshot is taken and shown.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mMediaArtistsDao = new MediaArtistsDao(true);
        mMediaGenresDao = new MediaGenresDao(true);
        mMediaComposersDao = new MediaComposersDao(true);
        if (getArguments().containsKey(ARG_MEDIA_IDS)) {
            mDialogType = ARG_MEDIA_IDS;
            long[] mediaIds = getArguments().getLongArray(ARG_MEDIA_IDS);
            final List<Media> mediaList = MediaDao.loadByIds(getActivity(), mediaIds);
            setMediaList(mediaList);
        } else if (getArguments().containsKey(ARG_ALBUM_IDS)) {
            mDialogType = ARG_ALBUM_IDS;
            long[] albumIds = getArguments().getLongArray(ARG_ALBUM_IDS);
            final List<Media> mediaList = new ArrayList<Media>();
            for (final long albumId : albumIds) {
                final List<Media> albumMediaList = AlbumMediaDao.load(getActivity(), albumId, MediaDao.MediaProjection.EVERYTHING_PROJECTION);
                mediaList.addAll(albumMediaList);
            }
            setMediaList(mediaList);
        } else if (getArguments().containsKey(ARG_ARTIST_IDS)) {
            mDialogType = ARG_ARTIST_IDS;
            long[] artistIds = getArguments().getLongArray(ARG_ARTIST_IDS);
            final List<Media> mediaList = new ArrayList<Media>();
            for (final long artistId : artistIds) {
                final List<Media> artistMediaList = ArtistMediaDao.loadMedia(getActivity(), artistId);
                mediaList.addAll(artistMediaList);
            }
            setMediaList(mediaList);
        } else if (getArguments().containsKey(ARG_COMPOSER_IDS)) {
            mDialogType = ARG_COMPOSER_IDS;
            long[] composerIds = getArguments().getLongArray(ARG_COMPOSER_IDS);
            final List<Media> mediaList = new ArrayList<Media>();
            for (final long composerId : composerIds) {
                final List<Media> composerMediaList = ComposerMediaDao.loadMedia(getActivity(), composerId);
                mediaList.addAll(composerMediaList);
            }
            setMediaList(mediaList);
        } else if (getArguments().containsKey(ARG_GENRE_IDS)) {
            mDialogType = ARG_GENRE_IDS;
            long[] genreIds = getArguments().getLongArray(ARG_GENRE_IDS);
            final List<Media> mediaList = new ArrayList<Media>();
            for (final long genreId : genreIds) {
                final List<Media> genresMediaList = GenreMediaDao.loadMedia(getActivity(), genreId);
                mediaList.addAll(genresMediaList);
            }
            setMediaList(mediaList);
        } else {
            setMediaList(null);
        }
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        //! get view only after call super.onCreateDialog
        ViewGroup contentView = ((ViewGroup) dialog.findViewById(android.R.id.custom));
        // The properties layout is taken as the first child of android.R.id.custom, the container
        // where an AlertDialog places a custom view.
        View propertiesView = contentView.getChildAt(0);
        init(propertiesView);
        //! fill
        mFilledMediaForm = getMediaForm();
        fillMediaForm(mFilledMediaForm);
        return dialog;
    }

    /**
     * Stores the given list itself, not a copy. It must run before init(View) and getMediaForm,
     * which read the list.
     */
    public void setMediaList(List<Media> mediaList) {
        mMediaList = mediaList;
    }

}
