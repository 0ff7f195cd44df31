/*
 * Creates small JPEG thumbnails for videos and sizes the video surface. createThumbnail probes the
 * file with a MediaPlayer for dimensions and duration, grabs a frame with MediaMetadataRetriever
 * or ThumbnailUtils, shrinks it into a 96x96 box with fitBiggerVideoToDisplay, and writes it into
 * a thumbnails directory under the storage root as <videoId>_<millis>.jpg. createThumbnailAndSave
 * runs the same save steps for a bitmap the caller already has. setupVideoSize picks
 * fitVideoToBiggerDisplay to scale a small video up to the display, or fitBiggerVideoToDisplay to
 * shrink a large one, then applies the size as layout params.
 */
package jp.co.cytenex.traxcore.player.video.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.domain.Thumbnail;
import jp.co.cytenex.traxcore.db.domain.Video;
import jp.co.cytenex.traxcore.player.Player;
import jp.co.cytenex.traxcore.storage.Storage;

public class VideoUtils {

    private static final Logger log = new Logger(VideoUtils.class.getSimpleName(), true);

    /**
     * Mutable width and height pair returned by the fitting helpers.
     */
    public static class VideoSize{
        public int width;
        public int height;
    }

    public static Thumbnail createThumbnail(Context context, Video video ) {
        //try retreive video bitmap from meda player
        Bitmap bitmap = null;
        // The player is used only to read width, height and duration; the finally block releases
        // it on every path, including the early return below.
        MediaPlayer player = new MediaPlayer();
        int width = 0;
        int height = 0;
        int videoDuration = 0;
        try {
            player.setDataSource(video.getData());
            player.prepare();
            width = player.getVideoWidth();
            height = player.getVideoHeight();
            videoDuration = player.getDuration();
        }catch (IOException e) {
            log.e("Unsupported format");
            // An IOException from setDataSource or prepare returns a marker Thumbnail with a fixed
            // data string and 0x0 size. This differs from the null the method returns later when
            // no bitmap is obtained.
            Thumbnail thumbnail = new Thumbnail();
            thumbnail.setData("***FAILED***");
            thumbnail.setWidth(0);
            thumbnail.setHeight(0);
            thumbnail.setVideoId(video.getId());
            return  thumbnail;
        } catch(IllegalArgumentException e) {
            // Other exceptions are only logged; the method goes on with whatever width, height and
            // duration were read, possibly 0.
            log.e(Log.getStackTraceString(e));
        } catch(SecurityException e) {
            log.e(Log.getStackTraceString(e));
        } catch(IllegalStateException e) {
            log.e(Log.getStackTraceString(e));
        }finally{
            log.e("Realease media player");
            player.release();
        }
        if(Utils.isApiLevelAtLeast(10)) {
            log.d("API is greater or equal than 10");
            //try get first bitmap from video
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            int bookmarkDuration = 0;
            if(videoDuration>0) {//use duration from player
                bookmarkDuration = videoDuration;
            } else {//use duration from db
                bookmarkDuration = video.getDuration();
            }
            log.d("Video duration= "+video.getDuration());

            // Takes a third of the duration in milliseconds and multiplies by 1000 to get
            // microseconds: a 45000 ms video gives 15000 ms, i.e. 15,000,000 µs. Videos longer
            // than a minute are capped at 60 s, and a zero duration yields time 0.
            long bookmarkDurationMicroSec = bookmarkDuration/3 *1000;
            if(bookmarkDuration > 60 * 1000) {
                //longer than 1 minute.. get bookmark for 1 minute
                bookmarkDurationMicroSec  = 60 * 1000 * 1000;
            }

            log.d("time of thumbnail frame (microseconds) " + bookmarkDurationMicroSec);
            try {
                retriever.setDataSource(video.getData());
                // OPTION_CLOSEST_SYNC returns the sync frame nearest to the requested time, not
                // necessarily the exact frame.
                bitmap = retriever.getFrameAtTime(bookmarkDurationMicroSec, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }catch(RuntimeException e) {
                log.e(Log.getStackTraceString(e));
            } finally {
                try {
                    //release() may throw; the failure is ignored
                    retriever.release();
                } catch (RuntimeException | IOException e) {

                }
            }
            if(bitmap==null) {
                log.w("Can't get thumbnail from metadataRetriever, try ThumbnailUtils");
                // MICRO_KIND asks ThumbnailUtils for its smallest video thumbnail, used as a
                // fallback when the retriever gives no frame.
                bitmap = ThumbnailUtils.createVideoThumbnail(video.getData(), MediaStore.Images.Thumbnails.MICRO_KIND);
            }
        }else {
            log.d("API is less than 10");
            try {
                if (video.getData() != null) {
                    bitmap = ThumbnailUtils.createVideoThumbnail(video.getData(), MediaStore.Images.Thumbnails.MICRO_KIND);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(bitmap==null) {
            log.w("Can't get thumbnail for this video.");
            return null;
        }
        log.w("Video size: "+width+"x"+height+" bitmap size: "+bitmap.getWidth()+"x"+bitmap.getHeight());
        // When probing gave no dimensions, the bitmap's own size is used; if that is also zero, no
        // thumbnail is made.
        if(width==0||height==0) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            if(width==0||height==0) {
                return null;
            }
        }

        // Shrinks the frame to fit inside 96x96 while keeping its aspect ratio; a 1920x1080 frame
        // becomes 96x54, while a frame already within 96x96 keeps its size.
        VideoSize thumbnailSize = fitBiggerVideoToDisplay(width, height,96, 96);

        //resize bitmap to small thumbnail
        Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(bitmap, thumbnailSize.width, thumbnailSize.height);
        //save bitmap into byte array
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG at quality 100; the compressed bytes are held in memory until the file is written.
        thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);


        Time now = new Time();
        now.setToNow();

        // The current time in milliseconds goes into the file name, so a repeated call for the
        // same video normally gets a new file, e.g. 7_<millis>.jpg for video 7.
        long currentMilis = now.toMillis(true);

        Storage rootDir = Storage.getMainExternalStorage(context);
        // With no main external storage, the already compressed image is discarded and null is
        // returned.
        if(rootDir==null) {
            return  null;
        }
        String imageDir = rootDir.getRootDir() + "/MediaMonkey/files"+ File.separator+"thumbnails"+ File.separator;
        String imageName = video.getId()+"_"+currentMilis+".jpg";
        String fullFilePath = imageDir + imageName;

        log.d(imageDir);

        File outputDir = new File(imageDir);
        if(!outputDir.exists())
            outputDir.mkdirs();

        File outputFile = new File(fullFilePath);
        // The image is written only when the file does not exist yet. Creation or write errors are
        // just logged, and the Thumbnail below carries the path either way.
        if(!outputFile.exists()) {
            try
            {
                outputFile.createNewFile();
            }
            catch(IOException ioException)
            {
                log.e(Log.getStackTraceString(ioException));
            }

            FileOutputStream fileOutputStream = null;

            try
            {
                fileOutputStream = new FileOutputStream(outputFile);
                fileOutputStream.write(byteArrayOutputStream.toByteArray());
                fileOutputStream.close();
            }
            catch (IOException ioException)
            {
                log.e(Log.getStackTraceString(ioException));
            }
        }

        //create thumbnail object
        Thumbnail thumbnail = new Thumbnail();
        thumbnail.setData(fullFilePath);
        thumbnail.setWidth(thumbnailSize.width);
        thumbnail.setHeight(thumbnailSize.height);
        thumbnail.setVideoId(video.getId());
        return thumbnail;

    }

    public static Thumbnail createThumbnailAndSave(Context context, Bitmap bitmap, long videoId) {

        // Same save steps as createThumbnail, but the size comes from the given bitmap and the
        // directory from Storage.getMainStorage rather than from the external storage.
        VideoSize thumbnailSize = fitBiggerVideoToDisplay(bitmap.getWidth(), bitmap.getHeight(),96, 96);

        //resize bitmap to small thumbnail
        Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(bitmap, thumbnailSize.width, thumbnailSize.height);
        //save bitmap into byte array
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);


        Time now = new Time();
        now.setToNow();

        long currentMilis = now.toMillis(true);
        String imageDir = Storage.getMainStorage(context).getRootDir() + "/MediaMonkey/files"+ File.separator+"thumbnails"+ File.separator;
        String imageName = videoId+"_"+currentMilis+".jpg";
        String fullFilePath = imageDir + imageName;

        log.d(imageDir);

        File outputDir = new File(imageDir);
        if(!outputDir.exists())
            outputDir.mkdirs();

        File outputFile = new File(fullFilePath);
        if(!outputFile.exists()) {
            try
            {
                outputFile.createNewFile();
            }
            catch(IOException ioException)
            {
                log.e(Log.getStackTraceString(ioException));
            }

            FileOutputStream fileOutputStream = null;

            try
            {
                fileOutputStream = new FileOutputStream(outputFile);
            }
            catch (FileNotFoundException fileNotFoundException)
            {
                log.e(Log.getStackTraceString(fileNotFoundException));
            }

            // Opening the stream is separated from writing, so a failed open skips the write while
            // the path is still returned.
            if (fileOutputStream != null) {
                try
                {
                    fileOutputStream.write(byteArrayOutputStream.toByteArray());
                    fileOutputStream.close();
                }
                catch (IOException ioException)
                {
                    log.e(Log.getStackTraceString(ioException));
                }
            }
        }

        //create thumbnail object
        Thumbnail thumbnail = new Thumbnail();
        thumbnail.setData(fullFilePath);
        thumbnail.setWidth(thumbnailSize.width);
        thumbnail.setHeight(thumbnailSize.height);
        thumbnail.setVideoId(videoId);
        return thumbnail;

    }

    /**
     * Shrinks only: if the video fits within both display dimensions, it is returned unchanged.
     * Otherwise both sides are divided by the larger of the two video-to-display ratios, so the
     * tighter dimension lands on the display and the other stays within it, rounded up with ceil.
     * For example, 1920x1080 into 96x96 gives ratios 11.25 and 20, so 1920/20 is 96 and 1080/20 is
     * 54.
     */
    public static VideoSize fitBiggerVideoToDisplay(int videoWidth, int videoHeight, int displayWidth, int displayHeight){
        float heightRatio = 0.0f;
        float widthRatio = 0.0f;
        if(videoWidth>displayWidth || videoHeight> displayHeight) {
            heightRatio = (float)videoHeight/(float)displayHeight;
            widthRatio = (float)videoWidth/(float)displayWidth;
            if(heightRatio>1 || widthRatio>1) {
                if(heightRatio>widthRatio) {
                    //take video width take ratio and fit video height
                    int fitVideoHeight = (int) Math.ceil((float)videoHeight/heightRatio);
                    float newWidth = videoWidth/heightRatio;
                    videoHeight = fitVideoHeight;
                    videoWidth = (int)Math.ceil(newWidth);
                }else {
                    //take video width take ratio and fit video height
                    int fitVideoHeight = (int) Math.ceil((float)videoHeight/widthRatio);
                    float newWidth = videoWidth/widthRatio;
                    videoHeight = fitVideoHeight;
                    videoWidth = (int)Math.ceil(newWidth);
                }
            }
        }
        VideoSize videoSize = new VideoSize();
        videoSize.width = videoWidth;
        videoSize.height = videoHeight;
        return videoSize;
    }

    /**
     * Scales both sides by the smaller of the two display-to-video ratios, so a video that fits
     * the display fills one dimension without exceeding the other. For example, 640x360 on
     * 1280x800 gives ratios 2.0 and about 2.22, and scaling by 2.0 yields 1280x720. When neither
     * ratio exceeds 1, the size is returned unchanged.
     */
    private static VideoSize fitVideoToBiggerDisplay(int videoWidth, int videoHeight, int displayWidth, int displayHeight){
        float heightRatio = 0.0f;
        float widthRatio = 0.0f;

        heightRatio = (float)displayHeight/(float)videoHeight;
        widthRatio = (float)displayWidth/(float)videoWidth;
        if(heightRatio>1 || widthRatio>1) {
            if(heightRatio>widthRatio) {
                //take video width take ratio and fit video height
                int fitVideoHeight = (int) Math.ceil((float)videoHeight*widthRatio);
                float newWidth = videoWidth*widthRatio;
                videoHeight = fitVideoHeight;
                videoWidth = (int)Math.ceil(newWidth);
            }else {
                //take video width take ratio and fit video height
                int fitVideoHeight = (int) Math.ceil((float)videoHeight*heightRatio);
                float newWidth = videoWidth*heightRatio;
                videoHeight = fitVideoHeight;
                videoWidth = (int)Math.ceil(newWidth);
            }

        }
        VideoSize videoSize = new VideoSize();
        videoSize.width = videoWidth;
        videoSize.height = videoHeight;
        return videoSize;
    }

    /**
     * 1)Set video size to fullscreen if video is smaller than display
     * 2)Ensure video is not bigger than display
     * @param player
     * @param display
     * @param videoView
     */
    public static void setupVideoSize(Player player, Display display, SurfaceView videoView){
        // Passes false, so the view's current size never caps the result.
        setupVideoSize(player, display,videoView, false);
    }

    public static void setupVideoSize(Player player, Display display, SurfaceView videoView, boolean fromDisplayChange){
        int videoWidth = player.getVideoWidth();
        int videoHeight = player.getVideoHeight();
        int displayWidth = display.getWidth();
        int displayHeight = display.getHeight();
        VideoSize videoSize;

        // A video within the display in both dimensions is scaled up to fill it; one larger in
        // either dimension is shrunk to fit.
        if(videoWidth<=displayWidth&&videoHeight<=displayHeight) {
            videoSize = fitVideoToBiggerDisplay(videoWidth,videoHeight,displayWidth,displayHeight);
        } else {
            videoSize = fitBiggerVideoToDisplay(videoWidth,videoHeight,displayWidth,displayHeight);
        }

        int videoViewWidth = videoView.getWidth();
        int videoViewHeight =videoView.getHeight();


        // On a display change, if the computed size is larger than the view's current width or
        // height, the original video size is refitted into the view's bounds instead.
        if(fromDisplayChange) {//from rotate need calculate new newWidth according new height...
            log.i("Video size by display change to width: " + videoSize.width + " height: " + videoSize.height);
            if(videoViewWidth < videoSize.width || videoViewHeight < videoSize.height) {
                log.i("Surface is smaller than video.");
                videoSize = fitBiggerVideoToDisplay(videoWidth,videoHeight,videoViewWidth,videoViewHeight);
            }
        }

        log.i("Video size changed to width: " + videoSize.width + " height: " + videoSize.height);

        // The new RelativeLayout params carry only the size, replacing any params and rules the
        // view had before.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(videoSize.width, videoSize.height);
        videoView.setLayoutParams(lp);

    }
}
