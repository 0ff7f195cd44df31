/*
 * Builds Track objects from stored Media records, numeric ids, property strings or bare URIs,
 * choosing the implementation from the media item type. Id lookups load the Media through MediaDao
 * and then go through the same type switch as direct Media input, while getFirstValidTrack drains
 * a list until one entry yields a track. A static counter hands out sequential track ids until
 * resetTrackId restarts it at zero.
 */
package jp.co.cytenex.traxcore.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.player.video.UnknownVideoTrack;
import jp.co.cytenex.traxcore.player.video.VideoTrack;

/**
 * Creates a unique instance of track.
 * 
 */
public class TrackFactory {

    private static final Logger log = new Logger(TrackFactory.class.getSimpleName(), true);

    private static long sCurrentId = 0;


    /**
     * Removes entries at index until one yields a track, so the list loses every skipped entry and
     * the chosen one. Returns null once the list is empty or no entry is left at index; an index
     * at or past the initial list size throws.
     */
    public static Track getFirstValidTrack(Context context, List<Media> list, int index) {
        Track track = null;
        while (!list.isEmpty()) {
            track = TrackFactory.getTrack(context, list.remove(index));
            if (track != null) {
                break;
            } else {
                log.w("Invalid track. Skipping...");
                // After a removal the next entry has shifted into index, so the loop keeps trying
                // the same position; once index falls off the shortened list it stops and returns
                // null.
                if (index >= list.size()) {
                    break;
                }
            }
        }
        return track;
    }

    /**
     * A negative id, a null context or an id MediaDao cannot load all throw
     * IllegalArgumentException rather than returning null; a null Long fails on unboxing in the
     * first comparison.
     */
    public static Track getTrack(Context context, Long id) {
        if (id < 0 || context == null) {
            throw new IllegalArgumentException();
        }
        Media media = MediaDao.load(context, id);
        if (media == null) {
            throw new IllegalArgumentException("Media with id " + id + " not found!");
        }
        return getTrack(context, media);
    }

    /**
     * Long.parseLong throws NumberFormatException for text that is not a decimal long, before any
     * lookup happens.
     */
    public static Track getTrack(Context context, String id) {
        return getTrack(context, Long.parseLong(id));
    }

    public static Track getTrack(Context context, Media media) {
        if (media == null || media.getType() == null) {
            throw new IllegalArgumentException("media is null or media type is not set");
        }
        Track track = null;
        try {
            log.d("Get track instance for type: " + media.getType());
            // VIDEO maps to VideoTrack and AUDIOBOOK, PODCAST and MUSIC to AudioTrack; any other
            // type, or a FileNotFoundException from a constructor, leaves track null for the
            // caller to skip.
            switch (media.getType()) {
            case VIDEO:
                track = new VideoTrack(context, media);
                break;
            case AUDIOBOOK:
            case PODCAST:
            case MUSIC:
                track = new AudioTrack(context, media);
                break;
            default:
                break;
            }
        } catch (FileNotFoundException e) {
            log.e(Log.getStackTraceString(e));
        }
        return track;
    }

    private static Track getTrackByProperty(Context context, String property) {
        return TrackListModel.getTrack(context, property);
    }

    /**
     * Post-increment, so the first call returns 0, the next 1, and so on until resetTrackId.
     */
    public static Long getTrackId() {
        return sCurrentId++;
    }

    public static List<Track> getTracks(Context context, String[] property) {
        List<Track> list = new ArrayList<Track>();
        // One lookup per property, keeping the input order.
        for (String prop : property) {
            list.add(TrackFactory.getTrackByProperty(context, prop));
        }
        return list;
    }

    public static Track getUnknownTrack(Context context, Uri uri, MediaStore.ItemType type) {
        // Only VIDEO gets a video track; every other type, including null, falls back to
        // UnknownTrack.
        if (type == MediaStore.ItemType.VIDEO) {
            return new UnknownVideoTrack(context, uri);
        } else {
            return new UnknownTrack(context, uri);
        }
    }

    public static void resetTrackId() {
        sCurrentId = 0;
    }

}
