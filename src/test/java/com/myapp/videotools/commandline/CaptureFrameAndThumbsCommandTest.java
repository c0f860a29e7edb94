/*
 * Tests the capture and thumbs commands on one 10-second ffmpeg test video shared by all tests.
 * capture must write a frame of the requested size at a given offset in seconds, and thumbs must
 * write a numbered series into a folder. Wrong input must give exit code 1 with an error text and
 * leave the video in place.
 */
package com.myapp.videotools.commandline;

import static org.assertj.core.api.Assertions.assertThat;

import com.myapp.videotools.TestVideos;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaptureFrameAndThumbsCommandTest {

    @TempDir
    static File dir;
    static File video;
    final Cli cli = new Cli();

    @BeforeAll
    static void makeVideo() throws Exception {
        video = TestVideos.make(dir, "clip.mp4", 10);
    }

    @Test
    void captureWritesTheFrameAtTheOffsetInTheGivenSize() throws Exception {
        File at2 = new File(dir, "at2.jpeg");
        File at7 = new File(dir, "at7.jpeg");

        assertThat(cli.run("capture", "-i", video.getPath(), "-o", at2.getPath(), "--offset", "2", "-w", "160", "-h", "120")).isZero();
        // A fractional offset such as 7.5 seconds is accepted.
        assertThat(cli.run("capture", "-i", video.getPath(), "-o", at7.getPath(), "--offset", "7.5", "-w", "160", "-h", "120")).isZero();

        BufferedImage image2 = ImageIO.read(at2);
        BufferedImage image7 = ImageIO.read(at7);
        assertThat(image2.getWidth()).isEqualTo(160);
        assertThat(image2.getHeight()).isEqualTo(120);
        // The testsrc picture changes over time, so frames from 2 s and 7.5 s must differ in their
        // pixels.
        assertThat(image2.getRGB(0, 0, 160, 120, null, 0, 160)).isNotEqualTo(image7.getRGB(0, 0, 160, 120, null, 0, 160));
    }

    @Test
    void thumbsWritesTheSeriesIntoTheFolder() {
        File folder = new File(dir, "thumbs");

        assertThat(cli.run("thumbs", "-i", video.getPath(), "-n", "4", "-d", folder.getPath())).as(cli.err()).isZero();

        // File.list has no fixed order, hence any-order matching. Since the match must be exact,
        // it also checks that no other files land in the folder. Names count from 000000 with six
        // digits.
        assertThat(folder.list()).containsExactlyInAnyOrder(
                "thumb_000000.jpeg", "thumb_000001.jpeg", "thumb_000002.jpeg", "thumb_000003.jpeg");
    }

    @Test
    void mistakesGiveAnError() {
        assertThat(cli.run("capture", "-o", new File(dir, "x.jpeg").getPath())).isEqualTo(1);
        assertThat(cli.err()).startsWith("ERROR: --input-file");
        // Using the input video as output is refused like any existing output; the last assertion
        // checks the video still exists.
        assertThat(cli.run("capture", "-i", video.getPath(), "-o", video.getPath())).isEqualTo(1);
        assertThat(cli.err()).startsWith("ERROR: --overwrite-existing");
        // Height 0 is rejected while the arguments are parsed, so the message names the option.
        assertThat(cli.run("capture", "-i", video.getPath(), "-h", "0")).isEqualTo(1);
        assertThat(cli.err()).startsWith("ERROR: Invalid value for option '--height'");

        assertThat(cli.run("thumbs", "-i", video.getPath(), "-n", "0", "-d", new File(dir, "t").getPath())).isEqualTo(1);
        assertThat(cli.err()).startsWith("ERROR: Invalid value for option '--count'");
        // The shared directory already exists and holds the video, so writing thumbs into it needs
        // --overwrite-existing.
        assertThat(cli.run("thumbs", "-i", video.getPath(), "-d", dir.getPath())).isEqualTo(1);
        assertThat(cli.err()).startsWith("ERROR: --overwrite-existing");
        assertThat(video).isFile();
    }
}
