/*
 * Shows a two-step dialog for a set of media URIs: the first offers adding the songs to a playlist
 * or sharing one song, and the second lists the share targets that are installed. onCreateDialog
 * resolves the URIs to media ids, loads the first media item and the share URL preference, and
 * probes the three share packages, which decides whether the share row appears. One onClick
 * handler serves both dialogs, routing playlist adds to ContextMenuHelper and share taps to
 * onClickShare, which sends a plain-text ACTION_SEND intent to the chosen package. The fields
 * filled in onCreateDialog are read by the later click handlers.
 */
package jp.co.cytenex.traxcore.library;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cytenex.backport.app.ThemableAlertDialog;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.app.menu.ContextMenuHelper;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.domain.Media;

public class AddShareSongFragment extends DialogFragment implements View.OnClickListener {

    private static final String PACKAGE_FACEBOOK = "com.facebook.katana";
    private static final String PACKAGE_TWITTER = "com.twitter.android";
    private static final String PACKAGE_LINE = "jp.naver.line.android";
    /**
     * Chooser dialog built in onCreateDialog; it is dismissed after either of its options is
     * tapped.
     */
    private ThemableAlertDialog mDialog;
    /**
     * Set by newInstance, or by onCreateDialog from the activity when the fragment was recreated
     * without it.
     */
    Context mContext;
    private TextView mTvAddToPlaylist;
    private TextView mTvShareSong;
    private Uri[] mUris;
    private ContextMenuHelper mContextMenuHelper;
    /**
     * The three launch intents are filled by checkExistsShareApp and stay null for a package that
     * has none; initShareSongDialog uses them to hide rows.
     */
    private Intent mFaceBook;
    private Intent mTwitter;
    /**
     * Read from the url_share preference in onCreateDialog and placed into the share text.
     */
    private String mUrlShare;
    private SharedPreferences mPrefs;
    /**
     * First media item of mUris, or null when the URIs resolve to no ids; onClickShare reads its
     * artists and title.
     */
    private Media mMedia;
    private RelativeLayout mLayoutShareSong;
    /**
     * Second, bottom-aligned dialog listing share targets; a new one is created on each share_song
     * tap.
     */
    private Dialog mDialogShareSong;
    private Intent mLine;

    /**
     * Queries the package manager for a launch intent per share package, storing each in its field
     * as a side effect, and returns true if at least one exists.
     */
    private boolean checkExistsShareApp() {
        mFaceBook = mContext.getPackageManager().getLaunchIntentForPackage(PACKAGE_FACEBOOK);
        mTwitter = mContext.getPackageManager().getLaunchIntentForPackage(PACKAGE_TWITTER);
        mLine = mContext.getPackageManager().getLaunchIntentForPackage(PACKAGE_LINE);
        return mFaceBook != null || mTwitter != null || mLine != null;
    }

    /**
     * Flattens URIs into media ids in input order, keeping duplicates; an empty array yields an
     * empty list. Single-item URIs give their id straight from the path, while any other URI is
     * expanded by a MediaDao query into every media id it matches.
     */
    public static List<Long> getMediaIdsFromUris(Context context, Uri[] uris) {
        final List<Long> mediaIds = new ArrayList<>();
        for (Uri uri : uris) {
            switch (MediaUriMatcher.getCode(uri)) {
                case AUDIO_MEDIA_ID: {
                    long mediaId = DbUtils.getPathSegments(uri, 2);
                    mediaIds.add(mediaId);
                    break;
                }

                // These nested forms carry the media id deeper in the path, at segment 4 rather
                // than 2.
                case AUDIO_ALBUMS_ID_MEDIA_ID:
                case AUDIO_PLAYLISTS_ID_MEDIA_ID:
                case AUDIO_COMPOSERS_ID_MEDIA_ID:
                case AUDIO_GENRES_ID_MEDIA_ID: {
                    long mediaId = DbUtils.getPathSegments(uri, 4);
                    mediaIds.add(mediaId);
                    break;
                }

                default: {
                    List<Long> ids = MediaDao.getMediaIds(context, uri, null, null, null);
                    mediaIds.addAll(ids);
                }
            }
        }

        return mediaIds;
    }

    /**
     * Builds and shows the share target dialog from the launch intents that checkExistsShareApp
     * stored; it is only reachable from the share row, which is shown only after that check ran.
     */
    private void initShareSongDialog() {
        mDialogShareSong = new Dialog(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.fragment_dialog_share_song, null);
        LinearLayout layoutFacebook = (LinearLayout) view.findViewById(R.id.layout_share_facebook);
        LinearLayout layoutTwitter = (LinearLayout) view.findViewById(R.id.layout_share_twitter);
        TextView tvFacebook = (TextView) view.findViewById(R.id.tvFacebook);
        TextView tvTwitter = (TextView) view.findViewById(R.id.tvTwitter);
        TextView tvLine = (TextView) view.findViewById(R.id.tvLine);
        TextView tvCancel = (TextView) view.findViewById(R.id.tvCancel);
        View viewUnderlineTwitter = view.findViewById(R.id.view_underline_twitter);
        View viewUnderlineFacebook = view.findViewById(R.id.view_underline_facebook);

        tvFacebook.setOnClickListener(this);
        tvTwitter.setOnClickListener(this);
        tvLine.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        layoutFacebook.setVisibility(mFaceBook != null ? View.VISIBLE : View.GONE);
        layoutTwitter.setVisibility(mTwitter != null ? View.VISIBLE : View.GONE);
        // The view_underline_twitter separator shows only when mLine exists, and
        // view_underline_facebook when mLine or mTwitter does; with only PACKAGE_FACEBOOK
        // installed, both separators are hidden.
        tvLine.setVisibility(mLine != null ? View.VISIBLE : View.GONE);
        viewUnderlineTwitter.setVisibility(mLine != null ? View.VISIBLE : View.GONE);
        viewUnderlineFacebook.setVisibility(mLine != null || mTwitter != null ? View.VISIBLE : View.GONE);

        mDialogShareSong.getWindow().setGravity(Gravity.BOTTOM);
        // The no-title feature must be requested before setContentView, since a Dialog rejects
        // feature requests once its content is set.
        mDialogShareSong.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogShareSong.setContentView(view);
        mDialogShareSong.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Full width and content height, at the bottom of the screen, over a transparent window
        // background.
        mDialogShareSong.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mDialogShareSong.show();
    }

    /**
     * The context and uris live in fields; the uris are also kept in the arguments so they are
     * restored if the system recreates the fragment, and the context then falls back to the
     * activity.
     */
    public static AddShareSongFragment newInstance(Context context, Uri[] uris) {
        AddShareSongFragment addShareSongFragment = new AddShareSongFragment();
        addShareSongFragment.mContext = context;
        addShareSongFragment.mUris = uris;
        Bundle args = new Bundle();
        args.putParcelableArray("uris", uris);
        addShareSongFragment.setArguments(args);
        return addShareSongFragment;
    }

    /**
     * Sends the song to one package as a plain-text ACTION_SEND intent, doing nothing if the
     * package no longer has a launch intent. The text joins artists and title with a slash, e.g.
     * artists A and title B give A/B, and adds mUrlShare through a string resource; PACKAGE_LINE
     * uses its own resource.
     */
    private void onClickShare(String packageName, String text) {
        Intent fb = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
        if (fb != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, text);

            String content = "";
            if (PACKAGE_LINE.equals(packageName)) {
                // PACKAGE_LINE and PACKAGE_TWITTER are sent to a fixed activity class; any other
                // package only gets setPackage, so the system picks its matching activity.
                intent.setClassName(packageName, "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity");
                content = mContext.getResources().getString(R.string.share_content_line, mMedia.getArtists() + "/" + mMedia.getTitle(), mUrlShare);
            } else if (PACKAGE_TWITTER.equals(packageName)) {
                intent.setClassName(packageName, "com.twitter.composer.SelfThreadComposerActivity");
                content = mContext.getResources().getString(R.string.share_content, mMedia.getArtists() + "/" + mMedia.getTitle(), mUrlShare);
            } else {
                intent.setPackage(packageName);
                content = mContext.getResources().getString(R.string.share_content, mMedia.getArtists() + "/" + mMedia.getTitle(), mUrlShare);
            }

            intent.putExtra(Intent.EXTRA_TEXT, content);

            try {
                mContext.startActivity(intent);
            } catch (Exception e) {
                if (packageName.equals(PACKAGE_TWITTER)) {
                    Intent intentTwitter = new Intent();
                    intentTwitter.setAction(Intent.ACTION_SEND);
                    intentTwitter.setType("text/plain");
                    intentTwitter.putExtra(Intent.EXTRA_TITLE, text);
                    intentTwitter.putExtra(Intent.EXTRA_TEXT, mContext.getResources().getString(R.string.share_content, mMedia.getArtists() + "/" + mMedia.getTitle(), mUrlShare));
                    intentTwitter.setPackage(packageName);
                    mContext.startActivity(intentTwitter);
                } else {
                    Toast.makeText(mContext, "エラーが発生されました", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Serves both the chooser dialog and the share dialog, since both register this fragment as
     * listener; each share tap sends first and then dismisses the share dialog.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.add_song_to_playlist) {
            mContextMenuHelper.contextAddToPlaylist(this, mUris);
            mDialog.dismiss();
        } else if (id == R.id.share_song) {
            // The share dialog is shown before the chooser is dismissed; it is a plain Dialog, not
            // managed by this fragment.
            initShareSongDialog();
            mDialog.dismiss();
        } else if (id == R.id.tvFacebook) {
            String fb = mContext.getResources().getString(R.string.share_facebook);
            onClickShare(PACKAGE_FACEBOOK, fb);
            mDialogShareSong.dismiss();
        } else if (id == R.id.tvTwitter) {
            String twitter = mContext.getResources().getString(R.string.share_twitter);
            onClickShare(PACKAGE_TWITTER, twitter);
            mDialogShareSong.dismiss();
        } else if (id == R.id.tvLine) {
            String line = mContext.getResources().getString(R.string.share_line);
            onClickShare(PACKAGE_LINE, line);
            mDialogShareSong.dismiss();
        } else if (id == R.id.tvCancel) {
            mDialogShareSong.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mUris == null && getArguments() != null) {
            Parcelable[] uris = getArguments().getParcelableArray("uris");
            // getParcelableArray returns Parcelable[], which cannot be cast to Uri[];
            // Arrays.copyOf with Uri[].class builds a Uri[] holding the same elements.
            mUris = uris != null ? Arrays.copyOf(uris, uris.length, Uri[].class) : null;
        }
        if (mContext == null) {
            mContext = getActivity();
        }
        // Only the first media id is used for sharing; with no media the share option is
        // hidden.
        long[] mediaIds = Utils.longListToLongArray(getMediaIdsFromUris(getActivity(), mUris));
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing url_share preference falls back to the empty default rather than null.
        mUrlShare = mPrefs.getString("url_share", "");
        mMedia = mediaIds.length > 0 ? MediaDao.load(getActivity(), mediaIds[0]) : null;
        mContextMenuHelper = new ContextMenuHelper();
        final ThemableAlertDialog.Builder builder = new ThemableAlertDialog.Builder(getActivity());
        final LayoutInflater dialogInflater = LayoutInflater.from(builder.getContext());
        final View view = dialogInflater.inflate(R.layout.dialog_select_add_share_song, null);
        mTvAddToPlaylist = (TextView) view.findViewById(R.id.add_song_to_playlist);
        mTvShareSong = (TextView) view.findViewById(R.id.share_song);
        mLayoutShareSong = (RelativeLayout) view.findViewById(R.id.layout_share_song);
        mTvAddToPlaylist.setOnClickListener(this);
        mTvShareSong.setOnClickListener(this);
        // The && means checkExistsShareApp runs only when a media item loaded, so the launch
        // intent fields stay null otherwise; the row needs both a media item and at least one
        // installed share package.
        mLayoutShareSong.setVisibility(mMedia != null && checkExistsShareApp() ? View.VISIBLE : View.GONE);

        // Cancel dismisses the fragment itself, which also closes mDialog.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        builder.setView(view);
        // Kept in a field so onClick can dismiss the chooser after an option is handled.
        mDialog = builder.create();
        return mDialog;
    }
}
