package jp.welmerex.sdk;

/** This class represents the file data of LSY file */
class SpLsyLyrics extends SpTxtLyrics
{
    /**
     * There is one time per entry of lines, at the same index.
     */
    public int[] times;

    SpLsyLyrics()
    {
        this.type = SpLyricsType.LSY;
    }
}
