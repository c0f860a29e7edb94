/*
 * Picocli subcommand that prints, as an aligned text table, the broadcasts from a TV listing that
 * pass the configured filters. Broadcasts come either from a live fetch through SeleniumHolder or
 * from a cache file. A live fetch can also be saved to a cache file, but reading and writing the
 * cache together is rejected. The Filters mixin judges each broadcast with the whole list
 * available, and the kept ones are sorted by title before being printed. Below the table come
 * counts, a timestamp and the filter statistics.
 */
package com.myapp.videotools.commandline;

import com.myapp.videotools.misc.Broadcast;
import com.myapp.videotools.misc.SeleniumHolder;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;
import picocli.custom.CustomTypeConverters.ReadableFile;
import picocli.custom.CustomTypeConverters.WriteableFile;

import static java.time.format.DateTimeFormatter.ISO_DATE_TIME;

@Command(
        name = CheckForDownloadableMoviesCommand.CMD_NAME,
        aliases = {"--check-tvthek", "-tv"},
        description = "Lists the broadcasts of the TV broadcaster's listing page that pass the filters."
)
public class CheckForDownloadableMoviesCommand extends VideoToolsBaseCommand
{
    public static final String CMD_NAME = "tvthek";
    public static final String OPT_THRESHOLD = "--duration-threshold";
    public static final String OPT_WRITE_CACHE_FILE = "--write-cache-file";
    public static final String OPT_READ_CACHE_FILE = "--read-cache-file";
    
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private SeleniumHolder seleniumHolder = new SeleniumHolder();

    @Mixin
    private Filters filterSettings = new Filters();

    @Option(names = {OPT_READ_CACHE_FILE, "-rcf"},
            converter = ReadableFile.class,
            description = "Read broadcasts from a file instead of fetching from ORF."
    )
    private File broadcastInput = null;

    @Option(names = {OPT_WRITE_CACHE_FILE, "-wcf"},
            converter = WriteableFile.class,
            description = "Writes fetched broadcasts to a file."
    )
    private File broadcastOutput = null;
    
    @Override
    protected void executeImpl() {
        // Using both cache options at once is reported as a parameter error with an empty message.
        if (broadcastInput != null && broadcastOutput != null) {
            throw paramEx(OPT_WRITE_CACHE_FILE, "");
        }
        final List<Broadcast> allBroadcasts = collectAllBroadcasts();
        // The sort key removes a leading "AD | ", so "AD | Zoo" sorts as "Zoo" among the plain
        // titles.
        final List<Broadcast> interesting = allBroadcasts.stream()
                .filter(bc -> filterSettings.isInteresting(bc, allBroadcasts))
                .sorted(Comparator.comparing(bc -> bc.getTitle().replaceFirst("^AD \\| ", "")))
                .collect(Collectors.toList());
        System.out.println(printMatchesInTextTable(allBroadcasts, interesting));
        System.out.println();
        System.out.println(filterSettings.showFilterStatistics());
        if (filterSettings.isShowUnNecessaryFilters()) {
            filterSettings.showUnnecessaryFilters();
        }
    }

    private List<Broadcast> collectAllBroadcasts() {
        final List<Broadcast> allBroadcasts;
        // The cache file is written only after a live fetch, never when broadcasts were read from
        // a cache.
        if (broadcastInput == null) {
            allBroadcasts = seleniumHolder.fetchAllBroadcasts();
            if (broadcastOutput != null) {
                try {
                    Broadcast.toFile(broadcastOutput, allBroadcasts);
                } catch (IOException e) {
                    throw execEx("Unable to write to " + broadcastOutput, e);
                }
            }
        } else {
            try {
                allBroadcasts = Broadcast.fromFile(broadcastInput);
            } catch (IOException e) {
                throw execEx("Unable to read from " + broadcastInput, e);
            }
        }
        return allBroadcasts;
    }

    // Works in two passes: a parallel pass keeps a running maximum per column in AtomicIntegers,
    // then a serial pass pads each cell to that width. For example, titles "Abc" and "Abcdef" give
    // width 6, so "Abc" gets three spaces. A null description counts as length 0 and prints as
    // empty. The stream URL is the last column and is not padded.
    private String printMatchesInTextTable(final List<Broadcast> allBroadcasts, final List<Broadcast> interesting)
    {
        final StringBuilder sb = new StringBuilder();
        final AtomicInteger longestTitleLen = new AtomicInteger(0);
        final AtomicInteger longestAvailabilityLen = new AtomicInteger(0);
        final AtomicInteger longestChannelLen = new AtomicInteger(0);
        final AtomicInteger longestDurationLen = new AtomicInteger(0);
        final AtomicInteger longestDescriptionLen = new AtomicInteger(0);
        interesting.parallelStream().forEach(bc -> {
            final int titleLen = bc.getTitle().length();
            longestTitleLen.accumulateAndGet(titleLen, Math::max);
            final int channelLen = bc.getTvChannel().length();
            longestChannelLen.accumulateAndGet(channelLen, Math::max);
            final int availLen = bc.getAvailability().length();
            longestAvailabilityLen.accumulateAndGet(availLen, Math::max);
            final int durationLen = bc.getDuration().length();
            longestDurationLen.accumulateAndGet(durationLen, Math::max);
            final int descriptionLen = StringUtils.length(bc.getDescription());
            longestDescriptionLen.accumulateAndGet(descriptionLen, Math::max);
        });

        // merging parallel stream is not safe, do it in serial now ...
        interesting.forEach(bc -> {
            sb.append(bc.getTitle());
            for (int i = longestTitleLen.get() - bc.getTitle().length(); i > 0; i--) {
                sb.append(" ");
            }
            sb.append(" | ");
            sb.append(bc.getTvChannel());
            for (int i = longestChannelLen.get() - bc.getTvChannel().length(); i > 0; i--) {
                sb.append(" ");
            }
            sb.append(" | ");
            sb.append(bc.getDuration());
            for (int i = longestDurationLen.get() - bc.getDuration().length(); i > 0; i--)
            {
                sb.append(" ");
            }
            sb.append(" | noch ");
            sb.append(bc.getAvailability());
            for (int i = longestAvailabilityLen.get() - bc.getAvailability().length(); i > 0; i--) {
                sb.append(" ");
            }
            sb.append(" | ");
            sb.append(StringUtils.defaultString(bc.getDescription()));
            for (int i = longestDescriptionLen.get() - StringUtils.length(bc.getDescription()); i > 0; i--) {
                sb.append(" ");
            }
            sb.append(" | ");
            sb.append(bc.getStreamUrl());
            sb.append(LINE_SEPARATOR);
        });
        sb.append(LINE_SEPARATOR);
        // Filtered is total minus kept; for example, 40 fetched and 12 kept reports 28 filtered.
        sb.append("Items total: ").append(allBroadcasts.size());
        sb.append(", kept: ").append(interesting.size());
        sb.append(", filtered: ").append(allBroadcasts.size() - interesting.size());
        // LocalDateTime has no offset, so the timestamp is printed without a zone.
        sb.append(" Fetched at: ").append(ISO_DATE_TIME.format(LocalDateTime.now()));
        return sb.toString();

    }

    // Calls executeImpl without picocli parsing, so no options are applied and fields keep their
    // initial values, such as no cache files.
    public static void main(String[] args) {
        CheckForDownloadableMoviesCommand cmd = new CheckForDownloadableMoviesCommand();
        cmd.executeImpl();
    }

}
