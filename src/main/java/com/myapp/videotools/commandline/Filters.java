/*
 * Decides which broadcasts are worth keeping by testing each one against exact-title,
 * title-prefix, title-regex, description-regex and channel blacklists, plus a minimum duration and
 * a check for audio-description copies. isInteresting runs every filter on a broadcast and records
 * each hit in a per-type statistics map that grows over all calls. After a run,
 * showFilterStatistics summarises the hits, and showUnnecessaryFilters prints the blacklist
 * entries that never matched and the entries already covered by other entries. The threshold and
 * the report switch are picocli options; the lists are filled in the constructor.
 */
package com.myapp.videotools.commandline;

import com.myapp.util.text.NumericStringComparator;
import com.myapp.videotools.misc.Broadcast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import picocli.CommandLine.Command;
import picocli.CommandLine.Help.Visibility;
import picocli.CommandLine.Option;
import picocli.custom.CustomTypeConverters;

@Command()
public class Filters {

    /**
     * 1800 seconds is 30 minutes; it is also the picocli default for the threshold option.
     */
    public static final int DEFAULT_THRESHOLD_SECS = 1800;
    public static final String OPT_NON_MATCHING_FILTERS = "--show-non-matching-filters";

    /**
     * The kinds of filter a broadcast can hit; they also key the statistics map, and the no-match
     * report lists them in this order.
     */
    enum FilterType {
        TITLE_EXACT,
        TITLE_PREFIX,
        TITLE_REGEX,
        CHANNEL,
        TIME,
        AD_COPY,
        DESCRIPTION_REGEX,
        PARSE_ERROR
    }

    /**
     * A single hit. reason holds the list entry that matched, so the report can compare it with
     * the lists; for CHANNEL it is the channel, for AD_COPY the full prefixed title, and for TIME
     * and PARSE_ERROR it is null.
     */
    static class FilterResult {
        FilterResult(FilterType type, String reason) {
            this.type = type;
            this.reason = reason;
        }

        FilterResult(FilterType type) {
            this(type, null);
        }

        String reason;
        FilterType type;
    }

    /**
     * Titles are tested after a leading "AD | " is removed. Prefixes use startsWith and are
     * case-sensitive. Regexes are searched anywhere in the title with find(), so they need no
     * anchors, and only those with (?i) ignore case.
     */
    private void populateBlacklists() {
        this.blackListChannels.add("ORF Sport+");
        this.blackListRegex.add("(?i)wahlkampf");
        this.blackListRegex.add("\\b(SPÖ|FPÖ|ÖVP)\\b");
        this.blackListRegex.add("(?i)\\b(Weltmeisterschaft|Weltcup|Nordische Kombination|Ski alpin)\\b");
        this.blackListRegex.add("\\b(Weltcup)\\b");
        this.blackListPrefix.add("Pressefoyer ");
        this.blackListPrefix.add("Pressegespräch ");
        this.blackListPrefix.add("Pressekonferenz: ");
        this.blackListPrefix.add("Pressekonferenz ");
        this.blackListPrefix.add("Rosamunde Pilcher: ");
        this.blackListPrefix.add("Fußball: ");
        this.blackListPrefix.add("Biathlon-WM ");
        this.blackListPrefix.add("ZIB ");
        this.blackListPrefix.add("Guten Morgen Österreich");
        this.blackListPrefix.add("Wetter");
        this.blackListPrefix.add("Politik Spezial: ");
        this.blackListPrefix.add("Snowboard: ");
        this.blackListPrefix.add("Tischtennis: ");
        this.blackListPrefix.add("Judo: ");
        this.blackListPrefix.add("Rallye: ");
        this.blackListPrefix.add("Weltjournal");
        this.blackListPrefix.add("Sport ");
        this.blackListPrefix.add("Fußball");
        this.blackListPrefix.add("Sport-");
        this.blackListPrefix.add("Stöckl ");
        this.blackListPrefix.add("STÖCKL.");
        this.blackListPrefix.add("Tatort");
        this.blackListPrefix.add("Seitenblicke");
        this.blackListPrefix.add("[WETTER] ZIB");
        this.blackListPrefix.add("Dancing Stars");
        this.blackListPrefix.add("Lasko ");
        this.blackListPrefix.add("Mordshunger ");
        this.blackListPrefix.add("Herzflimmern ");
        this.blackListPrefix.add("Nationalrat");
        this.blackListPrefix.add("ORF III Aktuell");
        this.blackListPrefix.add("Medicopter 117");
        this.blackListPrefix.add("Bürgeranwalt");
        this.blackListPrefix.add("Die Chefin");
        // Adds "<region> heute" as a prefix for each listed name, e.g. "Tirol heute".
        for (String x :
                new String[] {
                    "Österreich",
                    "Vorarlberg",
                    "Tirol",
                    "Salzburg",
                    "Kärnten",
                    "Steiermark",
                    "Oberösterreich",
                    "Niederösterreich",
                    "Wien",
                    "Burgenland",
                    "Südtirol"
                }) {
            this.blackListPrefix.add(x + " heute");
        }
        // Exact titles match only when the stripped title is identical, so trailing text such as
        // an episode name makes an entry miss.
        this.blackList.add("Spät-ZIB");
        this.blackList.add("Soko Kitzbühel");
        this.blackList.add("Servus Kasperl");
        this.blackList.add("Newton");
        this.blackList.add("Report");
        this.blackList.add("Thema");
        this.blackList.add("Themenmontag");
        this.blackList.add("Kommissar Rex");
        this.blackList.add("Die Millionenshow");
        this.blackList.add("Euromillionen");
        this.blackList.add("Soko Donau");
        this.blackList.add("Lotto 6 aus 45");
        this.blackList.add("Helmi");
        this.blackList.add("Eco");
        this.blackList.add("Hohes Haus");
        this.blackList.add("Heimat Österreich");
        this.blackList.add("Land der Berge");
        this.blackList.add("Im Brennpunkt");
        this.blackList.add("Im Zentrum");
        this.blackList.add("Formel 1");
        this.blackList.add("konkret");
        this.blackList.add("konkret (ÖGS)");
        this.blackList.add("kreuz und quer");
        this.blackList.add("Tom Turbo");
        this.blackList.add("Unser Österreich");
        this.blackList.add("Unterwegs in Österreich");
        this.blackList.add("Barbara Karlich Show");
        this.blackList.add("České & Slovenské Ozveny");
        this.blackList.add("Dobar dan Hrvati");
        this.blackList.add("Dober dan, Koroška");
        this.blackList.add("Dober dan, Štajerska");
        this.blackList.add("Echt Fett");
        this.blackList.add("Schmatzo - Der Koch-Kids-Club");
        this.blackList.add("Schmatzo - Kochen mit WOW");
        this.blackList.add("Servus Szia Zdravo Del tuha");
        this.blackList.add("Servus, Srečno, Ciao");
        this.blackList.add("Willkommen Österreich");
        this.blackList.add("Mein Döbling");
        this.blackList.add("Klingendes Österreich");
        this.blackList.add("Verstehen Sie Spaß?");
        this.blackList.add("zeit.geschichte");
        this.blackList.add("Mittag in Österreich");
        this.blackList.add("Mord in bester Gesellschaft");
        this.blackList.add("Pressestunde");
        this.blackList.add("Erlebnis Bühne");
        this.blackList.add("Wilde Reise mit Erich Pröll");
        this.blackList.add("erLesen");
        this.blackList.add("kulturMontag");
        this.blackList.add("matinee am Sonntag");
        this.blackList.add("Politik live");
        this.blackList.add("DOK.eins");
        this.blackList.add("Expeditionen");
        this.blackList.add("Studio 2");
        this.blackList.add("Universum History");
        this.blackList.add("Universum");
        this.blackList.add("Am Schauplatz");
        this.blackList.add("Treffpunkt Medizin");
        this.blackList.add("Der Zigeunerbaron");
        this.blackList.add("Der Alte");
        this.blackList.add("Die Tafelrunde");
        this.blackList.add("Was gibt es Neues?");
        this.blackList.add("Was schätzen Sie?");
        this.blackList.add("Doctor's Diary");
        this.blackList.add("Bürgeranwalt");
        this.blackList.add("Erbe Österreich");
        this.blackList.add("MERYNS sprechzimmer");
        this.blackList.add("Quantensprung");
        this.blackList.add("Evangelischer Gottesdienst");
        this.blackList.add("Rosamunde Pilcher");
        this.blackList.add("ORF-1-Freistunde: ");
        this.blackList.add("Q1 Ein Hinweis ist falsch");
        this.blackList.add("AKTUELL nach eins");
        this.blackList.add("Bergweihnacht");
        this.blackList.add("Die Promi-Millionenshow");
        this.blackList.add("Die Wintercamper");
        this.blackList.add("Vera");
        this.blackList.add("Katholischer Gottesdienst");
        this.blackList.add("Quiz ohne Grenzen");
        this.blackList.add("Talk 1");
        this.blackList.add("matinee am Feiertag");
        this.blackList.add("Das Traumhotel");
        this.blackList.add("Letzter Wille");
        this.blackList.add("Gute Nacht Österreich");
        this.blackList.add("xxxxxxxxxxxxxxxxxxxx");
        this.blackList.add("xxxxxxxxxxxxxxxxxxxx");
        this.blackList.add("xxxxxxxxxxxxxxxxxxxx");
        this.blackList.add("xxxxxxxxxxxxxxxxxxxx");
        this.blackList.add("xxxxxxxxxxxxxxxxxxxx");
        this.blackList.add("xxxxxxxxxxxxxxxxxxxx");
        this.blackList.add("xxxxxxxxxxxxxxxxxxxx");
        // These patterns are searched in the description, not the title.
        this.blackListDescriptionRegex.add("Polit-Talk");
        this.blackListDescriptionRegex.add("Krimiserie");
    }

    /**
     * The lists are filled when the object is built; clear() empties them for callers that want to
     * start from nothing.
     */
    public Filters() {
        populateBlacklists();
    }
    /**
     * Picocli fills this from --duration-threshold and accepts only positive values; the
     * initializer gives the same default when no parsing takes place.
     */
    @Option(
            names = {"--duration-threshold", "-dth"},
            converter = CustomTypeConverters.PositiveInteger.class,
            defaultValue = DEFAULT_THRESHOLD_SECS + "",
            showDefaultValue = Visibility.ALWAYS,
            paramLabel = "INT",
            description = "The minimum duration in seconds of a tvthek item, shorter items will be filtered.")
    private int thresholdSecs = DEFAULT_THRESHOLD_SECS;
    /**
     * TreeSets keep the entries sorted and unique, so an entry added twice is stored once, and
     * hits within a type are found in alphabetical order.
     */
    private Set<String> blackListPrefix = new TreeSet<>();
    private Set<String> blackList = new TreeSet<>();
    private Set<String> blackListChannels = new TreeSet<>();
    private Set<String> blackListRegex = new TreeSet<>();
    private Set<String> blackListDescriptionRegex = new TreeSet<>();
    @Option(
            names = {"--show-non-matching-filters", "-showfilt"},
            showDefaultValue = Visibility.ALWAYS,
            defaultValue = "false",
            description = "Shows which filters did not match any broadcasts.")
    private boolean showUnNecessaryFilters = false;

    /**
     * Hits per filter type, summed over every isInteresting call; a type has no key until its
     * first hit, and both report methods read a missing key as "no hits".
     */
    private Map<FilterType, List<FilterResult>> stats = new EnumMap<>(FilterType.class);

    /**
     * Empties the statistics and all five lists but keeps the threshold, so afterwards only TIME,
     * AD_COPY and PARSE_ERROR can still match.
     */
    public void clear() {
        this.stats.clear();
        this.blackListChannels.clear();
        this.blackListPrefix.clear();
        this.blackListRegex.clear();
        this.blackList.clear();
        this.blackListDescriptionRegex.clear();
    }

    /**
     * Returns every hit, not just the first, so one broadcast can count under several types or
     * under several entries of one type. A null broadcast yields only PARSE_ERROR.
     */
    private List<FilterResult> filter(Broadcast bc, List<Broadcast> allBroadcasts) {

        List<FilterResult> matchingFilters = new ArrayList<>();
        if (bc == null) {
            matchingFilters.add(new FilterResult(FilterType.PARSE_ERROR));
            return matchingFilters;
        }
        // "AD | Foo" becomes "Foo", so a marked broadcast is tested like its plain version; the
        // unstripped title is still needed for the AD_COPY check below.
        String title = bc.getTitle().replaceAll("^AD \\| ", "");
        if (this.blackList.contains(title)) {
            matchingFilters.add(new FilterResult(FilterType.TITLE_EXACT, title));
        }
        this.blackListPrefix.forEach(
                prefix -> {
                    if (title.startsWith(prefix)) {
                        matchingFilters.add(new FilterResult(FilterType.TITLE_PREFIX, prefix));
                    }
                });
        this.blackListRegex.forEach(
                regex -> {
                    if (Pattern.compile(regex).matcher(title).find()) {
                        matchingFilters.add(new FilterResult(FilterType.TITLE_REGEX, regex));
                    }
                });
        this.blackListDescriptionRegex.forEach(
                regex -> {
                    if (Pattern.compile(regex).matcher(bc.getDescription()).find()) {
                        matchingFilters.add(
                                new FilterResult(FilterType.DESCRIPTION_REGEX, regex));
                    }
                });

        // Flags "AD | Foo" when the list also holds a broadcast titled exactly "Foo"; null list
        // entries are skipped, and the broadcast never matches itself because its own title keeps
        // the marker.
        if (bc.getTitle().startsWith("AD | ")
                && allBroadcasts.stream().anyMatch(x -> x != null && x.getTitle().equals(title))) {
            matchingFilters.add(new FilterResult(FilterType.AD_COPY, bc.getTitle()));
        }
        // A duration of zero or less is never filtered by time; with the default 1800, an item of
        // 1200 seconds matches and one of exactly 1800 does not.
        if (bc.getDurationSeconds() > 0 && bc.getDurationSeconds() < this.thresholdSecs) {
            matchingFilters.add(new FilterResult(FilterType.TIME));
        }
        if (blackListChannels.contains(bc.getTvChannel())) {
            matchingFilters.add(new FilterResult(FilterType.CHANNEL, bc.getTvChannel()));
        }
        return matchingFilters;
    }

    /**
     * Prints diagnostics to System.err after filtering: first the filter types with no hit at all,
     * then, for each type that had hits, the entries of its list that matched nothing, then
     * entries made redundant by prefixes or regexes.
     */
    public void showUnnecessaryFilters() {

        Arrays.stream(FilterType.values())
                .filter(key -> !stats.containsKey(key))
                .forEach(x -> System.err.println("Filtertype with no match: " + x));

        // Skipped when the type had no hits at all, since the whole type was already reported
        // above.
        List<FilterResult> byTitleExact = stats.get(FilterType.TITLE_EXACT);
        if (byTitleExact != null) {
            this.blackList.stream()
                    .sorted()
                    .filter(
                            title ->
                                    byTitleExact.stream()
                                            .noneMatch(hit -> title.equals(hit.reason)))
                    .forEach(
                            x ->
                                    System.err.println(
                                            "blackList entry '" + x + "' did not match anything."));
        }
        List<FilterResult> byChannel = stats.get(FilterType.CHANNEL);
        if (byChannel != null) {
            this.blackListChannels.stream()
                    .sorted()
                    .filter(
                            channel ->
                                    byChannel.stream()
                                            .noneMatch(hit -> channel.equals(hit.reason)))
                    .forEach(
                            x ->
                                    System.err.println(
                                            "blackListChannel entry '"
                                                    + x
                                                    + "' did not match anything."));
        }
        List<FilterResult> byTitleRegex = stats.get(FilterType.TITLE_REGEX);
        if (byTitleRegex != null) {
            this.blackListRegex.stream()
                    .sorted()
                    .filter(
                            regex ->
                                    byTitleRegex.stream()
                                            .noneMatch(hit -> regex.equals(hit.reason)))
                    .forEach(
                            x ->
                                    System.err.println(
                                            "blackListRegex entry '"
                                                    + x
                                                    + "' did not match anything."));
        }
        List<FilterResult> byTitlePrefix = stats.get(FilterType.TITLE_PREFIX);
        if (byTitlePrefix != null) {
            this.blackListPrefix.stream()
                    .filter(
                            prefix ->
                                    byTitlePrefix.stream()
                                            .noneMatch(hit -> prefix.equals(hit.reason)))
                    .sorted()
                    .forEach(
                            x ->
                                    System.err.println(
                                            "blackListPrefix entry '"
                                                    + x
                                                    + "' did not match anything."));
        }
        List<FilterResult> byDescriptionRegex = stats.get(FilterType.DESCRIPTION_REGEX);
        if (byDescriptionRegex != null) {
            this.blackListDescriptionRegex.stream()
                    .filter(
                            regex ->
                                    byDescriptionRegex.stream()
                                            .noneMatch(hit -> regex.equals(hit.reason)))
                    .sorted()
                    .forEach(
                            x ->
                                    System.err.println(
                                            "descriptionRegex entry '"
                                                    + x
                                                    + "' did not match anything."));
        }

        // Lists exact titles that a prefix would already catch, e.g. an entry "Sport extra" under
        // the prefix "Sport ".
        for (String p : blackListPrefix) {
            for (String s : this.blackList) {
                if (s.startsWith(p)) {
                    System.err.println(s + " starts with " + p);
                }
            }
        }
        // One Matcher per regex is reused through reset(s); "foo" is only its first input and is
        // replaced before any find(). Reports exact titles and prefixes that the regex would
        // already catch.
        for (String p : blackListRegex) {
            Matcher matcher = Pattern.compile(p).matcher("foo");
            for (String s : this.blackList) {
                if (matcher.reset(s).find()) {
                    System.err.println(s + " matches " + p);
                }
            }
            for (String s : this.blackListPrefix) {
                if (matcher.reset(s).find()) {
                    System.err.println(s + " matches " + p);
                }
            }
        }
    }

    /**
     * Builds one line per filter type with at least one hit and leaves types without hits out;
     * four short items with the default threshold give "FilterType: [\n    Time('t < 30
     * min':4)\n]".
     */
    public String showFilterStatistics() {
        List<FilterResult> byTime = stats.get(FilterType.TIME);
        List<FilterResult> byTitleExact = stats.get(FilterType.TITLE_EXACT);
        List<FilterResult> byChannel = stats.get(FilterType.CHANNEL);
        List<FilterResult> byTitleRegex = stats.get(FilterType.TITLE_REGEX);
        List<FilterResult> byAdCopy = stats.get(FilterType.AD_COPY);
        List<FilterResult> byTitlePrefix = stats.get(FilterType.TITLE_PREFIX);
        List<FilterResult> byDescriptionRegex = stats.get(FilterType.DESCRIPTION_REGEX);
        List<FilterResult> byParseError = stats.get(FilterType.PARSE_ERROR);

        List<String> stmts = new ArrayList<>();
        if (byTime != null) {
            // Integer division: a threshold of 1000 seconds shows as "16 min".
            stmts.add("Time('t < " + this.thresholdSecs / 60 + " min':" + byTime.size() + ")");
        }
        if (byTitleExact != null) {
            stmts.add("Title(" + byTitleExact.size() + ")");
        }
        if (byChannel != null) {
            stmts.add("Channel(" + distinctCountsString(byChannel) + ")");
        }
        if (byAdCopy != null) {
            stmts.add("AdCopy(" + byAdCopy.size() + ")");
        }
        if (byTitleRegex != null) {
            stmts.add("TitleRegex(" + distinctCountsString(byTitleRegex) + ")");
        }
        if (byTitlePrefix != null) {
            stmts.add("TitlePrefix(" + distinctCountsString(byTitlePrefix) + ")");
        }
        if (byDescriptionRegex != null) {
            stmts.add("DescriptionRegex(" + distinctCountsString(byDescriptionRegex) + ")");
        }
        if (byParseError != null) {
            stmts.add("Unparseable(" + byParseError.size() + ")");
        }
        return "FilterType: [\n    " + String.join("\n    ", stmts) + "\n]";
    }

    /**
     * Gives the total, then each distinct reason with its count; reasons A, B, A give "3 - "
     * followed by "2x'A'" and "1x'B'", ordered by the reversed NumericStringComparator. Each count
     * rescans the whole list.
     */
    private static String distinctCountsString(List<FilterResult> filterResults) {

        return filterResults.size()
                + " - "
                + filterResults.stream()
                        .map(x -> x.reason)
                        .distinct()
                        .collect(
                                Collectors.toMap(
                                        reason -> reason,
                                        reason -> filterResults.stream()
                                                .filter(x -> x.reason.equals(reason))
                                                .count()))
                        .entrySet()
                        .stream()
                        .map(e -> e.getValue() + "x'" + e.getKey() + "'")
                        .sorted(new NumericStringComparator().reversed())
                        .collect(Collectors.joining(", "));
    }

    public boolean isShowUnNecessaryFilters() {
        return showUnNecessaryFilters;
    }

    public void setShowUnNecessaryFilters(boolean showUnNecessaryFilters) {
        this.showUnNecessaryFilters = showUnNecessaryFilters;
    }

    /**
     * Runs all filters, adds each hit to the statistics and returns true only when nothing
     * matched; the statistics keep growing until clear(), so the reports cover every broadcast
     * checked so far.
     */
    public boolean isInteresting(Broadcast bc, List<Broadcast> allBroadcasts) {
        List<FilterResult> matchingFilters = filter(bc, allBroadcasts);
        matchingFilters.forEach(fr -> this.stats.computeIfAbsent(fr.type, type -> new ArrayList<>())
                                .add(fr));
        return matchingFilters.isEmpty();
    }
}
