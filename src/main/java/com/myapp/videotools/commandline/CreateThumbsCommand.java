/*
 * Checks the input file and the target directory, parses the video's metadata, sets the preferred
 * sizes on a thumbnailer from Application and has it write count thumbnails into targetDir. An
 * existing target directory is only accepted with the overwrite option, and a file that cannot be
 * parsed ends with an execution error.
 */
package com.myapp.videotools.commandline;

import com.myapp.videotools.IVideoThumbnailer;
import com.myapp.videotools.VideoFile;
import com.myapp.videotools.impl.Application;

import java.io.File;
import java.io.IOException;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;
import picocli.custom.CustomTypeConverters;

import static picocli.CommandLine.Help.Visibility.ALWAYS;

/**
 * Picocli subcommand that creates a series of thumbnails, spread over the video, in a folder.
 */
@Command(
        name = CreateThumbsCommand.CMD_THUMBS,
        aliases = {"--create-thumbnails", "-thumbs"},
        description = "Creates a series of thumbnail images of a videofile in a directory."
        )
public class CreateThumbsCommand extends VideoToolsBaseCommand
{
    static final String CMD_THUMBS = "thumbs";
    static final String OPT_COUNT = "--count";
    static final String OPT_TARGET_DIR = "--target-dir";

    // Passed unchanged as the count to createThumbnailSeries.
    @Option(names = {OPT_COUNT, "-n"},
            converter = CustomTypeConverters.PositiveInteger.class,
            defaultValue = "10",
            showDefaultValue = ALWAYS,
            paramLabel = "INT",
            description = "Number of thumbnails.")
    int count;

    // Required, so targetDir is never null when executeImpl checks whether it exists.
    @Option(names = {OPT_TARGET_DIR, "-d"},
            required = true,
            paramLabel = "DIR",
            description = "Directory where the thumbnails are written. Its contents are deleted first.")
    File targetDir;

    @Mixin
    private FrameDimensions dims = new FrameDimensions();

    @Override
    protected void executeImpl()
    {
        // The input file is required here, so its absence is reported as a parameter error.
        if (io.inFile == null)
        {
            throw paramEx(InOut.OPT_INPUT_FILE, "Must be specified.");
        }
        // The thumbnailer wipes the target directory, so an existing one is only used on request.
        if (!io.overWriteExisting && targetDir.exists())
        {
            throw paramEx(InOut.OPT_OVERWRITE_EXISTING, "is not enabled but target directory exists.");
        }
        try
        {
            final VideoFile videoFile = new VideoFile(io.inFile);
            // Parsed before the thumbnailer is made, so a file without a duration stops here.
            videoFile.parse(Application.getInstance().createVideoFileParser());
            final IVideoThumbnailer tn = Application.getInstance().createVideoThumbnailer();
            tn.setVideoFile(videoFile);
            // The series call takes no sizes, so the preferred width and height must be set on the
            // thumbnailer before it.
            tn.setPreferredWidth(dims.thumbnailWidth);
            tn.setPreferredHeight(dims.thumbnailHeight);
            // The returned list of created files is not used here.
            tn.createThumbnailSeries(count, targetDir);
        }
        catch (IOException e)
        {
            // Keeps the IOException as cause and adds its message next to the file name.
            throw execEx("could not create thumbnails of: " + io.inFile.getName() + " (" + e.getMessage() + ")", e);
        }
    }
}
