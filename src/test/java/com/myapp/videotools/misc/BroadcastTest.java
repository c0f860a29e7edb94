/*
 * Round-trips broadcasts through a cache file, expecting every field to survive, null list entries
 * to be dropped and a missing air date to come back as null.
 */
package com.myapp.videotools.misc;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BroadcastTest {

    @TempDir
    File dir;

    @Test
    void cacheFileKeepsEveryFieldAndLeavesOutUnparsedTeasers() throws Exception {
        Broadcast bc = new Broadcast();
        bc.setTitle("Ein Sommer am See");
        // Semicolon and equals sign in the text must survive writing and reading unchanged.
        bc.setDescription("Film; mit = Zeichen");
        bc.setDuration("1:30 Std");
        bc.setDurationSeconds(5400);
        bc.setAirDate(ZonedDateTime.of(2026, 12, 10, 20, 15, 0, 0, ZoneId.of("Europe/Vienna")));
        bc.setStreamUrl("http://localhost/1");
        bc.setImageUrl("http://localhost/1.jpg");
        bc.setTvChannel("ORF 2");
        bc.setAvailability("7 Tage");
        Broadcast noDate = new Broadcast();
        noDate.setTitle("Ohne Datum");
        File file = new File(dir, "cache.txt");

        // The null entry is expected to vanish, leaving two broadcasts.
        Broadcast.toFile(file, Arrays.asList(bc, null, noDate));
        List<Broadcast> read = Broadcast.fromFile(file);

        assertThat(read).hasSize(2);
        // The air date is compared only as local date-time on the next line, so its zone need not
        // survive.
        assertThat(read.get(0)).usingRecursiveComparison().ignoringFields("airDate").isEqualTo(bc);
        assertThat(read.get(0).getAirDate().toLocalDateTime()).isEqualTo(bc.getAirDate().toLocalDateTime());
        assertThat(read.get(1).getTitle()).isEqualTo("Ohne Datum");
        assertThat(read.get(1).getAirDate()).isNull();
    }
}
