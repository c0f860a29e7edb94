/*
 * Picocli option group for the thumbnail size, defaulting to 410 by 330, with both values limited
 * to positive integers.
 */
package com.myapp.videotools.commandline;

import picocli.CommandLine.Command;
import picocli.CommandLine.Help.Visibility;
import picocli.CommandLine.Option;
import picocli.custom.CustomTypeConverters;

@Command()
public class FrameDimensions {
    static final String OPT_WIDTH = "--width";
    static final String OPT_HEIGHT = "--height";
    @Option(names = {OPT_WIDTH, "-w"}, converter = CustomTypeConverters.PositiveInteger.class, defaultValue = "410", showDefaultValue = Visibility.ALWAYS, paramLabel = "INT", description="Width of the thumbnails.")
    int thumbnailWidth;
    @Option(names = {OPT_HEIGHT, "-h"}, converter = CustomTypeConverters.PositiveInteger.class, defaultValue = "330", showDefaultValue = Visibility.ALWAYS, paramLabel = "INT", description="Height of the thumbnails")
    int thumbnailHeight;

    /**
     * Formats the size as width, "x", height, so the defaults print "410x330".
     */
    @Override
    public String toString() {
        return this.thumbnailWidth + "x" + this.thumbnailHeight;
    }
}
