package jp.co.cytenex.traxcore.mdj;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.ui.ActionBarActivity;

/**
 * Hosts the metadata edit fragment for the track or album Uri given as data (or as the "_uri"
 * extra), or the candidate preview when started with a "jp.co.cytenex.CANDIDATE_VIEW" candidate.
 * The fragments read the UPDATE_TRACK / UPDATE_ALBUM candidates from this activity's intent.
 * No online lookup is set up, so the fragments get no MetadataQueryListener and hide their fetch
 * button.
 */
public class MetadataEditActivity extends ActionBarActivity {
    private final Logger log = new Logger(MetadataEditActivity.class.getSimpleName(), true);

    /**
     * Looks up metadata candidates for a track or an album; the chosen candidates come back as an
     * UPDATE_TRACK intent with "jp.co.cytenex.CANDIDATE_EDIT" or an UPDATE_ALBUM intent with
     * "jp.co.cytenex.CANDIDATE_LIST".
     */
    public interface MetadataQueryListener {
        void queryMetadata(Uri uri, Media media);

        void queryMetadata(Uri uri, Album album, List<Media> tracks);
    }

    private Fragment mFragment;

    /**
     * The intent data wins over the "_uri" extra when both are set.
     */
    private static Uri getContentUri(Intent intent) {
        if (intent.getData() != null) {
            return intent.getData();
        }
        return intent.getParcelableExtra("_uri");
    }

    /**
     * Saves only when the fragment's checks pass; a refused field is reported by a toast and the
     * screen stays open.
     */
    private void save() {
        // The save button is wired only when mFragment is a MetadataEditFragment, so this cast
        // holds.
        MetadataEditFragment fragment = (MetadataEditFragment) mFragment;
        if (!fragment.verifyContent()) {
            Toast.makeText(this, R.string.metadata_edit_invalid_content, Toast.LENGTH_LONG).show();
            return;
        }
        // The content check runs first, so only the first failing check is reported.
        if (!fragment.verifyTrackNo()) {
            Toast.makeText(this, R.string.metadata_edit_invalid_track_no, Toast.LENGTH_LONG).show();
            return;
        }
        // When canSaveData is false, nothing is saved and no message is shown.
        if (fragment.canSaveData()) {
            fragment.save();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.metadata_edit_activity);

        Intent intent = getIntent();
        Uri uri = getContentUri(intent);
        // Without a Uri no fragment is created and the screen closes at once.
        if (uri == null) {
            log.e("No content uri");
            finish();
            return;
        }

        // After recreation the fragment manager has already restored the fragment; adding a new
        // one would stack a second fragment.
        if (savedInstanceState != null) {
            mFragment = getSupportFragmentManager().findFragmentById(R.id.metadata_edit_container);
        } else {
            // An album Uri edits the whole album; a track Uri, or the media Uri of a single-track
            // album, edits one track.
            if (intent.hasExtra("jp.co.cytenex.CANDIDATE_VIEW")) {
                // A preview candidate wins over the Uri type.
                mFragment = new MetadataTrackPreviewFragment();
            } else if (MediaUriMatcher.getCode(uri) == MediaUriMatcher.UriCode.AUDIO_ALBUMS_ID) {
                mFragment = new AlbumMetadataEditFragment();
            } else {
                mFragment = new TrackMetadataEditFragment();
            }
            Bundle args = new Bundle();
            args.putParcelable("_uri", uri);
            // Defaults to false when the starting intent lacks the flag.
            args.putBoolean("jp.co.cytenex.CANDIDATE_SAVE", intent.getBooleanExtra("jp.co.cytenex.CANDIDATE_SAVE", false));
            mFragment.setArguments(args);
            // commit is asynchronous; the fragment gets its view after onCreate returns.
            getSupportFragmentManager().beginTransaction().add(R.id.metadata_edit_container, mFragment).commit();
        }

        View butSave = findViewById(R.id.metadata_edit_save);
        // The preview fragment is not a MetadataEditFragment, so its save button is hidden.
        if (mFragment instanceof MetadataEditFragment) {
            butSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
        } else {
            // The preview has its own update button.
            butSave.setVisibility(View.GONE);
        }
    }

    /**
     * A candidate delivered to the open screen replaces the intent the fragment reads and is
     * filled in over the loaded values.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaced first, so the fragment reads the new candidates from getIntent().
        setIntent(intent);
        // Before the fragment has a view, nothing is filled here; the stored intent is what the
        // fragment will read.
        if (mFragment instanceof MetadataEditFragment && mFragment.getView() != null) {
            ((MetadataEditFragment) mFragment).fillContent();
        }
    }
}
