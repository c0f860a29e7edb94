/*
 * Picocli subcommand that builds a grid image of video thumbnails, or an animated GIF, either for
 * one input file or for every video under a root directory. executeImpl checks the prefix and then
 * calls executeSingle or executeRecursive, depending on the recursive flag. Each of those first
 * rejects option combinations that do not fit its mode. Each then gets a thumbnailer configured by
 * instantiateNailer and attaches a path calculator that derives target names from the prefix and
 * suffix before handing over the image work. The single-file path writes its derived target back
 * into the inherited io settings, so later checks see it as the output file.
 */
package com.myapp.videotools.commandline;

import com.myapp.videotools.AbstractVideoThumbnailer;
import com.myapp.videotools.IPathCalculator;
import com.myapp.videotools.IVideoFileParser;
import com.myapp.videotools.IVideoThumbnailer;
import com.myapp.videotools.VideoFile;
import com.myapp.videotools.impl.Application;
import com.myapp.videotools.impl.FileHierarchyCopying;
import com.myapp.videotools.impl.NextToSourceFile;
import com.myapp.videotools.misc.AppStatistics;
import com.myapp.videotools.misc.StatisticsShutDownHook;
import com.myapp.videotools.misc.Util;

import java.io.File;
import java.io.IOException;

import org.assertj.core.util.VisibleForTesting;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;
import picocli.custom.CustomTypeConverters;
import picocli.custom.CustomTypeConverters.WriteableFile;
import picocli.custom.MessageOnlyException;

import static com.myapp.videotools.IVideoThumbnailer.OverwritePolicy.OVERWRITE;
import static com.myapp.videotools.IVideoThumbnailer.OverwritePolicy.SKIP;
import static picocli.CommandLine.Help.Visibility.ALWAYS;

@Command(
        name = BigPictureCommand.CMD_BIGPIC,
        aliases = {"--create-big-picture", "-bigpic"},
        description = "Combines a set of multiple thumbnails of a video file to a big-picture image file."
        )
public class BigPictureCommand extends VideoToolsBaseCommand
{
    static final String CMD_BIGPIC = "bigpic";
    static final String OPT_RECURSIVE = "--recursive";
    static final String OPT_INPUT_DIR = "--video-root-dir";
    static final String OPT_OUTPUT_DIR = "--big-picture-root-dir";
    static final String OPT_ROWS = "--rows";
    static final String OPT_COLUMNS = "--columns";
    static final String OPT_BP_PREFIX = "--big-picture-prefix";
    static final String OPT_BP_SUFFIX = "--big-picture-suffix";
    static final String OPT_SUPPRESS_STATISTICS = "--suppress-statistics";
    static final String OPT_ANIMATED = "--animated-gif";
    static final String OPT_RANGE_SELECTION = "--range-selection";

    // Left null when the option is absent, and passed on unchanged to the thumbnailer by
    // instantiateNailer.
    @Option(names = "--range-selection",
            description = "Which part of the video file will be considered for the thumbnails.",
            converter = RangeSelection.Converter.class
            )
    private RangeSelection partSelection;
    // Supplies the preferred thumbnail width and height that instantiateNailer copies into the
    // thumbnailer.
    @Mixin
    private FrameDimensions dims = new FrameDimensions();

    @Option(names =  { OPT_RECURSIVE, "-R"},
            description = "Recurse into directories and create big-pics for every video file found.")
    boolean recursive;

    @Option(names = {OPT_INPUT_DIR, "-vr"},
            converter = CustomTypeConverters.ReadableDirectory.class,
            paramLabel = "DIR",
            description = "Root directory where the videos are located")
    File inDir;

    // Only valid together with recursive mode; executeSingle rejects it.
    @Option(names = {OPT_OUTPUT_DIR, "-bpr"},
            converter = CustomTypeConverters.ExistingWriteableDirectory.class,
            paramLabel = "DIR",
            description = "directory where the big-picture files will be stored. " +
                    "if not specified, it will be written next to the video file."
            )
    File outDir;

    @Option(names = { OPT_ROWS, "-r" },
            converter = CustomTypeConverters.PositiveInteger.class,
            defaultValue = "3",
            showDefaultValue = ALWAYS,
            paramLabel = "INT",
            description = "Number of rows in the big-picture grid.")
    int rows;

    @Option(names = { OPT_COLUMNS, "-c" },
            converter = CustomTypeConverters.PositiveInteger.class,
            defaultValue = "5",
            showDefaultValue = ALWAYS,
            paramLabel = "INT",
            description = "Number of columns in the big-picture grid.")
    int cols;

    // The empty default lets executeSingle spot an explicitly given prefix, which conflicts with
    // an explicit output file.
    @Option(names = {OPT_BP_PREFIX, "-bp"}, defaultValue = "",
            description = "Prefix of the big-picture files")
    String bigPicPrefix;

    // The ".jpeg" default also acts as a marker: with animated set it is replaced by ".gif", and
    // executeSingle treats any other value as explicitly chosen.
    @Option(names = {OPT_BP_SUFFIX, "-bs"}, defaultValue = ".jpeg",
            showDefaultValue = ALWAYS,
            description = "Suffix of the big-picture files")
    String bigPicSuffix;

    @Option(names =  OPT_SUPPRESS_STATISTICS, defaultValue = "false", hidden = true,
            description = "Dont show stats after generating recursively")
    boolean suppressStatistics;

    @Option(names = {OPT_ANIMATED, "-gif"}, defaultValue = "false",
            description = "Generate animated gifs as big-picture")
    boolean animated;

    // Static, so every command instance shares one hook; it is registered only in
    // executeRecursive, when statistics are not suppressed.
    @VisibleForTesting
    static StatisticsShutDownHook statisticsShutDownHook = new StatisticsShutDownHook();
    
    @Override
    protected void executeImpl()
    {
        // A null prefix also falls through to the error branch, so both modes can rely on a
        // non-null prefix without '%'.
        if (bigPicPrefix != null && !bigPicPrefix.contains("%"))
        {
            if (recursive)
            {
                executeRecursive();
            }
            else
            {
                executeSingle();
            }
        }
        else
        {
            throw paramEx(OPT_BP_PREFIX, "must not contain '%' symbol");
        }        
    }

    // The checks run before any thumbnailer work, so a bad option combination fails fast as a
    // parameter error.
    private void executeSingle()
    {
        String suffix = " when option " + OPT_RECURSIVE + " is enabled.";
        String notWithOutputFile = "is unsupported with explicit --output-file option.";
        if (inDir != null)
        {
            throw paramEx(OPT_INPUT_DIR, "is only applicable" + suffix);
        }
        // Prefix and suffix only shape an implicitly derived name, so they make no sense next to
        // an explicit output file.
        if (io.outFile != null && !"".equals(bigPicPrefix))
        {
            throw paramEx(OPT_BP_PREFIX, notWithOutputFile);
        }
        if (io.outFile != null && !".jpeg".equals(bigPicSuffix))
        {
            throw paramEx(OPT_BP_SUFFIX, notWithOutputFile);
        }
        if (outDir != null)
        {
            throw paramEx(OPT_OUTPUT_DIR, "is only applicable" + suffix);
        }
        if (io.inFile == null)
        {
            throw paramEx("--input-file", "Must be specified.");
        }
        // The exists() check comes first, so the same-file comparison only runs on an output path
        // that is already on disk.
        if (io.outFile != null && io.outFile.exists() && Util.isSameFile(io.inFile, io.outFile))
        {
            throw paramEx("--input-file", "refers to the same file as option --output-file");
        }

        boolean impliedTarget = false;
        final IVideoThumbnailer tn = instantiateNailer();
        // Without an output file, the target is derived next to the input. For example, animated
        // with the default suffix gives ".gif" and an empty prefix; the computed path is then
        // checked for writability, and a failure becomes a parameter error naming that path.
        if (io.outFile == null)
        {
            final NextToSourceFile pathCalc = new NextToSourceFile();
            pathCalc.setSuffix(animated && ".jpeg".equals(bigPicSuffix) ? ".gif" : bigPicSuffix);
            pathCalc.setPrefix(bigPicPrefix);
            tn.setPathCalculator(pathCalc);
            final String implicitTarget = pathCalc.getTargetPath(io.inFile);
            try
            {
                io.outFile = WriteableFile.getWriteableFile(implicitTarget);
                impliedTarget = true;
            }
            catch(MessageOnlyException e)
            {
                throw paramEx("--output-file", "Implicit outputfile " + e + ": " + implicitTarget);
            }            
        }            
        // This runs after the implicit target is set, so it also guards a derived name from being
        // overwritten silently.
        if (!io.overWriteExisting && io.outFile.exists())
        {
            throw paramEx("--overwrite-existing", "is not enabled but target file exists.");
        }
        log.debug("  Configuring the video thumbnailer instance ...");

        try
        {
            // The video is parsed before it is handed to the thumbnailer, so the thumbnailer
            // receives a VideoFile that has already been parsed.
            final VideoFile videoFile = new VideoFile(io.inFile);
            final IVideoFileParser parser = Application.getInstance().createVideoFileParser();
            videoFile.parse(parser);
            tn.setVideoFile(videoFile);
            if (impliedTarget)
            {
                log.info("  Output unspecified - writing big-picture next to the video file.");
            }
            if (animated)
            {
                // Animated output uses a fixed frame count from AbstractVideoThumbnailer rather
                // than the rows and columns grid.
                tn.createAnimatedBigPicture(io.outFile, AbstractVideoThumbnailer.ANIMATED_FRAME_COUNT);
            }
            else
            {
                tn.createBigPicture(io.outFile);
            }
        }
        catch (IOException e)
        {
            // The IOException is wrapped with the video's name so the failure message says which
            // file could not be processed.
            throw execEx("could not create big-picture for: " + io.inFile.getName() + " (" + e.getMessage() + ")", e);
        }
    }

    // Requires a root directory and forbids the single-file input and output options; the
    // thumbnailer then walks the tree itself.
    private void executeRecursive()
    {
        String suffix = " when option " + OPT_RECURSIVE + " is enabled.";
        if (inDir == null)
        {
            throw paramEx(OPT_INPUT_DIR, "must be specified" + suffix);
        }
        if (io.inFile != null)
        {
            throw paramEx("--input-file", "cannot be used" + suffix);
        }
        if (io.outFile != null)
        {
            throw paramEx("--output-file", "cannot be used" + suffix);
        }        
        log.info("Creating big-pictures recursively ...");
        log.debug("  Configuring the video thumbnailer instance ...");
        final IVideoThumbnailer tn = instantiateNailer();

        tn.setVideoRootDir(inDir);
        IPathCalculator pathCalculator;
        // With no output root, results go next to each video; otherwise FileHierarchyCopying is
        // built from both the input and the output roots.
        if (outDir == null)
        {
            log.info("  Files will be written next to the source file");
            pathCalculator = new NextToSourceFile();
        }
        else
        {
            log.info("  Files will be written into:             " + "{}", outDir);
            pathCalculator = new FileHierarchyCopying(inDir, outDir);
        }
        pathCalculator.setPrefix(bigPicPrefix);
        String suf = bigPicSuffix;
        if (animated && bigPicSuffix.equals(".jpeg"))
        {
            suf = ".gif";
        }
        pathCalculator.setSuffix(suf);
        tn.setPathCalculator(pathCalculator);
        // In this mode the animated choice is passed as a flag, while executeSingle picks between
        // two create methods itself.
        tn.setAnimated(animated);
        log.info("  Searching for videos in:                " + "{} ...", tn.getVideoRootDir());
        if (!suppressStatistics)
        {
            final AppStatistics instance = AppStatistics.getInstance();
            // A negative start means it has not been recorded yet, so an earlier start time is
            // kept.
            if (instance.getApplicationStart()<0)
            {
                instance.setApplicationStart();
            }
            // The statistics hook runs at JVM shutdown, after createBigPictureRecursively has
            // finished.
            Runtime.getRuntime().addShutdownHook(statisticsShutDownHook);            
        }
        tn.createBigPictureRecursively();
        log.info("Created big-pictures recursively.");
    }

    // Shared by both modes: it maps the overwrite flag to OVERWRITE or SKIP and copies grid size,
    // dimensions and range onto a new thumbnailer from Application.
    protected IVideoThumbnailer instantiateNailer()
    {
        final Application application = Application.getInstance();
        if (log.isDebugEnabled())
        {
            log.debug(Util.getOsInfoString());
        }
        final IVideoThumbnailer thumbnailer = application.createVideoThumbnailer();
        thumbnailer.setPreferredWidth(dims.thumbnailWidth);
        thumbnailer.setPreferredHeight(dims.thumbnailHeight);
        thumbnailer.setBigPictureRows(rows);
        thumbnailer.setBigPictureCols(cols);
        thumbnailer.setOverwritePolicy(io.overWriteExisting ? OVERWRITE : SKIP);
        thumbnailer.setRangeSelection(partSelection);
        return thumbnailer;
    }
}
