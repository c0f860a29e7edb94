/*
 * Builds an animated GIF preview of a video in three stages inside a temporary directory that is
 * wiped first and deleted afterwards. First, one ffmpeg process per cell of the thumbnailer's
 * row-by-column grid extracts frameCount consecutive frames from that cell's offset, with the
 * processes running in parallel. Next, frame i of every burst is merged into one grid image per
 * frame index, again in parallel. Finally ffmpeg joins these grid images into the GIF. The
 * videoFile field is set by animatedBigPic, and each stage reads it or the files of the stage
 * before, so they must run in this order.
 */
package com.myapp.videotools.impl;

import com.myapp.util.image.ImageUtil;
import com.myapp.videotools.AbstractVideoThumbnailer;
import com.myapp.videotools.IImageMerger;
import com.myapp.videotools.VideoFile;
import com.myapp.videotools.misc.Configuration;
import com.myapp.videotools.misc.Util;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.assertj.core.api.Assertions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AnimatedBigPictureHelper {
    private static final Logger LOG = LoggerFactory.getLogger(AnimatedBigPictureHelper.class);

    private final AbstractVideoThumbnailer thumbnailer;
    private VideoFile videoFile;
    private IImageMerger merger;

    /**
     * A null thumbnailer throws NullPointerException at once; the merger comes from the
     * Application singleton.
     */
    AnimatedBigPictureHelper(AbstractVideoThumbnailer thumbnailer) {
        this.thumbnailer = Objects.requireNonNull(thumbnailer);
        merger = Application.getInstance().createImageMerger();
    }

    /**
     * One ffmpeg run; createBurstFrames fills the input fields before submitting it, and
     * collectedFiles is read only after the task has finished.
     */
    class Burst implements Callable<List<File>> {

        // input data
        String marker;
        int frameCount;
        long offsetMillis;
        Dimension frameSize;
        File workingDir;
        File inputFile;

        // collected data
        List<File> collectedFiles;

        @Override
        public List<File> call() throws Exception {
            // Deleting and recreating the directory means only this run's frames are listed
            // afterwards.
            FileUtils.deleteQuietly(workingDir);
            FileUtils.forceMkdir(workingDir);

            final String ffmpeg = Configuration.getInstance().getProperty(AvconvConstants.FFMPEG_COMMAND_PROPKEY);

            /*
             * -i <input file>
             * -ss <offset> -> take frames starting at this offset into the video
             * -frames <frameCount> -> take the next frameCount frames
             * -s <width>x<height> -> rescale frames to the given size
             * frame-%003d.jpeg -> output files will be numbered frame-001.jpeg and so on
             */
            final List<String> command = Arrays.asList(
                    ffmpeg, "-i",
                    inputFile.getPath(),
                    "-ss", Util.formatOffset(offsetMillis),
                    "-frames", String.valueOf(frameCount),
                    "-s", frameSize.width + "x" + frameSize.height,
                    workingDir.getPath() + File.separator + "frame-%003d.jpeg");

            LOG.debug(marker + " Starting process for: " + String.join(" ", command));
            @SuppressWarnings("UnusedAssignment") int exitCode = -1;
            String output = "";
            try {
                // A failure to start or wait is rethrown with the burst's marker; a non-zero exit
                // code throws with the process output.
                final Process process = thumbnailer.__startProcess(new ProcessBuilder().command(command));
                exitCode = thumbnailer.__waitForProcess(process, command);
                output = Util.getOutput(process);
            } catch (Exception e) {
                throw new RuntimeException("process for " + marker + " threw: " + e.getClass().getSimpleName(), e);
            }
            if (exitCode != 0) {
                throw new RuntimeException("process for " + marker + " failed, exitCode was " + exitCode + "!\n" + output);
            }

            // collect output files
            collectedFiles = FileUtils.listFiles(workingDir, null, false)
                    .stream()
                    .sorted(new Util.DirsFirstAlphabeticFileComparator())
                    .peek(f -> Assertions.assertThat(f).isFile())
                    .collect(Collectors.toList());

            LOG.debug(marker + " Process finished, frames captured for burst: " + collectedFiles.size());

            // The merge step takes element i of this sorted list as frame i of the burst, so the
            // comparator's order decides which frames are placed side by side.
            return collectedFiles;
        }

    }

    public void animatedBigPic(File out, int frameCount) {
        videoFile = Objects.requireNonNull(thumbnailer.getVideoFile());

        final File tempDir = thumbnailer.calculateThumbnailTempDir();
        thumbnailer.createOrWipeTempThumbnailDir(tempDir);

        try {
            // create the 'bursts'
            final List<Burst> bursts = createBurstFrames(frameCount, tempDir);

            // merge bursts together to multiple bigPic files with the 'merge-frame-by-frame' approach
            createMultipleBigPicsFromBursts(frameCount, tempDir, bursts);

            // create gif from the multiple bigPic images
            createGifFromMultipleBigPics(out, tempDir);
        } finally {
            // Runs even when a stage throws, so bursts and grid images never outlive the call.
            FileUtils.deleteQuietly(tempDir);
        }
    }

    private List<Burst> createBurstFrames(int frameCount, File tempDir) {
        final int burstsRows = thumbnailer.getBigPictureRows();
        final int burstsCols = thumbnailer.getBigPictureCols();
        final Dimension frameSize = ImageUtil.scaleDimensions(
                thumbnailer.getPreferredWidth(), thumbnailer.getPreferredHeight(),
                videoFile.getVideoWidth(), videoFile.getVideoHeight());

        // create bursts for later concurrent execution
        final List<Burst> bursts = new ArrayList<>();
        // Bursts are built row by row, so burstIdx runs from 0 to rows*cols-1 in reading order;
        // the directory name pads it to three digits, e.g. index 7 at row 0, column 7 becomes
        // burst_007_r0c7.
        for (int burstIdx = 0, r = 0; r < burstsRows; r++)
            for (int c = 0; c < burstsCols; c++, burstIdx++) {
                final Burst burst = new Burst();
                burst.workingDir = new File(tempDir, "burst_"
                        + (burstIdx < 10 ? "00" : (burstIdx < 100 ? "0" : ""))
                        + burstIdx + "_r"
                        + r + "c" + c);
                burst.marker = burst.workingDir.getName() + " ";
                burst.inputFile = videoFile.getFile();
                burst.frameSize = frameSize;
                burst.frameCount = frameCount;
                burst.offsetMillis = thumbnailer.calculateOffsetMillis(burstIdx, burstsRows * burstsCols);
                bursts.add(burst);
            }

        // execute bursts
        final Map<Burst, Future<List<File>>> futureMap = new LinkedHashMap<>();
        final int cpus = Runtime.getRuntime().availableProcessors();
        // One thread per burst up to the processor count and at least one, e.g. a 3x4 grid on 8
        // CPUs uses 8 threads.
        final int threads = Math.max(1, Math.min(burstsRows * burstsCols, cpus));
        final ExecutorService es = Executors.newFixedThreadPool(threads);
        bursts.forEach(task -> futureMap.put(task, es.submit(task)));
        // and wait for bursts to finish
        try {
            // The time limit is 500 ms per frame per burst, e.g. a 3x4 grid of 10 frames each
            // allows 60000 ms.
            thumbnailer.__awaitTermination(es, 500L * burstsRows * burstsCols * frameCount, "create burst frames");
        } catch (InterruptedException e) {
            throw new RuntimeException("an error occued during creating bursts", e);
        }
        // Future.get rethrows a burst's exception; the LinkedHashMap keeps grid order, so the
        // first failing burst in that order is reported with its offset.
        futureMap.forEach((Burst b, Future<List<File>> f) -> {
            try {
                f.get(); // throw any exception of the burst
            } catch (Exception e) {
                throw new RuntimeException("error during creating burst with offset " + b.offsetMillis, e);
            }
        });

        // checks. we're sure all bursts were created
        bursts.forEach(b -> {
            // Each burst must hold exactly frameCount files, because the merge step indexes every
            // burst by frame number.
            Assertions.assertThat(b.collectedFiles).hasSize(frameCount);
        });

        return bursts;
    }

    private void createMultipleBigPicsFromBursts(int frameCount, File tempDir, List<Burst> bursts) {
        final int previewWidth = thumbnailer.getPreferredWidth();
        final int previewHeight = thumbnailer.getPreferredHeight();
        final int burstsRows = thumbnailer.getBigPictureRows();
        final int burstsCols = thumbnailer.getBigPictureCols();

        final int cpus = Runtime.getRuntime().availableProcessors();
        final int threads = Math.max(1, Math.min(frameCount, cpus));
        final ExecutorService es = Executors.newFixedThreadPool(threads);

        // also for returning results, use TreeMap for sorting.
        final Map<Integer, File> bigPics = Collections.synchronizedMap(new TreeMap<>());

        // One task per frame index i collects the i-th file of each burst in grid order and merges
        // them into one image named with the 1-based index, e.g. i = 0 writes bigPic_1.jpeg,
        // matching the bigPic_%d.jpeg pattern of the GIF step.
        IntStream.range(0, frameCount)
                .mapToObj(i -> (Callable<File>) () -> {
                    final String oneBasedIdx = "" + (i + 1);
                    final File bigPic = new File(tempDir, "bigPic_" + oneBasedIdx + ".jpeg");
                    // The file is recorded before merging, and the futures from submit are not
                    // kept, so a failed task shows up only through the isFile checks after
                    // waiting.
                    bigPics.put(i, bigPic); // save/collect big pic
                    final List<File> files = bursts.stream()
                            .map(b -> b.collectedFiles.get(i))
                            .collect(Collectors.toList());
                    // Removing an old file keeps the isFile check from passing on a stale image.
                    FileUtils.deleteQuietly(bigPic);
                    merger.mergeImages(burstsRows, burstsCols, bigPic, previewWidth, previewHeight, files, this.videoFile);
                    Assertions.assertThat(bigPic).isFile();
                    return bigPic;
                })
                .forEach(es::submit);

        try {
            // The limit is 1500 ms per frame, e.g. 10 frames allow 15000 ms.
            thumbnailer.__awaitTermination(es, 1500L * frameCount, "create bigpics from bursts");
        } catch (InterruptedException e) {
            throw new RuntimeException("an error occured while creating bigpics from bursts", e);
        }

        // check everything is there from enumerating 0..frameCount
        Assertions.assertThat(bigPics).hasSize(frameCount);
        bigPics.forEach((k, v) -> Assertions.assertThat(v).isFile());
    }

    private void createGifFromMultipleBigPics(File out, File tempDir) {
        String output = "";
        int exitCode = -1;
        Process process;

        final String ffmpeg = Configuration.getInstance().getProperty(AvconvConstants.FFMPEG_COMMAND_PROPKEY);
        // Reads bigPic_1.jpeg, bigPic_2.jpeg and so on as an image sequence, and forces GIF
        // output; -y overwrites an existing target instead of asking on stdin.
        final List<String> command = Arrays.asList(
                ffmpeg, "-i",
                tempDir.getPath() + File.separator + "bigPic_%d.jpeg",
                "-y", "-f", "gif",
                out.getPath());

        LOG.debug("Starting gif merge process for: " + String.join(" ", command));
        try {
            process = thumbnailer.__startProcess(new ProcessBuilder().command(command));
            exitCode = thumbnailer.__waitForProcess(process, command);
            output = Util.getOutput(process);
        } catch (Exception e) {
            throw new RuntimeException("gif merge process threw: " + e.getClass().getSimpleName(), e);
        }

        if (exitCode != 0) {
            throw new RuntimeException("gif merge process for " + out + " failed, exitCode was " + exitCode + "!\n" + output);
        }

        // ffmpeg's output is attached as the assertion description, so a missing GIF, or one of
        // 1000 bytes or less, reports it.
        Assertions.assertThat(exitCode).as(output).isEqualTo(0);
        Assertions.assertThat(out).as(output).isFile();
        Assertions.assertThat(out.length()).as(output).isGreaterThan(1000L); // more than 1000 bytes

        LOG.debug("Gif merged to: " + out.getPath());
    }

}
