/*
 * Checks the input and output files, parses the video's metadata, then has a thumbnailer from
 * Application capture one frame at offsetSeconds with the sizes from FrameDimensions. The parse
 * runs before the thumbnailer is made, so a file that is not a video fails with an execution error
 * before any capture.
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

import static picocli.CommandLine.Help.Visibility.ALWAYS;

/**
 * Picocli subcommand that captures the frame at a given second of a video into an image file.
 */
@Command(
        name = CaptureFrameCommand.CMD_CAPTURE,
        aliases = {"--capture-frame", "-capture"},
        description = "Create a single frame snapshot image of a videofile"
        )
public class CaptureFrameCommand extends VideoToolsBaseCommand
{
    // Also used as the name in the @Command annotation above.
    static final String CMD_CAPTURE = "capture";
    static final String OPT_OFFSET = "--offset";

    // The default 0 asks for the frame at the very start of the video.
    @Option(names = {OPT_OFFSET, "-ss"},
            defaultValue = "0",
            showDefaultValue = ALWAYS,
            paramLabel = "SECONDS",
            description = "Offset in seconds of the captured frame.")
    double offsetSeconds;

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
        // Without --output-file the image goes next to the video, suffixed with '.jpeg'.
        final File out = io.outFile != null ? io.outFile : new File(io.inFile.getPath() + ".jpeg");
        // Checked before any parsing, so nothing is read when the run would be refused anyway.
        if (!io.overWriteExisting && out.exists())
        {
            throw paramEx(InOut.OPT_OVERWRITE_EXISTING, "is not enabled but target file exists.");
        }
        try
        {
            final VideoFile videoFile = new VideoFile(io.inFile);
            // Throws IOException when no duration is found, which the catch below turns into an
            // execution error.
            videoFile.parse(Application.getInstance().createVideoFileParser());
            final IVideoThumbnailer tn = Application.getInstance().createVideoThumbnailer();
            tn.setVideoFile(videoFile);
            tn.captureSingleImage(offsetSeconds, dims.thumbnailWidth, dims.thumbnailHeight, out);
        }
        catch (IOException e)
        {
            // Keeps the IOException as cause and adds its message next to the file name.
            throw execEx("could not capture a frame of: " + io.inFile.getName() + " (" + e.getMessage() + ")", e);
        }
    }
}
