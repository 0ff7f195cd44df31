/*
 * Wraps an ArrayList of SpSong and forwards every List operation to it. It also carries response
 * metadata: a name, a timestamp, matched and returned counts, and a search period. The metadata is
 * independent of the list contents, and nothing keeps the returned count equal to size(). Date
 * setters copy the instant into Calendars the list owns, and count setters clamp negatives to 0.
 * SpSongListLoader's parser builds one instance per response, adds songs as their elements open
 * and reaches the backing ArrayList through getSongList to pre-size it.
 */
package jp.welmerex.sdk;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * 楽曲のリストクラスです。
 *
 * <p>
 * SyncPowerサーバーがレスポンスとして返す楽曲データのリストクラスです。<br>
 * リストに含まれるアイテムはSyncPowerの楽曲データを表すクラス、SpSongのインスタンスです。
 * </p>
 */
public class SpSongList implements List<SpSong> {

    /**
     * Always an ArrayList, because the constructors create one. SpSongListLoader casts
     * getSongList() to ArrayList, so holding any other List type here would break that cast.
     */
    private List<SpSong> mSongs;
    /**
     * Never null after construction, because setName maps null to the empty string.
     */
    private String mName;
    /**
     * Response timestamp; null until setTimeStamp receives a non-null value.
     */
    private Calendar mDate;
    /**
     * Total number of matches for the same query on the server, which can exceed the number of
     * songs held here; never negative.
     */
    private int mMatchtedCount;
    /**
     * Count the server reported as returned; never negative and kept separate from size().
     */
    private int mReturnedCount;
    private Calendar mStartPeriod;
    private Calendar mEndPeriod;


    /**
     * コンストラクタです。
     */
    public SpSongList() {
        // Starts with capacity 0, so the first add makes the ArrayList grow; the loader pre-sizes
        // it once it reads returnedCount.
        this(0);
    }


    /**
     * コンストラクタです。
     *
     * @param capacity
     *          リストの容量
     */
    public SpSongList(int capacity) {
        super();

        mSongs = new ArrayList<SpSong>(capacity);
        setName("");
    }


    /**
     * コンストラクタです。
     *
     * @param collection
     *          楽曲データの集合
     */
    public SpSongList(Collection<? extends SpSong> collection) {
        super();
        
        // Copies the collection's element references into a new ArrayList, so later changes to the
        // collection do not affect this list. A null collection makes the ArrayList constructor
        // throw NullPointerException.
        mSongs = new ArrayList<SpSong>(collection);
        setName("");
    }


    /* (非 Javadoc)
     * @see java.util.List#add(int, java.lang.Object)
     */
    @Override
    public void add(int location, SpSong object) {
        // This and every other List method forward straight to mSongs, so index bounds, null
        // elements and exceptions follow ArrayList behaviour.
        mSongs.add(location, object);
    }


    /* (非 Javadoc)
     * @see java.util.List#add(java.lang.Object)
     */
    @Override
    public boolean add(SpSong object) {
        return mSongs.add(object);
    }


    /* (非 Javadoc)
     * @see java.util.List#addAll(int, java.util.Collection)
     */
    @Override
    public boolean addAll(int location, Collection<? extends SpSong> collection) {
        return mSongs.addAll(location, collection);
    }


    /* (非 Javadoc)
     * @see java.util.List#addAll(java.util.Collection)
     */
    @Override
    public boolean addAll(Collection<? extends SpSong> collection) {
        return mSongs.addAll(collection);
    }


    /* (非 Javadoc)
     * @see java.util.List#clear()
     */
    @Override
    public void clear() {
        mSongs.clear();
    }


    /* (非 Javadoc)
     * @see java.util.List#contains(java.lang.Object)
     */
    @Override
    public boolean contains(Object object) {
        // Membership and index lookups rely on SpSong.equals, and SpSong defines no equals, so
        // songs match by identity.
        return mSongs.contains(object);
    }


    /* (非 Javadoc)
     * @see java.util.List#containsAll(java.util.Collection)
     */
    @Override
    public boolean containsAll(Collection<?> collection) {
        return mSongs.containsAll(collection);
    }


    /* (非 Javadoc)
     * @see java.util.List#get(int)
     */
    @Override
    public SpSong get(int location) {
        return mSongs.get(location);
    }


    /**
     * 検索範囲の終了時刻を取得します。
     *
     * @return 検索範囲の終了時刻
     */
    public Calendar getEndPeriod() {
        return mEndPeriod;
    }


    /**
     * どれだけ一致する楽曲があるかを数を取得します。
     *
     * <p>
     * この値は、同条件でSyncPowerサーバーから取得できる楽曲の合計数となります。
     * </p>
     *
     * @return 条件に一致した楽曲の合計
     */
    public int getMatchedCount() {
        return mMatchtedCount;
    }


    /**
     * このリストの名前を取得します。
     *
     * @return リストの名前
     */
    public String getName() {
        return mName;
    }


    /**
     * どれだけ楽曲をレスポンスとして取得できたかの数を取得します。
     *
     * @return レスポンスとして返された楽曲の数
     */
    public int getReturnedCount() {
        return mReturnedCount;
    }


    /**
     * 楽曲のリストを取得します。
     *
     * @return 楽曲のリスト
     */
    public List<SpSong> getSongList() {
        // Returns the live backing list, not a copy, so changes made through it show up in this
        // SpSongList.
        return mSongs;
    }


    /**
     * 検索範囲の開始時刻を取得します。
     *
     * @return 検索範囲の開始時刻
     */
    public Calendar getStartPeriod() {
        return mStartPeriod;
    }


    /**
     * タイムスタンプを取得します。
     *
     * @return タイムスタンプ
     */
    public Calendar getTimeStamp() {
        return mDate;
    }


    /* (非 Javadoc)
     * @see java.util.List#indexOf(java.lang.Object)
     */
    @Override
    public int indexOf(Object object) {
        return mSongs.indexOf(object);
    }


    /* (非 Javadoc)
     * @see java.util.List#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        return mSongs.isEmpty();
    }


    /* (非 Javadoc)
     * @see java.util.List#iterator()
     */
    @Override
    public Iterator<SpSong> iterator() {
        // Iterators and subList are views of mSongs and fail fast if the list is structurally
        // changed outside them.
        return mSongs.iterator();
    }


    /* (非 Javadoc)
     * @see java.util.List#lastIndexOf(java.lang.Object)
     */
    @Override
    public int lastIndexOf(Object object) {
        return mSongs.lastIndexOf(object);
    }


    /* (非 Javadoc)
     * @see java.util.List#listIterator()
     */
    @Override
    public ListIterator<SpSong> listIterator() {
        return mSongs.listIterator();
    }


    /* (非 Javadoc)
     * @see java.util.List#listIterator(int)
     */
    @Override
    public ListIterator<SpSong> listIterator(int location) {
        return mSongs.listIterator(location);
    }


    /* (非 Javadoc)
     * @see java.util.List#remove(int)
     */
    @Override
    public SpSong remove(int location) {
        return mSongs.remove(location);
    }


    /* (非 Javadoc)
     * @see java.util.List#remove(java.lang.Object)
     */
    @Override
    public boolean remove(Object object) {
        return mSongs.remove(object);
    }


    /* (非 Javadoc)
     * @see java.util.List#removeAll(java.util.Collection)
     */
    @Override
    public boolean removeAll(Collection<?> collection) {
        return mSongs.removeAll(collection);
    }


    /* (非 Javadoc)
     * @see java.util.List#retainAll(java.util.Collection)
     */
    @Override
    public boolean retainAll(Collection<?> collection) {
        return mSongs.retainAll(collection);
    }


    /* (非 Javadoc)
     * @see java.util.List#set(int, java.lang.Object)
     */
    @Override
    public SpSong set(int location, SpSong object) {
        return mSongs.set(location, object);
    }


    /**
     * 検索範囲の終了時刻をセットします。
     *
     * @param end
     *          検索範囲の終了時刻
     */
    public void setEndPeriod(Calendar end) {
        // Copies only the instant into a Calendar owned by this list, created on first use and
        // reused after that. A Calendar returned earlier by getEndPeriod therefore changes in
        // place.
        if (end == null) {
            mEndPeriod = null;
        } else {
            if (mEndPeriod == null) {
                mEndPeriod = Calendar.getInstance();
            }
            mEndPeriod.setTimeInMillis(end.getTimeInMillis());
        }
    }


    /**
     * 検索範囲の終了時刻をセットします。
     *
     * @param end
     *          検索範囲の終了時刻
     */
    public void setEndPeriod(Date end) {
        if (end == null) {
            mEndPeriod = null;
        } else {
            if (mEndPeriod == null) {
                mEndPeriod = Calendar.getInstance();
            }
            mEndPeriod.setTime(end);
        }
    }


    /**
     * どれだけ一致する楽曲があるかを数をセットします。
     *
     * <p>
     * 負の値は0として扱われます。
     * </p>
     *
     * @param matched
     *          条件に一致した楽曲の合計
     */
    public void setMatchedCount(int matched) {
        // Negative input clamps to 0; for example, -1 is stored as 0 and 240 as 240.
        if (matched < 0) {
            mMatchtedCount = 0;
        } else {
            mMatchtedCount = matched;
        }
    }


    /**
     * このリストの名前をセットします。
     *
     * @param name
     *          リストの名前
     */
    public void setName(String name) {
        if (name == null) {
            mName = "";
        } else {
            mName = name;
        }
    }


    /**
     * どれだけ楽曲をレスポンスとして取得できたかの数をセットします。
     *
     * <p>
     * 負の値は0として扱われます。
     * </p>
     *
     * @param returned
     *          レスポンスとして返された楽曲の数
     */
    public void setReturnedCount(int returned) {
        if (returned < 0) {
            mReturnedCount = 0;
        } else {
            mReturnedCount = returned;
        }
    }


    /**
     * 検索範囲の開始時刻をセットします。
     *
     * @param start
     *          検索範囲の開始時刻
     */
    public void setStartPeriod(Calendar start) {
        if (start == null) {
            mStartPeriod = null;
        } else {
            if (mStartPeriod == null) {
                mStartPeriod = Calendar.getInstance();
            }
            // Same lazy-create and copy-the-instant rule as setEndPeriod.
            mStartPeriod.setTimeInMillis(start.getTimeInMillis());
        }
    }


    /**
     * 検索範囲の開始時刻をセットします。
     *
     * @param start
     *          検索範囲の開始時刻
     */
    public void setStartPeriod(Date start) {
        if (start == null) {
            mStartPeriod = null;
        } else {
            if (mStartPeriod == null) {
                mStartPeriod = Calendar.getInstance();
            }
            mStartPeriod.setTime(start);
        }
    }


    /**
     * タイムスタンプをセットします。
     *
     * @param timestamp
     *          タイムスタンプ
     */
    public void setTimeStamp(Calendar timestamp) {
        // Same lazy-create and copy-the-instant rule as the period setters; null clears the
        // timestamp.
        if (timestamp == null) {
            mDate = null;
        } else {
            if (mDate == null) {
                mDate = Calendar.getInstance();
            }
            mDate.setTimeInMillis(timestamp.getTimeInMillis());
        }
    }


    /**
     * タイムスタンプをセットします。
     *
     * @param timestamp
     *          タイムスタンプ
     */
    public void setTimeStamp(Date timestamp) {
        if (timestamp == null) {
            mDate = null;
        } else {
            if (mDate == null) {
                mDate = Calendar.getInstance();
            }
            mDate.setTime(timestamp);
        }
    }


    /* (非 Javadoc)
     * @see java.util.List#size()
     */
    @Override
    public int size() {
        return mSongs.size();
    }


    /* (非 Javadoc)
     * @see java.util.List#subList(int, int)
     */
    @Override
    public List<SpSong> subList(int start, int end) {
        return mSongs.subList(start, end);
    }


    /* (非 Javadoc)
     * @see java.util.Collection#toArray()
     */
    @Override
    public Object[] toArray() {
        return mSongs.toArray();
    }


    /* (非 Javadoc)
     * @see java.util.Collection#toArray(T[])
     */
    @Override
    public <T> T[] toArray(T[] array) {
        // Follows ArrayList: the given array is filled if it is large enough, otherwise a new
        // array of the same runtime type is returned.
        return mSongs.toArray(array);
    }

}
