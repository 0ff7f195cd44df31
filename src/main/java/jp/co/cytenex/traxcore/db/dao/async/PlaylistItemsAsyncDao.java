/*
 * Runs the same DAO as PlaylistItemsDao, with the inherited isAsync flag set.
 */
package jp.co.cytenex.traxcore.db.dao.async;

import jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao;

public class PlaylistItemsAsyncDao extends PlaylistItemsDao {

  public PlaylistItemsAsyncDao() {
    super();
    isAsync = true;
  }

}
