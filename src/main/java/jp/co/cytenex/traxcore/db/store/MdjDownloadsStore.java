/*
 * Only names the mdj_downloads table; it has no URIs or MIME types and takes its columns from
 * MdjDownloadsColumns.
 */
package jp.co.cytenex.traxcore.db.store;

public class MdjDownloadsStore implements MdjDownloadsColumns {
	public static final String TABLE_NAME = "mdj_downloads";
}
