/*
 * Gives a MediaDao whose read-only flag is set once construction finishes.
 */
package jp.co.cytenex.traxcore.db.dao.read;

import jp.co.cytenex.traxcore.db.dao.MediaDao;

/**
 * MediaDaoのRead権限版
 */
public class MediaReadDao extends MediaDao {

    /**
     * コンストラクタ
     */
    public MediaReadDao() {
        super();
        mIsReadOnly = true;
    }
}
