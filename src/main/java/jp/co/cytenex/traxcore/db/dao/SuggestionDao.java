/*
 * Declares a Dao subclass that adds no members of its own.
 */
package jp.co.cytenex.traxcore.db.dao;

public class SuggestionDao extends Dao{
}
