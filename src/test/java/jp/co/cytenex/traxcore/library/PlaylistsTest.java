package jp.co.cytenex.traxcore.library;

import static jp.co.cytenex.traxcore.library.LibraryFixture.rows;
import static jp.co.cytenex.traxcore.library.LibraryFixture.settle;
import static jp.co.cytenex.traxcore.library.LibraryFixture.tap;
import static jp.co.cytenex.traxcore.library.LibraryFixture.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valrovex.musicplayer.TangoLibraryActivity;

import java.util.List;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.store.PlaylistsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: playlists made and filled from the playlists screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    private LibraryFixture lib;

    @Before
    public void fill() throws Exception {
        lib = new LibraryFixture();
        lib.addTrack("Alpha", "Ann", "First", null, null, 1);
        lib.addTrack("Beta", "Ann", "First", null, null, 2);
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void createRefusesAnEmptyNameThenListsThePlaylist() {
        TangoLibraryActivity act = lib.open(new Intent().setData(PlaylistsStore.CONTENT_URI)).get();
        act.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(R.id.create_playlist));
        settle();
        DialogFragment f = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("create_new_playlist");
        AlertDialog dialog = (AlertDialog) f.getDialog();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        EditText name = dialog.findViewById(R.id.playlist_name);
        name.setText("   ");
        assertFalse(ok.isEnabled());
        name.setText("Mix");
        assertTrue(ok.isEnabled());
        ok.performClick();
        settle();
        List<String> rows = rows(act);
        assertEquals("Mix/Empty", rows.get(6));
        try (android.database.Cursor c = act.getContentResolver().query(PlaylistsStore.CONTENT_URI, null,
                "name=?", new String[] {"Mix"}, null)) {
            assertEquals(1, c.getCount());
        }
        tap(act, 6);
        assertEquals(PlaylistItemsFragment.class, top(act).getClass());
        assertTrue(top(act).getListView() instanceof jp.co.cytenex.traxcore.widget.TouchListView);
    }
}
