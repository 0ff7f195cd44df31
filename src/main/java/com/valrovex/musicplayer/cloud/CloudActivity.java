/*
 * Lets the user link a Dropbox account and then start an upload into a folder they type. onCreate
 * wires the two buttons. If a token is already stored, onCreate also builds the shared Dropbox
 * client from it before refreshViews sets the screen state. linkAccount fetches a token off the UI
 * thread, saves it, rebuilds the client and refreshes the views. isLinked reads the same
 * preference, so the stored token alone decides which state the screen shows.
 */
package com.valrovex.musicplayer.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valrovex.musicplayer.R;
import com.valrovex.musicplayer.cloud.dropbox.DropboxAccountLink;
import com.valrovex.musicplayer.cloud.dropbox.DropboxClientFactory;
import com.valrovex.musicplayer.cloud.dropbox.UploadFilesToDropboxActivity;

import jp.co.cytenex.traxcore.Logger;

/**
 * Screen between the sidebar's Cloud row and the upload: links the Dropbox account, takes the
 * target folder and starts UploadFilesToDropboxActivity with it as "path_folder" ("/" and the
 * folder name). The access token of the linked account is kept in the "dropbox" preferences.
 */
public class CloudActivity extends Activity {
    private final Logger log = new Logger(CloudActivity.class.getSimpleName(), true);

    private static final String PREFERENCES = "dropbox";
    private static final String PREF_ACCESS_TOKEN = "access_token";

    private TextView mLinkStatus;
    private Button mLinkButton;
    private EditText mFolder;
    private Button mUploadButton;

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Linked only means a token is stored; whether Dropbox still accepts it is not checked here.
     */
    private boolean isLinked() {
        return getPrefs().getString(PREF_ACCESS_TOKEN, null) != null;
    }

    /**
     * Run after every change of link state: once linked, the link button disappears and the folder
     * field and upload button become usable.
     */
    private void refreshViews() {
        boolean linked = isLinked();
        mLinkStatus.setText(linked ? R.string.cloud_account_linked : R.string.cloud_account_not_linked);
        mLinkButton.setVisibility(linked ? View.GONE : View.VISIBLE);
        mFolder.setEnabled(linked);
        mUploadButton.setEnabled(linked);
    }

    private void linkAccount() {
        // Disabled while the request runs so a second tap cannot start a second link;
        // onPostExecute enables it again whatever the outcome.
        mLinkButton.setEnabled(false);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return DropboxAccountLink.link(DropboxClientFactory.getRequestConfig(), DropboxClientFactory.getHost());
                } catch (Exception ex) {
                    // Any failure becomes a null token, which onPostExecute reports as a failed
                    // link instead of crashing the background thread.
                    log.e(ex);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String accessToken) {
                mLinkButton.setEnabled(true);
                if (accessToken == null) {
                    Toast.makeText(CloudActivity.this, R.string.cloud_account_link_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                // The token is saved before the client is built, so a later onCreate can rebuild
                // the same client from the preferences.
                getPrefs().edit().putString(PREF_ACCESS_TOKEN, accessToken).apply();
                DropboxClientFactory.init(accessToken);
                refreshViews();
            }
        }.execute();
    }

    /**
     * Slashes around the name are dropped; a name that is empty then is refused.
     */
    private void startUpload() {
        // For example "  /music/ " becomes "music" and is sent as "/music"; inner slashes stay, so
        // "a/b/" gives "/a/b", while "///" ends empty.
        String folder = mFolder.getText().toString().trim().replaceAll("^/+|/+$", "");
        if (folder.length() == 0) {
            Toast.makeText(this, R.string.cloud_folder_empty, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, UploadFilesToDropboxActivity.class);
        intent.putExtra("path_folder", "/" + folder);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_activity);
        setTitle(R.string.cloud_dropbox);

        mLinkStatus = (TextView) findViewById(R.id.cloud_link_status);
        mLinkButton = (Button) findViewById(R.id.cloud_link_button);
        mFolder = (EditText) findViewById(R.id.cloud_folder);
        mUploadButton = (Button) findViewById(R.id.cloud_upload_button);

        mLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkAccount();
            }
        });
        mUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpload();
            }
        });

        // The client lives in a static field, so it is rebuilt here to exist whenever the screen
        // opens in the linked state.
        if (isLinked()) {
            DropboxClientFactory.init(getPrefs().getString(PREF_ACCESS_TOKEN, null));
        }
        refreshViews();
    }
}
