/*
 * Declares no members, so it behaves exactly as AlbumMediaFragment.
 */
package jp.co.cytenex.traxcore.library;

public class AudiobookMediaFragment extends AlbumMediaFragment
{
}
