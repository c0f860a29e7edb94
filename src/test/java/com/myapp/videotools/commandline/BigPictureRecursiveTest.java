/*
 * Tests bigpic with -R over a tree made once: two 3-second videos at different depths, one with an
 * upper-case extension, and a text file named like a video. They check that images land next to
 * each video or in a mirrored tree under -bpr, that the broken file gets no image while the run
 * still exits 0, that existing images are kept unless --overwrite-existing is given, and which
 * option combinations are refused. The videos tree is shared by all tests, while out is new for
 * each test.
 */
package com.myapp.videotools.commandline;

import static org.assertj.core.api.Assertions.assertThat;

import com.myapp.videotools.TestVideos;
import com.myapp.videotools.misc.StatisticsShutDownHook;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BigPictureRecursiveTest {

    @TempDir
    static File videos;
    @TempDir
    File out;
    final Cli cli = new Cli();

    @BeforeAll
    static void makeVideos() throws Exception {
        TestVideos.make(videos, "a/one.mp4", 3);
        TestVideos.make(videos, "a/b/two.MKV", 3);
        Files.writeString(new File(videos, "a/broken.mp4").toPath(), "not a video");
    }

    @Test
    void bigPicturesForTheTreePassOverBrokenVideosAreSkippedOnceThereAndMadeAgainWithOverwrite() throws Exception {
        File one = new File(videos, "a/one.mp4.jpeg");
        File two = new File(videos, "a/b/two.MKV.jpeg");
        // Earlier runs may have left images next to the videos, so they are removed to make the
        // first run create them.
        Files.deleteIfExists(one.toPath());
        Files.deleteIfExists(two.toPath());
        String[] args = {"bigpic", "-R", "-vr", videos.getPath(), "-r", "1", "-c", "2", "-w", "80", "-h", "60"};
        // Installs a known hook object. removeShutdownHook returning true then shows the run
        // registered it, and removing it keeps the report from printing at JVM exit.
        BigPictureCommand.statisticsShutDownHook = new StatisticsShutDownHook();

        assertThat(cli.run(args)).as(cli.err()).isZero();
        assertThat(Runtime.getRuntime().removeShutdownHook(BigPictureCommand.statisticsShutDownHook)).isTrue();
        // 2 columns of 80 pixels give 160.
        assertThat(ImageIO.read(one).getWidth()).isEqualTo(160);
        assertThat(ImageIO.read(two).getWidth()).isEqualTo(160);
        assertThat(new File(videos, "a/broken.mp4.jpeg")).doesNotExist();

        Files.writeString(one.toPath(), "old");
        // The "old" text survives, so an existing image is skipped when --overwrite-existing is
        // absent.
        assertThat(cli.run(append(args, "--suppress-statistics"))).isZero();
        assertThat(Files.readString(one.toPath())).isEqualTo("old");

        // With --overwrite-existing the same run replaces the text with a real 160-pixel-wide
        // image.
        assertThat(cli.run(append(args, "--suppress-statistics", "--overwrite-existing"))).isZero();
        assertThat(ImageIO.read(one).getWidth()).isEqualTo(160);
    }

    @Test
    void treeIsMirroredUnderTheBigPictureRootDir() {
        assertThat(cli.run("bigpic", "-R", "-vr", videos.getPath(), "-bpr", out.getPath(), "-bp", "bp_", "-bs", ".jpg",
                "-r", "1", "-c", "1", "--suppress-statistics")).isZero();

        // The relative paths a/ and a/b/ are recreated under out, with the prefix and suffix
        // applied.
        assertThat(new File(out, "a/bp_one.mp4.jpg")).isFile();
        assertThat(new File(out, "a/b/bp_two.MKV.jpg")).isFile();
    }

    @Test
    void animatedBigPicturesHaveSeveralFrames() throws Exception {
        // With a/b as root, the video sits at the root of the tree, so its GIF goes straight into
        // out.
        assertThat(cli.run("bigpic", "-R", "-vr", new File(videos, "a/b").getPath(), "-bpr", out.getPath(), "--animated-gif",
                "-r", "1", "-c", "2", "-w", "80", "-h", "60", "--suppress-statistics")).isZero();

        File gif = new File(out, "two.MKV.gif");
        try (var input = ImageIO.createImageInputStream(gif)) {
            var reader = ImageIO.getImageReaders(input).next();
            reader.setInput(input);
            assertThat(reader.getFormatName()).isEqualToIgnoringCase("gif");
            assertThat(reader.getNumImages(true)).isEqualTo(10);
        }
    }

    @Test
    void recursiveOptionsGoTogether() {
        // -R needs -vr, -o cannot be combined with -R, and -vr needs -R; each case gives exit code
        // 1.
        assertThat(cli.run("bigpic", "-R")).isEqualTo(1);
        assertThat(cli.err()).startsWith("ERROR: --video-root-dir must be specified");
        assertThat(cli.run("bigpic", "-R", "-vr", videos.getPath(), "-o", new File(out, "x.jpeg").getPath())).isEqualTo(1);
        assertThat(cli.err()).startsWith("ERROR: --output-file cannot be used");
        assertThat(cli.run("bigpic", "-vr", videos.getPath())).isEqualTo(1);
        assertThat(cli.err()).startsWith("ERROR: --video-root-dir is only applicable");
    }

    private static String[] append(String[] args, String... more) {
        // copyOf pads the array with nulls, which arraycopy then fills with the extra arguments.
        String[] all = java.util.Arrays.copyOf(args, args.length + more.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return all;
    }
}
