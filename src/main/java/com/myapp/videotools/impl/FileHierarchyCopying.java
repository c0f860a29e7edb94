package com.myapp.videotools.impl;

import java.io.File;
import java.nio.file.Path;

/**
 * The video's folder below inDir is mirrored under outDir, and the target is named like
 * NextToSourceFile does it: inDir/a/b/v.mp4 goes to outDir/a/b/prefix + v.mp4 + suffix.
 */
public class FileHierarchyCopying extends NextToSourceFile {

    private final Path inDir;
    private final Path outDir;

    public FileHierarchyCopying(File inDir, File outDir) {
        // Normalizing both inDir and each video's folder lets relativize handle relative paths and
        // ".." parts.
        this.inDir = inDir.getAbsoluteFile().toPath().normalize();
        // Kept as given, so a relative outDir yields a relative target path.
        this.outDir = outDir.toPath();
    }

    @Override
    public String getTargetPath(File videoFile) {
        Path videoDir = videoFile.getAbsoluteFile().toPath().normalize().getParent();
        return outDir.resolve(inDir.relativize(videoDir)).resolve(getTargetName(videoFile)).toString();
    }
}
