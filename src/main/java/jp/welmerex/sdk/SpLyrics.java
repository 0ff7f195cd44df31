package jp.welmerex.sdk;

/**
 * This class represents the file data of the lyrics file.
 */
abstract class SpLyrics
{
    /** The lyrics file type. */
    public SpLyricsType type;

    /** The text lines. */
    public String[] lines;

    SpLyrics()
    {
        // SpLsyLyrics replaces this with LSY in its own constructor.
        this.type = SpLyricsType.UNDEFINED;
    }
}
