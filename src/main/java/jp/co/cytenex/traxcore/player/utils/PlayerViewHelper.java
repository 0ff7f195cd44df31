/*
 * Static helpers keep the player's buttons in step with the PlaybackService track list. The repeat
 * mode is shown by making one of three buttons visible, the shuffle button's checked state mirrors
 * the list, and play and pause swap visibility. onClickRepeatButtons both changes the mode in the
 * service and updates the buttons, while showActualRepeatButton only reads the mode.
 */
package jp.co.cytenex.traxcore.player.utils;

import android.view.View;
import android.widget.ImageButton;

import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.player.TrackList;
import jp.co.cytenex.traxcore.widget.CheckableImageButton;

/**
 * Helper class for some view operations inside Players views and fragments.
 * It holds some repeated code lines that is used inside player classes
 */
public class PlayerViewHelper {

    public static void onClickRepeatButtons(PlaybackService playbackService,
            ImageButton dontRepeat, ImageButton repeatCurrent,
            ImageButton repeatAll) {
        // Cycles DONT_REPEAT to REPEAT_CURRENT to REPEAT_ALL and back to DONT_REPEAT. The buttons
        // follow the chosen value instead of rereading the list. The service and its track list
        // are used without null checks, so both must be non-null.
        switch (playbackService.getTrackList()
                               .getRepeat()) {
            case DONT_REPEAT:
                playbackService.setRepeat(TrackList.RepeatType.REPEAT_CURRENT);
                showRepeatCurrent(dontRepeat, repeatCurrent, repeatAll);
                break;

            case REPEAT_CURRENT:
                playbackService.setRepeat(TrackList.RepeatType.REPEAT_ALL);
                showRepeatAll(dontRepeat, repeatCurrent, repeatAll);
                break;

            case REPEAT_ALL:
                playbackService.setRepeat(TrackList.RepeatType.DONT_REPEAT);
                showDontRepeat(dontRepeat, repeatCurrent, repeatAll);
                break;

            default:
                break;
        }
    }

    /**
     * Sets correct visibility on Play/Pause button
     * @param isPlaying parameter with actual mediaPlayer playing state
     */
    public static void setPlayPauseButtonVisibility(View play, View pause,
            boolean isPlaying) {
        // INVISIBLE rather than GONE keeps the hidden button's layout space, so the two buttons do
        // not shift when they swap.
        if (isPlaying) {
            pause.setVisibility(View.VISIBLE);
            play.setVisibility(View.INVISIBLE);

        } else {
            play.setVisibility(View.VISIBLE);
            pause.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The button visibility is based on actual Repeat State from Tracklist
     */
    public static void showActualRepeatButton(PlaybackService playbackService,
            ImageButton dontRepeat, ImageButton repeatCurrent,
            ImageButton repeatAll) {
        // Only reads the mode and sets visibility; an unlisted repeat value leaves the buttons
        // untouched.
        switch (playbackService.getTrackList()
                               .getRepeat()) {
            case DONT_REPEAT:
                showDontRepeat(dontRepeat, repeatCurrent, repeatAll);
                break;

            case REPEAT_CURRENT:
                showRepeatCurrent(dontRepeat, repeatCurrent, repeatAll);
                break;

            case REPEAT_ALL:
                showRepeatAll(dontRepeat, repeatCurrent, repeatAll);
                break;

            default:
                break;
        }
    }

    public static void showActualStateSuffleButton(
            PlaybackService playbackService, CheckableImageButton shuffle) {
        // A null service or track list shows shuffle as off.
        boolean isShuffle = playbackService != null
                && playbackService.getTrackList() != null ? playbackService
                .getTrackList().isShuffle() : false;

        shuffle.setChecked(isShuffle);
    }

    public static void showDontRepeat(ImageButton dontRepeat,
            ImageButton repeatCurrent, ImageButton repeatAll) {
        // Each of the three show methods leaves one button VISIBLE and the other two GONE, so the
        // hidden ones take no layout space.
        dontRepeat.setVisibility(View.VISIBLE);
        repeatCurrent.setVisibility(View.GONE);
        repeatAll.setVisibility(View.GONE);
    }

    public static void showRepeatAll(ImageButton dontRepeat,
            ImageButton repeatCurrent, ImageButton repeatAll) {
        dontRepeat.setVisibility(View.GONE);
        repeatCurrent.setVisibility(View.GONE);
        repeatAll.setVisibility(View.VISIBLE);
    }

    public static void showRepeatCurrent(ImageButton dontRepeat,
            ImageButton repeatCurrent, ImageButton repeatAll) {
        dontRepeat.setVisibility(View.GONE);
        repeatCurrent.setVisibility(View.VISIBLE);
        repeatAll.setVisibility(View.GONE);
    }

}
