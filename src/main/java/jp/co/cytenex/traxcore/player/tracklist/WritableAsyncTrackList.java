/*
 * Target that addable implementations write into: they insert with addFirst or addLast, pick the
 * current track, call notifyChanges after inserts and notifyAddingFailed when nothing can be
 * added, and toggle setLoaded around background loading.
 */
package jp.co.cytenex.traxcore.player.tracklist;

import jp.co.cytenex.traxcore.player.Track;

public interface WritableAsyncTrackList {

    public Track getTrack(final int position);

    public void notifyChanges();

    public void notifyAddingFailed();

    public boolean isCurrentTrackSet();

    public boolean setCurrentTrack(int position);

    public boolean setCurrentTrack(Track currentTrack);

    public boolean setCurrentTrack(Track track, final boolean notifyChanges);

    public void addFirst(Track track);

    public void addLast(Track track);

    public void addTo(Track track, int insertPosition);

    public void setLoaded(final boolean isLoaded);


}
