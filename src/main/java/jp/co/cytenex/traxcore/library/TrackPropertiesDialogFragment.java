/*
 * Shows a read-only properties dialog for one or more tracks. newInstance stores the tracks in the
 * fragment arguments as property strings, and onCreateDialog rebuilds the Track list through
 * TrackFactory before the base class builds the dialog. It then binds and disables the widgets,
 * merges the tracks' metadata into a MediaForm and writes that form into the views. With several
 * tracks, a field keeps its value only when every track shares it, the length is the sum of the
 * durations, and the path row is hidden. Up to three distinct cover images are shown.
 */
package jp.co.cytenex.traxcore.library;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.cytenex.traxcore.DateUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.app.dialog.TypeSpinnerHelper;
import jp.co.cytenex.traxcore.db.dao.MediaArtistsDao;
import jp.co.cytenex.traxcore.db.dao.MediaComposersDao;
import jp.co.cytenex.traxcore.db.dao.MediaGenresDao;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.player.Track;
import jp.co.cytenex.traxcore.player.TrackFactory;
import jp.co.cytenex.traxcore.widget.MultiImageView;

public class TrackPropertiesDialogFragment extends BasePropertiesDialogFragment {

	private final Logger log = new Logger(TrackPropertiesDialogFragment.class.getSimpleName(), mLogChanges);
	private static final boolean mLogChanges = true;
	/**
	 * Argument key for the tracks; onCreateDialog reads the property strings stored under it.
	 */
	private static final String ARG_TRACKS = "tracks";

	/**
	 * Tracks being shown; the first is the main track whose values seed the merged form.
	 */
	private List<Track> mTrackList;
	/**
	 * Merged values written into the views when the dialog is created.
	 */
	private MediaForm mFilledMediaForm;
	private MediaForm mEditedMediaForm;
	private MediaArtistsDao mMediaArtistsDao;
	private MediaGenresDao mMediaGenresDao;
	private MediaComposersDao mMediaComposersDao;
	
	private TypeSpinnerHelper mTypeSpinnerHelper;
	private MultiImageView mAlbumArt;
	private EditText mTitleEditText;
	private EditText mArtistsEditText;
	private EditText mGenresEditText;
	private EditText mComposersEditText;
	private EditText mReleaseDataEditText;
	private EditText mAlbumEditText;
	private TextView mPathTextView;
	private TextView mLengthTextView;
	private EditText mAlbumArtistsEditText;
	private CheckBox mTypeCheckBox;
	private CheckBox mTitleCheckBox;
	private CheckBox mArtistsCheckBox;
	private CheckBox mGenresCheckBox;
	private CheckBox mComposersCheckBox;
	private CheckBox mReleaseDateCheckBox;
	private CheckBox mAlbumCheckBox;
	private CheckBox mAlbumArtistsCheckBox;

	public static TrackPropertiesDialogFragment newInstance(String title, Track[] tracks) {
		TrackPropertiesDialogFragment result = new TrackPropertiesDialogFragment();
		result.init(title, tracks);

		return result;
	}

	/**
	 * Keeps tracks in list order whose album art is non-empty and not already kept, stopping at
	 * three, then hands their art paths to the multi-image view. For example, arts A, A, empty, B,
	 * C, D give A, B, C.
	 */
	private void LoadImages() {
		List<Track> processedTracks = new ArrayList<Track>();
		for (Track track : mTrackList) {

			String albumArt = track.getAlbumArt();
			if (albumArt == null || TextUtils.isEmpty(albumArt)) {
				continue;
			}
			boolean isNew = true;
			for (Track processed : processedTracks) {
				if (albumArt.equals(processed.getAlbumArt())) {
					isNew = false;
					break;
				}
			}

			if (isNew) {
				processedTracks.add(track);
			}

			// Checked after each candidate, so at most three covers are collected.
			if (processedTracks.size() >= 3) {
				break;
			}
		}

		String[] coverPaths = new String[processedTracks.size()];
		for (int i = 0; i < processedTracks.size(); i++) {
			coverPaths[i] = processedTracks.get(i).getAlbumArt();
		}

		mAlbumArt.setImageDrawables(coverPaths);
	}

	/**
	 * Applies one visibility to all eight field checkboxes; init passes GONE so none of them
	 * appear.
	 */
	private void checkboxsVisibility(int visibility) {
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
	 * Writes a merged form into the bound views; view is the dialog content root and is used to
	 * hide the type row. Null text fields show as empty.
	 */
	private void fillMediaForm(MediaForm filledMediaForm, View view) {

		mPathTextView.setText(filledMediaForm.mPath);
		mLengthTextView.setText(filledMediaForm.mLength);

		// A null type means the tracks disagree or the main track has none, so the whole type row
		// is hidden instead of showing a spinner selection.
		if (filledMediaForm.mType != null) {
			mTypeSpinnerHelper.setSelection(filledMediaForm.mType);
		} else {
			hideLayout(view, R.id.type_layout);
		}
		mTitleEditText.setText(filledMediaForm.mTitle);
		mArtistsEditText.setText(filledMediaForm.mArtists);
		mAlbumEditText.setText(filledMediaForm.mAlbum);
		mAlbumArtistsEditText.setText(filledMediaForm.mAlbumArtists);
		mGenresEditText.setText(filledMediaForm.mGenres);
		mComposersEditText.setText(filledMediaForm.mComposers);
		mReleaseDataEditText.setText(filledMediaForm.mReleaseDate);

		LoadImages();
	}

	/**
	 * Requires a non-empty track list, because get(0) supplies the starting values. With more than
	 * one track, each field is compared against every later track and cleared on the first
	 * mismatch. Once a field is null it stays null and is not compared again. For example, titles
	 * "A", "A", "B" keep "A" through the second track and become null at the third.
	 */
	private MediaForm getMediaForm() {
		log.i("fillMediaForm");

		Track mainTrack = mTrackList.get(0);
		MediaForm result = new MediaForm();
		result.mType = mainTrack.getType();
		result.mTitle = mainTrack.getTitle();
		result.mArtists = replaceWithDefaultSeparator(mainTrack.getArtist());
		result.mGenres = replaceWithDefaultSeparator(mainTrack.getGenres(mContext));
		result.mComposers = replaceWithDefaultSeparator(mainTrack.getComposers(mContext));
		result.mReleaseDate = parseReleaseDateToString(mainTrack.getReleaseDate());
		result.mAlbum = mainTrack.getAlbum();
		result.mAlbumArt = mainTrack.getAlbumArt();
		result.mAlbumArtists = replaceWithDefaultSeparator(mainTrack.getAlbumArtists(mContext));
		int totalLength;
		if (mTrackList.size() == 1) {
			result.mPath = mainTrack.getPath().getPath();
			totalLength = mainTrack.getDuration();
		} else {
			totalLength = mainTrack.getDuration();

			// Fields that differ between the selected tracks are left empty
			for (int i = 1; i < mTrackList.size(); i++) {
				Track track = mTrackList.get(i);
				totalLength += track.getDuration();

				if (result.mType != null && !result.mType.equals(track.getType())) {
					result.mType = null;
				}

				if (result.mTitle != null && !result.mTitle.equals(track.getTitle())) {
					result.mTitle = null;
				}

				if (result.mAlbum != null && !result.mAlbum.equals(track.getAlbum())) {
					result.mAlbum = null;
				}

				// List fields are compared after separator normalisation, so "Rock,Pop" and "Rock,
				// Pop" count as equal.
				if (result.mArtists != null) {
					String artists = replaceWithDefaultSeparator(track.getArtist());
					if (!result.mArtists.equals(artists)) {
						result.mArtists = null;
					}
				}

				if (result.mAlbumArtists != null) {
					String artists = replaceWithDefaultSeparator(track.getAlbumArtists(mContext));
					if (!result.mAlbumArtists.equals(artists)) {
						result.mAlbumArtists = null;
					}
				}

				if (result.mGenres != null) {
					String genres = replaceWithDefaultSeparator(track.getGenres(mContext));
					if (!result.mGenres.equals(genres)) {
						result.mGenres = null;
					}
				}

				if (result.mComposers != null) {
					String composers = replaceWithDefaultSeparator(track.getComposers(mContext));
					if (!result.mComposers.equals(composers)) {
						result.mComposers = null;
					}
				}

				// Release dates are compared as display strings, so two raw values that format to
				// the same text count as equal.
				if (result.mReleaseDate != null) {
					String releaseDate = parseReleaseDateToString(track.getReleaseDate());

					if (!result.mReleaseDate.equals(releaseDate)) {
						result.mReleaseDate = null;
					}
				}
			}

		}

		// Durations are summed as int milliseconds; tracks of 1000, 2000 and 3000 give 6000 before
		// DateUtils formats it.
		result.mLength = DateUtils.durationMsToDisplayableString(totalLength);

		return result;
	}

	/**
	 * The id must refer to a RelativeLayout, or the cast throws ClassCastException.
	 */
	private void hideLayout(View view, int layoutId) {
		((RelativeLayout) view.findViewById(layoutId)).setVisibility(View.GONE);
	}

	private void hideUnsupportedFields(View view) {
		
	}

	/**
	 * Binds every widget from the dialog content view and disables each editable field and the
	 * type spinner, so the dialog only displays values. This must run before fillMediaForm, which
	 * writes into these fields.
	 */
	private void init(View view) {
		mTypeSpinnerHelper = new TypeSpinnerHelper(getActivity());
		mTypeSpinnerHelper.init(view, R.id.type_spinner);
		mTypeSpinnerHelper.disable();

		mAlbumArt = (MultiImageView) view.findViewById(R.id.album_art);

		mTitleEditText = (EditText) view.findViewById(R.id.title);
		mTitleEditText.setEnabled(false);
		mTitleEditText.setFocusable(false);

		mArtistsEditText = (EditText) view.findViewById(R.id.artists);
		mArtistsEditText.setEnabled(false);
		mArtistsEditText.setFocusable(false);

		mGenresEditText = (EditText) view.findViewById(R.id.genres);
		mGenresEditText.setEnabled(false);
		mGenresEditText.setFocusable(false);

		mComposersEditText = (EditText) view.findViewById(R.id.composers);
		mComposersEditText.setEnabled(false);
		mComposersEditText.setFocusable(false);

		mReleaseDataEditText = (EditText) view.findViewById(R.id.release_date);
		mReleaseDataEditText.setEnabled(false);
		mReleaseDataEditText.setFocusable(false);
		// setRawInputType sets a date keyboard type without changing how the text is transformed.
		mReleaseDataEditText.setRawInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);

		mAlbumEditText = (EditText) view.findViewById(R.id.album);
		mAlbumEditText.setEnabled(false);
		mAlbumEditText.setFocusable(false);

		mAlbumArtistsEditText = (EditText) view.findViewById(R.id.album_artists);
		mAlbumArtistsEditText.setEnabled(false);
		mAlbumArtistsEditText.setFocusable(false);
		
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

		// getMediaForm sets a path only for a single track, so the path label and value are hidden
		// otherwise.
		if (mTrackList.size() > 1) {
			view.findViewById(R.id.path_label).setVisibility(View.GONE);
			mPathTextView.setVisibility(View.GONE);
		}

		checkboxsVisibility(View.GONE);

		hideUnsupportedFields(view);
	}

	/**
	 * Turns a stored year value into display text: null when DateUtils rejects it, then the year
	 * alone, then year and month, and otherwise a full date in the device's short date format. The
	 * narrower forms are checked first, so a value matching one of them never reaches the
	 * full-date conversion.
	 */
	private String parseReleaseDateToString(Integer yearDate) {

		if (!DateUtils.isYearCorrect(yearDate)) {
			return null;
		}

		if (DateUtils.isYearOnly(yearDate)) {
			return DateUtils.getYearOnly(yearDate);
		}

		if (DateUtils.isYearAndMonth(yearDate)) {
			return DateUtils.getYearAndMonthOnly(getActivity(), yearDate);
		}

		Date date = DateUtils.yearToDate(yearDate);

		// The application context supplies the locale and user settings that Android's DateFormat
		// uses to pick the pattern.
		java.text.DateFormat dateFormat = DateFormat.getDateFormat(getActivity().getApplicationContext());
		return dateFormat.format(date);
	}

	private String parseReleaseDateToString(Media media) {
		return parseReleaseDateToString(media.getYear());
	}

	/**
	 * Turns a comma and any whitespace after it into "; ", so "Rock,  Pop" becomes "Rock; Pop".
	 * Whitespace before a comma is kept, so "Rock , Pop" becomes "Rock ; Pop". Null passes
	 * through.
	 */
	private String replaceWithDefaultSeparator(String text) {
		if (text == null) {
			return null;
		}
		return text.replaceAll("\\,\\s*", "; ");
	}

	/**
	 * Serialises each track with toProperty into an array of the same length and order.
	 */
	private String[] toPropertieArray(Track[] tracks) {
		String[] propertieArray = new String[tracks.length];

		int i = 0;
		for (Track track : tracks) {
			propertieArray[i] = track.toProperty();
			i++;
		}

		return propertieArray;
	}

	@Override
	protected void execute() {

	}

	@Override
	int getDialogLayoutResId() {
		return R.layout.media_properties_dialog;
	}

	public TypeSpinnerHelper getTypeSpinnerHelper() {
		return mTypeSpinnerHelper;
	}

	/**
	 * Stores the title through the base init and the tracks under ARG_TRACKS. The second put uses
	 * the same key, so the bundle keeps the property strings, which are what onCreateDialog reads
	 * back.
	 */
	public void init(String title, Track[] tracks) {
		Bundle args = new Bundle();
		super.init(args, title);
		args.putParcelableArray(ARG_TRACKS, tracks);
		args.putStringArray(ARG_TRACKS, toPropertieArray(tracks));

		setArguments(args);
	}

	/**
	 * Rebuilds the track list from the arguments before anything reads mTrackList. After the base
	 * class creates the dialog, the first child of the android.R.id.custom container is taken as
	 * the content view to bind and fill. If the key is absent, the list set earlier through
	 * setTrackList is used.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mMediaArtistsDao = new MediaArtistsDao(true);
		mMediaGenresDao = new MediaGenresDao(true);
		mMediaComposersDao = new MediaComposersDao(true);

		if (getArguments().containsKey(ARG_TRACKS)) {
			String[] trackProperties = getArguments().getStringArray(ARG_TRACKS);
			setTrackList(TrackFactory.getTracks(mContext, trackProperties));
		}

		Dialog result = super.onCreateDialog(savedInstanceState);

		ViewGroup customLayout = (ViewGroup) result.findViewById(android.R.id.custom);
		View view = customLayout.getChildAt(0);

		init(view);

		mFilledMediaForm = getMediaForm();
		fillMediaForm(mFilledMediaForm, view);

		return result;
	}

	/**
	 * A list set here is replaced in onCreateDialog whenever the arguments hold ARG_TRACKS, which
	 * init always adds.
	 */
	public void setTrackList(List<Track> trackList) {
		this.mTrackList = trackList;
	}

	/**
	 * Display values for the dialog. A null field means the value is missing or differs between
	 * tracks. mLength is formatted text, and mPath is set only for a single track. mAlbumArt holds
	 * only the main track's art; the cover view is filled from the track list instead.
	 */
	public static class MediaForm {
		public String mPath;
		public String mLength;
		public String mTitle;
		public MediaStore.ItemType mType;
		public String mArtists;
		public String mGenres;
		public String mComposers;
		public String mReleaseDate;
		public String mAlbum;
		public String mAlbumArt;
		public String mAlbumArtists;
	}
}
