/*
 * Calls a video fragment must answer: start playback, and take a resumed flag.
 */
package jp.co.cytenex.traxcore.player.video;

public interface NowVideoFragment {
    void initializePlayerAndPlay();
    void setResumed(boolean resumed);
}
