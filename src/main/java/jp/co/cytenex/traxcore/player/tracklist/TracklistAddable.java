/*
 * Implementations split adding tracks into an immediate step and an asynchronous step.
 */
package jp.co.cytenex.traxcore.player.tracklist;

public interface TracklistAddable {

    public void addAsync(WritableAsyncTrackList trackList);

    public void addImmediate(WritableAsyncTrackList trackList);

}
