/*
 * Tests that Filters.isInteresting keeps or drops each Broadcast, and that showFilterStatistics
 * counts every drop under its rule together with the value that matched. The whole list is passed
 * with each call because the ad-copy rule looks at the other broadcasts. An "AD | " title is
 * dropped when its original is in the list and kept when it is not. The null entry is counted as
 * Unparseable.
 */
package com.myapp.videotools.commandline;

import static org.assertj.core.api.Assertions.assertThat;

import com.myapp.videotools.misc.Broadcast;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FiltersTest {

    /**
     * Builds through setters; fields that are not set keep their defaults.
     */
    static Broadcast broadcast(String title, String channel, int durationSeconds, String description) {
        Broadcast bc = new Broadcast();
        bc.setTitle(title);
        bc.setTvChannel(channel);
        bc.setDurationSeconds(durationSeconds);
        bc.setDescription(description);
        return bc;
    }

    @Test
    void eachRuleDropsWhatItNamesAndIsCounted() {
        Broadcast kept = broadcast("Ein Sommer am See", "ORF 2", 5400, "Fernsehfilm");
        // A duration of -1 is kept, so an unknown length is not dropped by the time rule.
        Broadcast unknownDuration = broadcast("Die Reise", "ORF III", -1, "Dokumentation");
        List<Broadcast> all = Arrays.asList(
                kept,
                unknownDuration,
                broadcast("AD | Ein Sommer am See", "ORF 2", 5400, "Fernsehfilm"),
                broadcast("AD | Ohne Original", "ORF 2", 5400, "Fernsehfilm"),
                broadcast("Report", "ORF 2", 2700, "Magazin"),
                broadcast("Reportage", "ORF 2", 2700, "Magazin"),
                broadcast("ZIB 2", "ORF 2", 2100, "Nachrichten"),
                broadcast("Der WAHLKAMPF", "ORF 1", 3900, "Komödie"),
                broadcast("Eishockey", "ORF Sport+", 7800, "Übertragung"),
                broadcast("Kurz gefragt", "ORF III", 1799, "Gespräch"),
                broadcast("Die Spur", "ORF 1", 3600, "Eine Krimiserie"),
                null);
        Filters filters = new Filters();

        // Kept: the film, the broadcast of unknown length, "AD | Ohne Original" and "Reportage".
        // "Report" is dropped as a whole title, but "Reportage" is not.
        assertThat(all.stream().filter(bc -> filters.isInteresting(bc, all)))
                .containsExactly(kept, unknownDuration, all.get(3), all.get(5));
        // 1799 s is under 30 minutes (1800 s), so "Kurz gefragt" counts as Time. "(?i)" makes
        // "WAHLKAMPF" match.
        assertThat(filters.showFilterStatistics()).isEqualTo("FilterType: [\n"
                + "    Time('t < 30 min':1)\n"
                + "    Title(1)\n"
                + "    Channel(1 - 1x'ORF Sport+')\n"
                + "    AdCopy(1)\n"
                + "    TitleRegex(1 - 1x'(?i)wahlkampf')\n"
                + "    TitlePrefix(1 - 1x'ZIB ')\n"
                + "    DescriptionRegex(1 - 1x'Krimiserie')\n"
                + "    Unparseable(1)\n"
                + "]");
    }
}
