/*
 * Tests the tvthek command against a stored HTML page, by setting the system property named by
 * SeleniumHolder.TVTHEK_URL_PROPKEY to a local file URL. The command prints its table to
 * System.out, so each test swaps System.out and System.err for buffers. Afterwards it restores
 * both and clears the property. The tests check the kept broadcasts, the counts and filter
 * statistics, and that a cache file gives the same table without fetching the page.
 */
package com.myapp.videotools.commandline;

import static org.assertj.core.api.Assertions.assertThat;

import com.myapp.videotools.misc.SeleniumHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckForDownloadableMoviesCommandTest {

    @TempDir
    File dir;
    final Cli cli = new Cli();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream systemOut;
    PrintStream systemErr;

    @BeforeEach
    void pointAtTheStubPageAndCaptureTheOutput() {
        // The relative stubs path resolves against the working directory, so the test must run
        // from the project directory.
        System.setProperty(SeleniumHolder.TVTHEK_URL_PROPKEY, new File("stubs/tvthek/index.html").toURI().toString());
        systemOut = System.out;
        systemErr = System.err;
        // Autoflush is on so that printed text is in the buffer when it is checked.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restore() {
        System.setOut(systemOut);
        System.setErr(systemErr);
        // Cleared so later tests do not see the stub URL.
        System.clearProperty(SeleniumHolder.TVTHEK_URL_PROPKEY);
    }

    @Test
    void listsTheBroadcastsThatPassTheFilters() {
        assertThat(cli.run("tvthek")).as(cli.err()).isZero();

        assertThat(out.toString())
                .contains("Die Reise zum Nordkap | ORF III | 52:30 Min | noch 30 Tage | Dokumentation ")
                .contains("Ein Sommer am See     | ORF 2   | 1:30 Std  | noch 7 Tage  | Fernsehfilm")
                .contains("Items total: 10, kept: 2, filtered: 8")
                .contains("Channel(1 - 1x'ORF Sport+')", "AdCopy(1)", "Unparseable(1)");
    }

    @Test
    void cacheFileGivesTheSameTableWithoutFetching() {
        String cache = new File(dir, "cache.txt").getPath();
        assertThat(cli.run("tvthek", "--write-cache-file", cache, "--duration-threshold", "3200")).isZero();
        String fetched = out.toString();
        out.reset();
        // Points at a page that does not exist; getting the same table afterwards shows it came
        // from the cache file.
        System.setProperty(SeleniumHolder.TVTHEK_URL_PROPKEY, "file:///nothing/here.html");

        assertThat(cli.run("tvthek", "--read-cache-file", cache, "--duration-threshold", "3200", "--show-non-matching-filters")).isZero();

        // Only the table before "Items total" is compared, because the counts differ between the
        // two runs.
        assertThat(out.toString()).contains(fetched.substring(0, fetched.indexOf("Items total")));
        assertThat(out.toString()).contains("Items total: 9, kept: 1, filtered: 8");
        // --show-non-matching-filters names, on standard error, each filter type that dropped
        // nothing.
        assertThat(err.toString()).contains("Filtertype with no match: PARSE_ERROR");

        // Reading and writing the same cache file is refused with exit code 1.
        assertThat(cli.run("tvthek", "--read-cache-file", cache, "--write-cache-file", cache)).isEqualTo(1);
        assertThat(cli.err()).startsWith("ERROR: --write-cache-file");
    }
}
