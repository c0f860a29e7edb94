package com.myapp.videotools.impl;

import com.myapp.videotools.IPathCalculator;

import java.io.File;

/**
 * The target lies in the video's folder and is named prefix + the video's file name + suffix.
 */
public class NextToSourceFile implements IPathCalculator {

    /**
     * With both left empty, the target name equals the video's own name and its path is the video
     * itself.
     */
    private String prefix = "";
    private String suffix = "";

    @Override
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public String getTargetPath(File videoFile) {
        // getParentFile is null for a bare name; File then takes the name relative to the working
        // directory.
        return new File(videoFile.getParentFile(), getTargetName(videoFile)).getPath();
    }

    protected String getTargetName(File videoFile) {
        return prefix + videoFile.getName() + suffix;
    }
}
