/*
 * Renders decoded lyrics in an SpLyricsView and checks which line's highlight layer is visible at
 * given play positions, and how size, colour and gravity settings reach the line views. The
 * helpers rely on the view's layout: its first child holds the line list at index 1, and each line
 * holds a base text at 0 and an over text at 1. show() passes raw bytes to the decoder, with no
 * Base64, and hands the result over in an SpSong.
 */
package jp.welmerex.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SpLyricsView given decoded lyrics follows the play position and the lyrics settings. */
@RunWith(RobolectricTestRunner.class)
public class SpLyricsViewTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SpLyricsView view = new SpLyricsView(context);

    private LinearLayout lines() {
        // These child indexes follow the view's layout, so a change in that layout breaks every
        // helper here.
        return (LinearLayout) ((ViewGroup) view.getChildAt(0)).getChildAt(1);
    }

    /** The highlighted (over) text of line i; it is shown only while the line is active. */
    private TextView over(int i) {
        return (TextView) ((ViewGroup) lines().getChildAt(i)).getChildAt(1);
    }

    private void show(SpLyricsType type, byte[] data) throws SpDataError {
        SpSong song = new SpSong();
        song.setLyrics(SpLyricsDecoder.decode(type, data));
        view.setSong(song);
    }

    @Test
    public void wsyLyricsHighlightTheLineAndWordsOfThePlayPosition() throws Exception {
        show(SpLyricsType.WSY, SpLyricsDecoderTest.WSY_XML.getBytes(StandardCharsets.UTF_8));

        view.setPosition(1400); // "world" starts: "Hello " is sung
        assertEquals(View.VISIBLE, over(0).getVisibility());
        assertEquals(View.GONE, over(1).getVisibility());
        // The paint copies the anti-alias flag and text size, so its measure matches the width
        // that the view clips the over text to.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(over(0).getTextSize());
        assertEquals((int) paint.measureText("Hello "), over(0).getMaxWidth());

        view.setPosition(3200);
        assertEquals(View.GONE, over(0).getVisibility());
        assertEquals(View.VISIBLE, over(1).getVisibility());
    }

    @Test
    public void lsyLinesLastUntilTheNextLineAndTxtIsNeverHighlighted() throws Exception {
        show(SpLyricsType.LSY, SpLyricsDecoderTest.lsy(0, 0, new int[] {1000, 5000},
                new String[] {"one", "two"}));
        view.setPosition(4990);
        assertEquals(View.VISIBLE, over(0).getVisibility());
        assertEquals(View.GONE, over(1).getVisibility());
        view.setPosition(999);
        assertEquals(View.GONE, over(0).getVisibility());

        // TXT lyrics carry no times, so no line is ever active.
        show(SpLyricsType.TXT, "one\ntwo".getBytes(StandardCharsets.UTF_8));
        view.setPosition(0);
        assertEquals(View.GONE, over(0).getVisibility());
        assertEquals(View.GONE, over(1).getVisibility());
    }

    @Test
    public void lyricsSettingsChangeHowLinesAreDrawn() throws Exception {
        show(SpLyricsType.TXT, "one\ntwo".getBytes(StandardCharsets.UTF_8));
        // What NowPlayingFragment.styleLyricsView applies: size, colour pair, alignment.
        view.setTextSize(20);
        // The first colour goes to the base text and the second to the over text, as the
        // assertions below show.
        view.setTextColorPair(0xFFF3F3F3, 0xFF00FF00);
        view.setGravity(Gravity.CENTER);

        TextView base = (TextView) ((ViewGroup) lines().getChildAt(1)).getChildAt(0);
        // The size 20 is in sp, so the expected pixels come from the display metrics; the 0.01
        // tolerance allows for float rounding.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                context.getResources().getDisplayMetrics());
        assertEquals(px, base.getTextSize(), 0.01f);
        assertEquals(0xFFF3F3F3, base.getCurrentTextColor());
        assertEquals(0xFF00FF00, over(1).getCurrentTextColor());
        // Gravity.CENTER also holds vertical bits, so the mask keeps only the horizontal part for
        // the comparison.
        assertEquals(Gravity.CENTER_HORIZONTAL, lines().getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }
}
