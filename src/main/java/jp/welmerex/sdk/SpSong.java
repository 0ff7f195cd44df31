/*
 * Holds one song record parsed from a server response: text fields, counts, dates, lyrics flags
 * and, for package code, the decoded lyrics. The setters normalize input so the getters stay
 * predictable. Null strings become empty, null lyrics types become SpLyricsType.UNDEFINED, a null
 * restriction becomes SpLyricsRestriction.NONE and a negative daily count becomes 0. The date
 * setters copy only the instant into a Calendar that the song owns and reuse that Calendar on
 * later calls. SpSongListLoader's parser creates one instance per song element, fills it field by
 * field and attaches the lyrics when the element closes.
 */
package jp.welmerex.sdk;

import java.util.Calendar;
import java.util.Date;

/**
 * 楽曲データクラスです。
 */
public class SpSong {

    private String mLyricsId;
    private String mTitle;
    private String mArtistId;
    private String mArtist;
    private String mAlbum;
    /**
     * Stored as given, because setDuration does no range check, so a negative value survives.
     */
    private int mDuration;
    /**
     * Null until a release date is set; once it is created, later sets reuse the same Calendar
     * object.
     */
    private Calendar mReleaseDate;
    private String mComposer;
    private String mWriter;
    private String mJancode;
    private String mPostUserId;
    private String mPostUserName;
    private Calendar mPostDate;
    /**
     * Derived from the server's flag string by setKashimesseFlag(String), or set directly by the
     * boolean overload.
     */
    private boolean mKashimesse;
    private SpLyricsType mAvailableLyricsType;
    /**
     * Never null after construction, because setLyricsRestriction maps null to NONE.
     */
    private SpLyricsRestriction mRestriction;
    private int mDailyCount;
    /**
     * Only the relative order matters, and no range is enforced.
     */
    private int mOrder;
    private SpLyricsType mPrefferedLyricsType;
    /**
     * Null until the loader decodes lyrics at the end of a song element. It stays null when the
     * element lacked lyricsType or lyricsData.
     */
    private SpLyrics mLyrics;


    /**
     * コンストラクタ
     */
    public SpSong() {
        // The defaults go through the setters so the null-to-default rules live in one place.
        // mComposer and mWriter are not set here, so getComposer and getWriter return null until
        // their setters run, and both dates stay null.
        super();
        
        setLyricsId("");
        setTitle("");
        setArtistId("");
        setArtist("");
        setAlbum("");
        setJancode("");
        setPostUserId("");
        setPostUserName("");
        setAvailableLyricsType(null);
        setPrefferedLyricsType(null);
        setLyricsRestriction(null);

    }

    // 2999/12/31 は無効な日付を表す
    private static boolean isInvalidDate(final Calendar calendar) {
        // Calendar.MONTH counts from 0, so adding 1 lets December compare equal to 12. The fields
        // are read in the Calendar's own time zone, so the result depends on that zone.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return ((year == 2999) && (month == 12) && (day == 31));
    }

    /**
     * アルバム名を取得します。
     *
     * @return アルバム名
     */
    public String getAlbum() {
        return mAlbum;
    }


    /**
     * アーティスト名を取得します。
     *
     * @return アーティスト名
     */
    public String getArtist() {
        return mArtist;
    }


    /**
     * アーティストIDを取得します。
     *
     * @return アーティストID
     */
    public String getArtistId() {
        return mArtistId;
    }


    /**
     * 利用可能な歌詞タイプを取得します。
     *
     * @return 歌詞タイプ
     */
    public SpLyricsType getAvailableLyricsType() {
        return mAvailableLyricsType;
    }


    /**
     * 作曲した人の名前を取得します。
     *
     * @return 作曲者名
     */
    public String getComposer() {
        return mComposer;
    }


    /**
     * 再生回数を取得します。
     *
     * @return 再生回数
     */
    public int getDailyCount() {
        return mDailyCount;
    }


    /**
     * 楽曲の長さを取得します。
     *
     * @return 楽曲の長さ
     */
    public int getDuration() {
        return mDuration;
    }

    
    /**
     * JANコードを取得します。
     *
     * @return JANコード
     */
    public String getJancode() {
        return mJancode;
    }


    /**
     * SyncPowerが内部で解析/保持する歌詞データを取得します。
     *
     * <p>
     * このメソッドはあくまで内部的に用いられることを想定しています。
     * </p>
     *
     * @return 解析済みの歌詞データ
     */
    SpLyrics getLyrics() {
        // Package-private; returns whatever SpLyricsDecoder.decode produced for this song, or
        // null.
        return mLyrics;
    }


    /**
     * 歌詞IDを取得します。
     *
     * <p>
     * 歌詞IDは歌詞一つごとに割り当てられる識別子です。
     * </p>
     *
     * @return 歌詞ID
     */
    public String getLyricsId() {
        return mLyricsId;
    }


    /**
     * 歌詞の取得制限を取得します。
     *
     * @return 取得制限
     */
    public SpLyricsRestriction getLyricsRestriction() {
        return mRestriction;
    }


    /**
     * 表示順を取得します。
     *
     * <p>
     * 並び替えで利用します。<br>
     * このメソッドから返された値は、順序がわかっているのであって、
     * この値自体に意味があるわけではありません。
     * </p>
     *
     * @return 表示順
     */
    public int getOrder() {
        return mOrder;
    }


    /**
     * 個人指定で追加された歌詞の投稿日付を取得します。
     *
     * @return 投稿日付
     */
    public Calendar getPostDate() {
        // Returns the stored Calendar, not a copy, so changing it changes this song, and a later
        // setPostDate call overwrites the instant in this same object.
        return mPostDate;
    }


    /**
     * 個人指定で追加された歌詞を投稿したユーザーのID を取得します。
     *
     * @return ユーザーID
     */
    String getPostUserId() {
        return mPostUserId;
    }


    /**
     * 個人指定で追加された歌詞を投稿したユーザーの名前を取得します。
     *
     * @return ユーザー名
     */
    public String getPostUserName() {
        return mPostUserName;
    }


    /**
     * ユーザーが指定した優先歌詞タイプを取得します。
     *
     * <p>
     * 指定されていない場合は SpLyricsType.UNDEFINED が返却されます。
     * </p>
     *
     * @return 歌詞タイプ
     */
    SpLyricsType getPrefferedLyricsType() {
        return mPrefferedLyricsType;
    }


    /**
     * リリース日を取得します。
     *
     * @return リリース日
     */
    public Calendar getReleaseDate() {
        // Same sharing rule as getPostDate: the returned Calendar is the stored one, and later
        // setReleaseDate calls update it in place.
        return mReleaseDate;
    }


    /**
     * 楽曲のタイトルを取得します。
     *
     * @return 楽曲のタイトル
     */
    public String getTitle() {
        return mTitle;
    }


    /**
     * 楽曲の作者の名前を取得します。
     *
     * @return 作者名
     */
    public String getWriter() {
        return mWriter;
    }


    /**
     * この曲がカシメ公開されているかを確認します。
     *
     * @return 「true」ならば、この曲はカシメ公開されています
     */
    public boolean hasKashimesse() {
        return mKashimesse;
    }


    /**
     * アルバム名をセットします。
     *
     * @param album
     *          アルバム名
     */
    public void setAlbum(String album) {
        // Null becomes the empty string, so getAlbum never returns null. The other string setters
        // follow the same rule.
        if (album == null) {
            mAlbum = "";
        } else {
            mAlbum = album;
        }
    }


    /**
     * アーティスト名をセットします。
     *
     * @param artist
     *          アーティスト名
     */
    public void setArtist(String artist) {
        if (artist == null) {
            mArtist = "";
        } else {
            mArtist = artist;
        }
    }


    /**
     * アーティストIDをセットします。
     *
     * @param artistId
     *          アーティストID
     */
    public void setArtistId(String artistId) {
        if (artistId == null) {
            mArtistId = "";
        } else {
            mArtistId = artistId;
        }
    }


    /**
     * 利用可能な歌詞タイプをセットします。
     *
     * @param type
     *          歌詞タイプ
     */
    public void setAvailableLyricsType(SpLyricsType type) {
        if (type == null) {
            mAvailableLyricsType = SpLyricsType.UNDEFINED;
        } else {
            mAvailableLyricsType = type;
        }
    }


    /**
     * 作曲者の名前をセットします。
     *
     * @param composer
     *          作曲者の名前
     */
    public void setComposer(String composer) {
        if (composer == null) {
            mComposer = "";
        } else {
            mComposer = composer;
        }
    }


    /**
     * 再生回数をセットします。
     *
     * @param count
     *          再生回数
     */
    public void setDailyCount(int count) {
        // Negative counts clamp to 0; for example, -3 is stored as 0 while 12 is stored as is.
        if (count < 0) {
            mDailyCount = 0;
        } else {
            mDailyCount = count;
        }
    }


    /**
     * 楽曲の長さをセットします。
     *
     * @param duration
     *          楽曲の長さ
     */
    public void setDuration(int duration) {
        mDuration = duration;
    }


    /**
     * JANコードをセットします。
     *
     * @param jancode
     *          JANコード
     */
    public void setJancode(String jancode) {
        if (jancode == null) {
            mJancode = "";
        } else {
            mJancode = jancode;
        }
    }


    /**
     * カシメ公開の状態をセットします。
     *
     * @param flag
     *          カシメ公開の状態
     */
    void setKashimesseFlag(String flag) {
        // Any value that SpUtils.isEmptyString reports empty, or exactly "0", gives false. Any
        // other text, such as "1", "true" or " 0" with a space, gives true.
        if (SpUtils.isEmptyString(flag) || "0".equals(flag)) {
            mKashimesse = false;
        } else {
            mKashimesse = true;
        }
    }


    /**
     * カシメ公開の状態をセットします。
     *
     * @param kashime
     *          カシメ公開の状態
     */
    public void setKashimesseFlag(boolean kashime) {
        mKashimesse = kashime;
    }


    /**
     * SyncPowerが内部で解析/保持する歌詞データを設定します。
     *
     * <p>
     * このメソッドはあくまで内部的に用いられることを想定しています。
     * </p>
     *
     * @param lyrics
     *          解析済みの歌詞データ
     */
    void setLyrics(SpLyrics lyrics) {
        // Called by the loader's parser after decoding; null is stored as is.
        mLyrics = lyrics;
    }


    /**
     * 歌詞IDをセットします。
     *
     * <p>
     * 歌詞IDは歌詞一つごとに割り当てられる識別子です。
     * </p>
     *
     * @param id
     *          歌詞ID
     */
    public void setLyricsId(String id) {
        if (id == null) {
            mLyricsId = "";
        } else {
            mLyricsId = id;
        }
    }


    /**
     * 取得制限をセットします。
     *
     * @param restriction
     *          制限の種類
     */
    public void setLyricsRestriction(SpLyricsRestriction restriction) {
        if (restriction == null) {
            mRestriction = SpLyricsRestriction.NONE;
        } else {
            mRestriction = restriction;
        }
    }


    /**
     * 表示順をセットします。
     *
     * <p>
     * 並び替えで利用します。<br>
     * このメソッドにセットした値は、順序がわかっているのであって、
     * この値自体に意味があるわけではありません。
     * </p>
     *
     * @param order
     *          表示順
     */
    public void setOrder(int order) {
        mOrder = order;
    }


    /**
     * 個人指定で追加された歌詞の投稿日付をセットします。
     *
     * @param date
     *          投稿日付
     */
    public void setPostDate(Calendar date) {
        // Copies only the instant, not the argument's time zone, because the stored Calendar comes
        // from Calendar.getInstance() with the default zone. The caller's Calendar can change
        // afterwards without affecting this song.
        if (date == null) {
            mPostDate = null;
        } else {
            // Created lazily on the first non-null set and reused after that, so a Calendar
            // obtained earlier from getPostDate sees the new instant.
            if (mPostDate == null) {
                mPostDate = Calendar.getInstance();
            }
            mPostDate.setTimeInMillis(date.getTimeInMillis());
        }
    }


    /**
     * 個人指定で追加された歌詞の投稿日付をセットします。
     *
     * @param date
     *          投稿日付
     */
    public void setPostDate(Date date) {
        // Date overload with the same lazy-create and reuse rules as the Calendar version; null
        // clears the field.
        if (date == null) {
            mPostDate = null;
        } else {
            if (mPostDate == null) {
                mPostDate = Calendar.getInstance();
            }
            mPostDate.setTime(date);
        }
    }


    /**
     * 個人指定で追加された歌詞を投稿したユーザーのIDをセットします。
     *
     * @param userId
     *          ユーザーID
     */
    void setPostUserId(String userId) {
        if (userId == null) {
            mPostUserId = "";
        } else {
            mPostUserId = userId;
        }
    }


    /**
     * 個人指定で追加された歌詞を投稿したユーザーの名前をセットします。
     *
     * @param userName
     *          ユーザー名
     */
    public void setPostUserName(String userName) {
        if (userName == null) {
            mPostUserName = "";
        } else {
            mPostUserName = userName;
        }
    }


    /**
     * ユーザーが指定した優先歌詞タイプをセットします。
     *
     * <p>
     * null の場合は SpLyricsType.UNDEFINED がセットされます。
     * </p>
     *
     * @param type
     *          歌詞タイプ
     */
    void setPrefferedLyricsType(SpLyricsType type) {
        // Null maps to UNDEFINED, which is what the constructor stores and what
        // getPrefferedLyricsType reports when the server sent no preferred type.
        if (type == null) {
            mPrefferedLyricsType = SpLyricsType.UNDEFINED;
        } else {
            mPrefferedLyricsType = type;
        }
    }


    /**
     * リリース日をセットします。
     *
     * @param date
     *          リリース日
     */
    public void setReleaseDate(Calendar date) {
        // Same copy-the-instant and reuse rule as setPostDate(Calendar).
        if (date == null) {
            mReleaseDate = null;
        } else {
            if (mReleaseDate == null) {
                mReleaseDate = Calendar.getInstance();
            }
            mReleaseDate.setTimeInMillis(date.getTimeInMillis());
        }
    }


    /**
     * リリース日をセットします。
     *
     * @param date
     *          リリース日
     */
    public void setReleaseDate(Date date) {
        if (date == null) {
            mReleaseDate = null;
        } else {
            if (mReleaseDate == null) {
                mReleaseDate = Calendar.getInstance();
            }
            mReleaseDate.setTime(date);
        }
    }


    /**
     * タイトルをセットします。
     *
     * @param title
     *          タイトル
     */
    public void setTitle(String title) {
        if (title == null) {
            mTitle = "";
        } else {
            mTitle = title;
        }
    }


    /**
     * 作者の名前をセットします。
     *
     * @param writer
     *          作者名
     */
    public void setWriter(String writer) {
        if (writer == null) {
            mWriter = "";
        } else {
            mWriter = writer;
        }
    }

}
