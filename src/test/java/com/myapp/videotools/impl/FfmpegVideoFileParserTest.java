/*
 * Tests FfmpegVideoFileParser in three ways: on a real 7-second ffmpeg test clip, on single lines
 * of ffmpeg's info output, and on a text file. The text file must make parsing fail and leave the
 * VideoFile unparsed.
 */
package com.myapp.videotools.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.myapp.videotools.TestVideos;
import com.myapp.videotools.VideoFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FfmpegVideoFileParserTest {

    @TempDir
    File dir;

    @Test
    void readsLengthAndSizeFromRealFfmpegOutput() throws Exception {
        VideoFile videoFile = new VideoFile(TestVideos.make(dir, "clip.mp4", 7));

        videoFile.parse(new FfmpegVideoFileParser());

        assertThat(videoFile.isParsed()).isTrue();
        // The clip from TestVideos.make is 7 s long, so 7000 ms at 320x240.
        assertThat(videoFile.getLengthMillis()).isEqualTo(7000);
        assertThat(videoFile.getVideoWidth()).isEqualTo(320);
        assertThat(videoFile.getVideoHeight()).isEqualTo(240);
    }

    @Test
    void durationOfAnFfmpegLine() {
        FfmpegVideoFileParser parser = new FfmpegVideoFileParser();
        // 1 h 18 min 47.50 s = 3600000 + 1080000 + 47000 + 500 = 4727500 ms.
        assertThat(parser.parseDurationMillis("  Duration: 01:18:47.50, start: 0.000000, bitrate: 1851 kb/s")).isEqualTo(4727500);
        // A duration of N/A gives -444 rather than an exception.
        assertThat(parser.parseDurationMillis("  Duration: N/A, bitrate: N/A")).isEqualTo(-444);
        // start: 1.400000 seconds becomes 1400 ms.
        assertThat(parser.parseVideoStartOffsetMillis("  Duration: 00:00:11.40, start: 1.400000, bitrate: 119 kb/s")).isEqualTo(1400);
    }

    @Test
    void aFileThatIsNotAVideoIsNotParsed() throws Exception {
        File text = new File(dir, "text.mp4");
        Files.writeString(text.toPath(), "not a video");
        VideoFile videoFile = new VideoFile(text);

        // The failed parse throws IOException and leaves isParsed false.
        assertThatThrownBy(() -> videoFile.parse(new FfmpegVideoFileParser())).isInstanceOf(IOException.class);
        assertThat(videoFile.isParsed()).isFalse();
    }
}
