/*
 * Holds one track's candidate metadata in public fields and carries it between components as a
 * Parcelable. writeToParcel writes the fields in a fixed order, and CREATOR rebuilds the object
 * through the private constructor, which reads them back in that same order.
 */
package jp.co.cytenex.traxcore.mdj;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One metadata candidate for a track, carried to the edit and preview screens as the
 * "jp.co.cytenex.CANDIDATE_EDIT", "jp.co.cytenex.CANDIDATE_VIEW" and
 * "jp.co.cytenex.CANDIDATE_LIST" extras. albumTrackCount may be null when the count is unknown.
 */
public class MetadataCandidate implements Parcelable {
    public String title;
    public String artist;
    public String album;
    public String albumArtist;
    public String artworkUrl;
    public String filePath;
    public int trackNo;
    public Integer albumTrackCount;

    public MetadataCandidate() {
    }

    /**
     * Reads must stay in step with writeToParcel; changing the order on one side only shifts later
     * values into the wrong fields.
     */
    private MetadataCandidate(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        albumArtist = in.readString();
        artworkUrl = in.readString();
        filePath = in.readString();
        trackNo = in.readInt();
        // readValue gives back null when null was written, which readInt cannot do.
        albumTrackCount = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(albumArtist);
        dest.writeString(artworkUrl);
        dest.writeString(filePath);
        dest.writeInt(trackNo);
        // writeValue keeps a null count, where writeInt would fail on unboxing.
        dest.writeValue(albumTrackCount);
    }

    public static final Parcelable.Creator<MetadataCandidate> CREATOR = new Parcelable.Creator<MetadataCandidate>() {
        @Override
        public MetadataCandidate createFromParcel(Parcel in) {
            return new MetadataCandidate(in);
        }

        @Override
        public MetadataCandidate[] newArray(int size) {
            return new MetadataCandidate[size];
        }
    };
}
