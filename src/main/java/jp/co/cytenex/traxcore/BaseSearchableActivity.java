/*
 * Base activity extending MiniPlayerActivity that restarts itself on each new intent, can copy an
 * album's type onto an intent for album-media URIs, and forwards normal-mode switching to its list
 * fragment.
 */
package jp.co.cytenex.traxcore;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.AlbumDao;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.ui.ExtendedListFragment;
import jp.co.cytenex.traxcore.ui.phone.MiniPlayerActivity;

public class BaseSearchableActivity extends MiniPlayerActivity {
    protected final Logger log = new Logger(BaseSearchableActivity.class.getSimpleName(), true);

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        super.onNewIntent(intent);
        // setFlags replaces any flags the incoming intent had, and finish after startActivity
        // removes this instance so only the relaunched one remains.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    protected void setTypeToIntent(Context context, Intent intent, Uri uri) {
        switch (MediaUriMatcher.getCode(uri)) {
            case AUDIO_ALBUMS_ID_MEDIA: {
                // From Album
                Album album = AlbumDao.load(context, Long.valueOf(uri.getPathSegments().get(2)));
                if (album != null) {
                    intent.putExtra("type", album.getType().get());
                }
                break;
            }
        }
    }

    @Override
    public void switchToNormalMode() {
        // mFragment must be an ExtendedListFragment here, or the cast throws ClassCastException.
        super.switchToNormalMode();
        ((ExtendedListFragment) mFragment).switchToNormalMode();
    }
}
