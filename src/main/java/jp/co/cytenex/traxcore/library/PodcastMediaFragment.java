/*
 * Reuses AlbumMediaFragment unchanged and adds no members of its own.
 */
package jp.co.cytenex.traxcore.library;

public class PodcastMediaFragment extends AlbumMediaFragment {

}
