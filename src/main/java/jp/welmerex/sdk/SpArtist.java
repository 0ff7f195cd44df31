/*
 * Mutable value object for one artist. Its id and name are never null, because both start empty
 * and the setters turn null into an empty string; its int order defaults to 0.
 */
package jp.welmerex.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * <p>アーティスト情報を保持する値オブジェクトです。</p>
 */
public class SpArtist {
    @NonNull private String mId    = "";
    @NonNull private String mName  = "";

    /**
     * Order is stored as given; no range is enforced.
     */
    private int mOrder;

    public SpArtist() {
        super();
    }

    /**
     * <p>アーティストIDを取得します。</p>
     *
     * @return アーティストIDを返します。
     */
    @NonNull
    public String getId() {
        return mId;
    }

    /**
     * <p>アーティスト名を取得します。</p>
     *
     * @return アーティスト名を返します。
     */
    @NonNull
    public String getName() {
        return mName;
    }

    /**
     * <p>アーティストの配置順を取得します。</p>
     *
     * @return アーティストの配置順を返します。
     */
    public int getOrder() {
        return mOrder;
    }

    /**
     * <p>アーティストIDを設定します。</p>
     *
     * @param id アーティストID
     */
    public void setId(@Nullable final String id) {
        mId = (id == null) ? "" : id;
    }

    /**
     * <p>アーティスト名を設定します。</p>
     *
     * @param name アーティスト名
     */
    public void setName(@Nullable final String name) {
        mName = (name == null) ? "" : name;
    }

    /**
     * <p>アーティストの配置順を設定します。</p>
     *
     * @param order アーティストの配置順
     */
    public void setOrder(final int order) {
        mOrder = order;
    }
}
