/*
 * Static helpers that share no state: comparing two files, describing the platform, formatting a
 * millisecond offset, reading a process's output and ordering files with directories first.
 */
package com.myapp.videotools.misc;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class Util {

    private Util() {
    }

    /** Both files must exist. */
    public static boolean isSameFile(File a, File b) {
        try {
            // Any IOException, for example for a missing file, is rethrown unchecked so callers
            // need not declare it.
            return Files.isSameFile(a.toPath(), b.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getOsInfoString() {
        return "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + "), Java: " + System.getProperty("java.version");
    }

    /**
     * hh:mm:ss.mmm, e.g. 3723500 gives "01:02:03.500"; ffmpeg reads it as it is, ffmpegthumbnailer
     * seeks to the whole second.
     */
    public static String formatOffset(long millis) {
        // Hours are not wrapped, so 360000000 ms prints "100:00:00.000". 59999 ms traces to 0, 0,
        // 59 and 999 and prints "00:00:59.999".
        return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d",
                millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
    }

    /** Reads the process's output until it closes it. */
    public static String getOutput(Process process) throws IOException {
        // Blocks until the process closes its standard output, and decodes it with the platform's
        // default charset.
        return IOUtils.toString(process.getInputStream(), Charset.defaultCharset());
    }

    public static String printArgs(String[] args) {
        // Arguments are joined without quoting, so an argument that contains a space cannot be
        // told apart in the result.
        return String.join(" ", args);
    }

    /** Directories before files, each ordered by name. */
    public static class DirsFirstAlphabeticFileComparator implements Comparator<File> {
        @Override
        public int compare(File a, File b) {
            if (a.isDirectory() != b.isDirectory()) {
                return a.isDirectory() ? -1 : 1;
            }
            // String.compareTo is case-sensitive, so "B.mp4" sorts before "a.mp4".
            return a.getName().compareTo(b.getName());
        }
    }
}
