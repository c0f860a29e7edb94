/*
 * Checks both target-path strategies: each names the output prefix, then the full video file name
 * with extension, then the suffix; they differ only in the directory used.
 */
package com.myapp.videotools.impl;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;

import org.junit.jupiter.api.Test;

class PathCalculatorTest {

    @Test
    void targetsAreNamedPrefixVideoNameSuffix() {
        NextToSourceFile nextToSource = new NextToSourceFile();
        nextToSource.setPrefix("bp_");
        nextToSource.setSuffix(".jpeg");
        FileHierarchyCopying copying = new FileHierarchyCopying(new File("/videos"), new File("/out"));
        copying.setPrefix("bp_");
        copying.setSuffix(".gif");

        assertThat(nextToSource.getTargetPath(new File("/videos/a/v.mp4"))).isEqualTo("/videos/a/bp_v.mp4.jpeg");
        // Subdirectories under the source root, here a/b, are repeated under the output root.
        assertThat(copying.getTargetPath(new File("/videos/a/b/v.mp4"))).isEqualTo("/out/a/b/bp_v.mp4.gif");
        assertThat(copying.getTargetPath(new File("/videos/v.mp4"))).isEqualTo("/out/bp_v.mp4.gif");
    }
}
