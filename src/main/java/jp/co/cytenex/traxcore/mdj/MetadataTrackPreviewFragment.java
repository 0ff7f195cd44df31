/*
 * Shows a metadata candidate passed in the host activity's intent, writing its title, artists,
 * album, track position and artwork into views looked up on the activity. Its button opens
 * MetadataEditActivity with the same candidate and URI and the candidate-save flag set to true,
 * then closes this activity.
 */
package jp.co.cytenex.traxcore.mdj;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.cytenex.traxcore.R;

public class MetadataTrackPreviewFragment extends Fragment {

    /**
     * Stays null when the intent has no candidate; then no view is filled and the button gets no
     * listener.
     */
    private MetadataCandidate candidate;
    private Uri uri;

    private void setText(int resourceId, String value)
    {
        // Null fields show as empty text rather than "null".
        if(value == null)
            value = "";

        ((TextView)getActivity().findViewById(resourceId)).setText(value);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads the activity intent instead of fragment arguments and finds views through the
        // activity, so the fragment layout must already be in the activity's view tree.
        Intent intent = getActivity().getIntent();
        uri = intent.getParcelableExtra("_uri");
        candidate = intent.getParcelableExtra("jp.co.cytenex.CANDIDATE_VIEW");
        if(candidate == null)
            return;

        setText(R.id.title, candidate.title);
        setText(R.id.track_artist, candidate.artist);
        setText(R.id.album, candidate.album);
        setText(R.id.album_artist, candidate.albumArtist);
        // Shown as number and total, e.g. 3 and 12 give "3/12".
        setText(R.id.track_number, candidate.trackNo + "/" + candidate.albumTrackCount);

        // Artwork is loaded only when a URL exists, using a loader that does not cache.
        if(candidate.artworkUrl != null)
            MdjImageLoader.
                    createUncachedLoader(getActivity()).
                        displayImage(candidate.artworkUrl, (ImageView)getActivity().findViewById(R.id.album_art));

        Button button = (Button)getActivity().findViewById(R.id.update_data);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MetadataEditActivity.class);
                intent.setAction("jp.co.cytenex.UPDATE_TRACK");
                intent.putExtra("jp.co.cytenex.CANDIDATE_EDIT", candidate);
                intent.putExtra("_uri", uri);
                intent.putExtra("jp.co.cytenex.CANDIDATE_SAVE", true);
                // Finishing after the start takes the preview off the back stack.
                getActivity().startActivity(intent);
                getActivity().finish();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_metadata_preview_track, null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
