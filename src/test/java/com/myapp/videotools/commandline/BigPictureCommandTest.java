/*
 * End-to-end tests of the bigpic command, run through Cli against one 20-second ffmpeg test video
 * that is made once into a class-wide temporary directory. They check the grid's pixel size and
 * that different cells hold different frames, the default file name next to the video, the frame
 * count of an animated GIF, and that wrong arguments give exit code 1 or 2 with an "ERROR: " text
 * and no image. ffmpeg must be runnable from the path for the video to be made.
 */
package com.myapp.videotools.commandline;

import static org.assertj.core.api.Assertions.assertThat;

import com.myapp.videotools.TestVideos;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class BigPictureCommandTest {

    @TempDir
    static File dir;
    static File video;
    /**
     * JUnit creates a new test instance for each test, so each test gets a fresh Cli with empty
     * captured output.
     */
    final Cli cli = new Cli();

    @BeforeAll
    static void makeVideo() throws Exception {
        video = TestVideos.make(dir, "clip.mp4", 20);
    }

    @Test
    void bigPictureIsAGridOfFramesFromDifferentTimes() throws Exception {
        File out = new File(dir, "grid.jpeg");

        // -r 2 rows, -c 3 columns, each cell 160x120 pixels.
        int exitCode = cli.run("bigpic", "-i", video.getPath(), "-o", out.getPath(), "-r", "2", "-c", "3", "-w", "160", "-h", "120");

        assertThat(exitCode).as(cli.err()).isZero();
        BufferedImage grid = ImageIO.read(out);
        // Width is columns times cell width, 3 * 160 = 480; height is rows times cell height, 2 *
        // 120 = 240.
        assertThat(grid.getWidth()).isEqualTo(3 * 160);
        assertThat(grid.getHeight()).isEqualTo(2 * 120);
        // Compares the top-left cell with the bottom-right one (row 1, column 2). The testsrc
        // picture changes over time, so equal pixels would mean the same moment was used twice.
        assertThat(cell(grid, 0, 0)).isNotEqualTo(cell(grid, 1, 2));
    }

    @Test
    void bigPictureGoesNextToTheVideoWithPrefixAndSuffix() throws Exception {
        int exitCode = cli.run("bigpic", "-i", video.getPath(), "-bp", "bp_", "-bs", ".jpg", "-r", "1", "-c", "2");

        assertThat(exitCode).as(cli.err()).isZero();
        // No -w is given, so 2 * 410 expects a cell width of 410. The file is named prefix + video
        // name + suffix and sits in the video's directory.
        assertThat(ImageIO.read(new File(dir, "bp_clip.mp4.jpg")).getWidth()).isEqualTo(2 * 410);
    }

    @Test
    @Timeout(60)
    void animatedGifNextToTheVideoCanBeOverwritten() throws Exception {
        // Both runs write clip.mp4.gif next to the video; the second writes over the first run's
        // file.
        String[] args = {"bigpic", "-i", video.getPath(), "--animated-gif", "-r", "1", "-c", "2", "-w", "80", "-h", "60", "--overwrite-existing"};
        assertThat(cli.run(args)).as(cli.err()).isZero();
        assertThat(cli.run(args)).as(cli.err()).isZero();

        try (var input = ImageIO.createImageInputStream(new File(dir, "clip.mp4.gif"))) {
            var reader = ImageIO.getImageReaders(input).next();
            reader.setInput(input);
            assertThat(reader.getFormatName()).isEqualToIgnoringCase("gif");
            // getNumImages(true) lets the reader scan the whole stream to count every frame.
            assertThat(reader.getNumImages(true)).isEqualTo(10);
        }
    }

    @Test
    void mistakesGiveAnErrorAndNoImage() throws Exception {
        File existing = new File(dir, "existing.jpeg");
        Files.writeString(existing.toPath(), "keep");
        // An existing output without --overwrite-existing gives exit code 1, and the "keep"
        // content shows the file was not touched.
        assertThat(cli.run("bigpic", "-i", video.getPath(), "-o", existing.getPath())).isEqualTo(1);
        assertThat(cli.err()).startsWith("ERROR: --overwrite-existing");
        assertThat(Files.readString(existing.toPath())).isEqualTo("keep");

        // A prefix containing "%" is refused as an option error.
        assertThat(cli.run("bigpic", "-i", video.getPath(), "-bp", "a%")).isEqualTo(1);
        assertThat(cli.err()).startsWith("ERROR: --big-picture-prefix");

        assertThat(cli.run("bigpic", "-r", "2")).isEqualTo(1);
        assertThat(cli.err()).startsWith("ERROR: --input-file");

        File text = new File(dir, "text.mp4");
        Files.writeString(text.toPath(), "not a video");
        // A file that passes the option checks but is not a video gives exit code 2, unlike the
        // option errors above, which give 1.
        assertThat(cli.run("bigpic", "-i", text.getPath())).isEqualTo(2);
        assertThat(cli.err()).startsWith("ERROR: ");
        assertThat(new File(dir, "text.mp4.jpeg")).doesNotExist();
    }

    @Test
    void usageAndUnknownOptions() {
        assertThat(cli.run()).isEqualTo(1);
        assertThat(cli.err()).contains("Usage:", "bigpic");

        assertThat(cli.run("--help")).isZero();
        assertThat(cli.out()).contains("Usage:", "capture", "thumbs");

        assertThat(cli.run("bigpic", "--help")).isZero();
        assertThat(cli.out()).contains("--range-selection");

        assertThat(cli.run("--bogus")).isEqualTo(1);
        assertThat(cli.err()).startsWith("ERROR: Unknown option: '--bogus'");
    }

    private static int[] cell(BufferedImage image, int row, int col) {
        // Reads the 160x120 block whose top-left corner is at x = col * 160, y = row * 120 into a
        // new array, using 160 as the row stride.
        return image.getRGB(col * 160, row * 120, 160, 120, null, 0, 160);
    }
}
