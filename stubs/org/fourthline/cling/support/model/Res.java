// Stand-in for org.fourthline.cling.support.model.Res of the Cling UPnP library (not served by
// a registry): one resource (file) of a DIDL-Lite item with its MIME type, size and duration.
package org.fourthline.cling.support.model;

import org.seamless.util.MimeType;

public class Res {

    private final MimeType mimeType;
    private final Long size;
    private final String duration;
    private final Long bitrate;
    private final String value;

    public Res(MimeType mimeType, Long size, String duration, Long bitrate, String value) {
        this.mimeType = mimeType;
        this.size = size;
        this.duration = duration;
        this.bitrate = bitrate;
        this.value = value;
    }

    @Override
    public String toString() {
        return "(" + mimeType + ", " + size + " bytes, " + duration + ", " + bitrate + " bps) " + value;
    }
}
