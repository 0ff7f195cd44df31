/*
 * Splash screen that waits two seconds, then makes sure storage read and write permission is held
 * before sending the user on. On Marshmallow and later it asks for any missing permission and
 * continues in onRequestPermissionsResult; earlier versions go straight on. Once permission is
 * granted, the flow records it in FileUtil, then opens provisioning if InfoDao.provision returns
 * false, the MDJ item list if the launch intent carries LAUNCH_FROM_WEB, and otherwise the library
 * page last saved in preferences. A denial instead slides up a panel whose button opens this app's
 * system settings and closes the splash.
 */
package com.valrovex.musicplayer;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import jp.co.cytenex.traxcore.db.dao.InfoDao;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.db.store.ArtistsStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.db.store.PlaylistsStore;
import jp.co.cytenex.util.FileUtil;

public class TangoStartActivity extends FragmentActivity {
    /**
     * Boolean intent extra key; it is also forwarded to the provision activity so the flag
     * survives that step.
     */
    public final static String LAUNCH_FROM_WEB = "launch_from_web";
    /**
     * Delay in milliseconds before the permission check and routing run.
     */
    private final int SPLASH_DISPLAY_LENGTH = 2000;
    private Button btnStoragePermissionSettings;
    private RelativeLayout rlStoragePermissionContainer;
    private TextView tvStoragePermissionDescription;
    // Storage Permissions variables
    private static final int REQUEST_STORAGE = 1;
    /**
     * Both permissions are requested together, but onRequestPermissionsResult only looks at the
     * first result, the read permission.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private boolean isLaunchedFromWeb() {
        // Returns false both when there is no intent and when the extra is absent.
        return getIntent() != null && getIntent().getBooleanExtra(LAUNCH_FROM_WEB, false);
    }

    /**
     * Used for web launches in place of the saved page: the library opens on media items of the
     * MDJ type, with reload_library set.
     */
    private void startBoughtList() {
        Intent intent = new Intent(this, TangoLibraryActivity.class);
        intent.putExtra("reload_library", true);
        intent.setData(MediaStore.CONTENT_URI);
        intent.putExtra("type", MediaStore.ItemType.MDJ.get());
        startActivity(intent);
    }

    private void startProvisionActivity() {
        Intent intent = new Intent(this, TangoProvisionActivity.class);
        intent.putExtra(LAUNCH_FROM_WEB, isLaunchedFromWeb());
        startActivity(intent);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tango_start);
        rlStoragePermissionContainer = (RelativeLayout) findViewById(R.id.storage_permission_container);
        tvStoragePermissionDescription = (TextView) findViewById(R.id.txt_storage_permission_description);
        btnStoragePermissionSettings = (Button) findViewById(R.id.btn_storage_permission_settings);
        // The Handler is created on the main thread, so the runnable runs on the UI thread once
        // SPLASH_DISPLAY_LENGTH has passed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runtime permissions exist only from API 23. The request below passes the literal
                // 1, which equals REQUEST_STORAGE, so its answer is handled in
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Marshmallow+

                    // Check if we have read/write permission
                    if (ContextCompat.checkSelfPermission(TangoStartActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(TangoStartActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Request storage permission
                        TangoStartActivity.this.requestPermissions(PERMISSIONS_STORAGE, 1);
                    } else { // permission already granted.
                        FileUtil.setStoragePermissionGranted(true);
                        // Provisioning comes before the web-launch and saved-page routes. Each
                        // branch returns, so only one activity is started.
                        if (!InfoDao.provision(TangoStartActivity.this)) {
                            startProvisionActivity();
                            return;
                        }

                        if (isLaunchedFromWeb()) {
                            startBoughtList();
                            return;
                        }

                        startApp();
                    }
                } else { // < Marshmallow, permission already granted.
                    FileUtil.setStoragePermissionGranted(true);
                    if (!InfoDao.provision(TangoStartActivity.this)) {
                        startProvisionActivity();
                        return;
                    }

                    if (isLaunchedFromWeb()) {
                        startBoughtList();
                        return;
                    }
                    startApp();
                }

            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, falls into the denial branch.
        // Only grantResults[0] is checked, so the write permission's result is ignored.
        if (requestCode == REQUEST_STORAGE) {
            // display message for denied storage permission request result.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FileUtil.setStoragePermissionGranted(true);
                if (!InfoDao.provision(TangoStartActivity.this)) {
                    startProvisionActivity();
                    return;
                }

                if (isLaunchedFromWeb()) {
                    startBoughtList();
                    return;
                }

                startApp();
            } else {
                FileUtil.setStoragePermissionGranted(false);
                // The transition has to begin before the visibility change, otherwise the panel
                // would appear without sliding in from the bottom.
                TransitionManager.beginDelayedTransition(rlStoragePermissionContainer, new Slide(Gravity.BOTTOM));
                rlStoragePermissionContainer.setVisibility(View.VISIBLE);
                // Joins two string resources with a space to form the explanation.
                tvStoragePermissionDescription.setText(getText(R.string.mediamonkey) + " " + getText(R.string.storage_permission_description));
                btnStoragePermissionSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                        // Closing the splash means it is not left waiting behind the settings
                        // screen. The permission flow only runs again when this activity is
                        // created anew.
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Reads "current_page" from the default shared preferences and falls back to 1 when it is
     * unset, which reaches the default branch. For example, a stored 9 opens music items with the
     * chaku_song extra, while 1 opens albums.
     */
    protected void startApp() {
        SharedPreferences pr = PreferenceManager.getDefaultSharedPreferences(this);
        int currentNavPage = pr.getInt("current_page", 1);

        final Intent intent = new Intent(this, TangoLibraryActivity.class);

        // Open the library view for the last selected page
        switch (currentNavPage) {
            case 3:
                intent.setData(MediaStore.CONTENT_URI);
                intent.putExtra("type", MediaStore.ItemType.MDJ.get());
                break;

            case 9:
                intent.setData(MediaStore.CONTENT_URI);
                intent.putExtra("type", MediaStore.ItemType.MUSIC.get());
                intent.putExtra("chaku_song", true);
                break;

            // The playlist page (4) and the artist page (2) set only a content URI, with no type
            // extra.
            case 4:
                intent.setData(PlaylistsStore.CONTENT_URI);
                break;

            case 5:
                intent.setData(MediaStore.CONTENT_URI);
                intent.putExtra("type", MediaStore.ItemType.VIDEO.get());
                break;

            case 2:
                intent.setData(ArtistsStore.CONTENT_URI);
                break;

            case 0:
                intent.setData(MediaStore.CONTENT_URI);
                intent.putExtra("type", MediaStore.ItemType.MUSIC.get());
                break;

            // Page 1 and any value not listed above open albums filtered to music.
            default:
                intent.setData(AlbumsStore.CONTENT_URI);
                intent.putExtra("type", MediaStore.ItemType.MUSIC.get());
                break;
        }
        startActivity(intent);
    }

}
