package com.myapp.videotools;

import java.io.File;
import java.io.IOException;

/**
 * Makes small test videos with ffmpeg and video files with a known length.
 */
public class TestVideos {

    /** A testsrc video of 320x240 at 25 fps with a key frame every 5 frames. */
    public static File make(File dir, String name, int seconds) throws IOException, InterruptedException {
        File video = new File(dir, name);
        // Creates missing subdirectories, so names like "a/b/two.MKV" work.
        video.getParentFile().mkdirs();
        // -y overwrites earlier files; -g 5 puts a key frame every 0.2 s, so seeks land near the
        // requested time; inheritIO shows ffmpeg errors in the test log.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                "-i", "testsrc=duration=" + seconds + ":size=320x240:rate=25", "-g", "5", video.getPath())
                .inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("ffmpeg failed to make " + video);
        }
        return video;
    }

    /** A parsed video file of the given length. */
    public static VideoFile withLength(long lengthMillis) throws IOException {
        VideoFile videoFile = new VideoFile(new File("test.mp4"));
        // The parser lambda only sets the length, so no ffmpeg runs and the file need not exist.
        videoFile.parse(v -> v.setLengthMillis(lengthMillis));
        return videoFile;
    }
}
