/*
 * Holds the configuration key naming the ffmpeg command, and a default method reading its
 * configured value.
 */
package com.myapp.videotools.impl;

import com.myapp.videotools.misc.Configuration;

public interface AvconvConstants {

    public static final String FFMPEG_COMMAND_PROPKEY = "com.myapp.videotools.FFMPEG_CMD";

    default public String getAvconvCommand() {
        return Configuration.getInstance().getProperty(FFMPEG_COMMAND_PROPKEY);
    }

}
