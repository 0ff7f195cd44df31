/*
 * Rewrites the ID3 tags of an MP3 file in place from the fields that Job.newJob sets. It reads the
 * existing tags with MyID3 and overlays each non-null album, album artist, artist, title, track
 * and disk value. The result goes to a temp file beside the input, and that file is renamed over
 * the input. The finally block deletes the temp file on every exit.
 */
package jp.co.cytenex.metadata;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.cytenex.exception.NoEnoughFreeSpaceException;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.mdj.FileSystemException;

import org.apache.commons.io.FileUtils;
import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class Mp3Job extends Job {
    private final Logger log = new Logger(Mp3Job.class.getSimpleName(), true);

    @Override
    public void execute() throws IOException {
        File input = new File(path);
        File temp = getTempFile();
        try {
            if(!input.exists()) {
                throw new FileNotFoundException("File " + path + " not exists");
            }

            if(!input.canWrite()) {
                throw new FileSystemException("No write permissions to file "+path);
            }

            // The check needs the input's size plus 500,000 bytes free, so a 4,000,000-byte file
            // needs 4,500,000.
            if(getFreeSpace(temp.getParentFile()) < input.length()+500*1000) {
                throw new NoEnoughFreeSpaceException(temp.getParentFile().getAbsolutePath());
            }

            MusicMetadataSet aMeta = null;
            // A failed read is only logged. The tags then start from empty metadata, and aMeta
            // stays null for the write.
            try {
                aMeta = (new MyID3()).read(input);
            }
            catch (Exception ex) {
                log.e(ex);
            }

            IMusicMetadata newMeta;
            if(aMeta != null) {
                newMeta = aMeta.merged;
            }
            else {
                newMeta = MusicMetadata.createEmptyMetadata();
            }

            if(album != null){
                newMeta.setAlbum(album);
            }

            if(albumArtist != null){
                newMeta.setBand(albumArtist);
            }

            if(artist != null){
                newMeta.setArtist(artist);
            }

            if(title != null) {
                newMeta.setSongTitle(title);
            }

            // An empty string sets the track to 0. A non-numeric or out-of-short-range value is
            // logged and the old track kept. An empty disk number leaves the disk unchanged.
            if(trackno != null && trackno.length() > 0) {
                try {
                    newMeta.setTrackNumberNumeric(Short.parseShort(trackno));
                } catch (NumberFormatException ex) {
                    log.e(ex);
                }
            }
            else if(trackno != null && trackno.length() == 0){
                newMeta.setTrackNumberNumeric(0);
            }

            if(diskno != null && diskno.length() > 0) {
                try {
                    newMeta.setPartOfSetIndex(Short.parseShort(diskno));
                }
                catch (NumberFormatException ex) {
                    log.e(ex);
                }
            }
            (new MyID3()).write(input, temp, aMeta, newMeta);

            // When renameTo returns false, the input keeps its old contents and the temp file is
            // deleted before the error.
            if(!temp.renameTo(input)) {
                temp.delete();
                throw new IOException("Can not overwrite" + input.getAbsolutePath());
            }
        } catch (ID3WriteException ex) {
            throw new IOException(ex);
        } finally {
            FileUtils.deleteQuietly(temp);
        }


    }
}
