/*
 * Describes part of a video by an optional offset in milliseconds and an optional signed ratio of
 * its duration, and turns that into a concrete offset and length once a parsed video's duration is
 * known. The nested Converter lets picocli build instances from option strings by trying three
 * patterns in turn, and returns the shared COMPLETELY instance for blank input. calculate picks
 * its case by which of the two fields is null, and a negative value in either field counts from
 * the end.
 */
package com.myapp.videotools.commandline;

import com.myapp.videotools.VideoFile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine;

/**
* Selects a part of a video by an offset in millis, by a ratio of the total duration, or by both.
* Negative values select from the end of the video.
*
* <p>
* Do not confuse this with ranges that will be specified by fixed start and end values.
* </p>
*
* <p>
* There is an Converter class as well, that understands input strings such as :
* <li>"20%" means the first 20%. The offset is 0.</li>
* <li>"-20%" means the last 20%.</li>
* <li>"+20%@5000" means a length of 20% of duration, starting at 5000 millis.</li>
* <li>"@-5000" means the last 5000 millis.</li>
* <li>"@5000" means everything after the first 5000 millis.</li>
*
* An empty String selects the whole video. All Strings will be trimmed.
* </p>
*
*/
@CommandLine.Command
public class RangeSelection {

    public static final double DEFAULT_RATIO = 1.0;
    public static final long DEFAULT_OFFSET = 0L;

    /**
     * Result of calculate, both values in milliseconds; the constructor takes the offset first,
     * the reverse of the field order.
     */
    public static class Coords {
        private final long lengthMillis;
        private final long offsetMillis;

        Coords(long offsetMillis, long lengthMillis) {
            this.offsetMillis = offsetMillis;
            this.lengthMillis = lengthMillis;
        }

        public long getOffsetMillis() {
            return offsetMillis;
        }

        public long getLengthMillis() {
            return lengthMillis;
        }
    }

    public static class Converter implements CommandLine.ITypeConverter<RangeSelection> {

        /**
         * With (?x) the blanks inside the patterns are ignored, so only the explicit \s* allow
         * spaces in the input, e.g. "@ - 5000" still matches here.
         */
        private final static Pattern OFFSET_ONLY = Pattern.compile("(?x) ^ @ \\s* ([-+]?) \\s* (\\d+) $");
        private final static Pattern PERCENT_ONLY = Pattern.compile("(?x) ^ ([-+]?) \\s* (\\d+ \\.? \\d*) \\s* [%] $");
        private final static Pattern OFFSET_AND_PERCENT = Pattern.compile("(?x) ^ [+]? \\s* (\\d+ \\.? \\d*) \\s* [%] \\s* @ \\s* [+]? \\s* (\\d+) $");

        @Override
        public RangeSelection convert(String value) {
            // trimToEmpty maps null to an empty string, so null and blank input both give
            // COMPLETELY.
            final String sanitized = StringUtils.trimToEmpty(value);
            if (StringUtils.isEmpty(sanitized)) {
                return COMPLETELY;
            }

            Matcher matcher;
            // "20%" becomes ratio 0.2 with no offset and "-20%" ratio -0.2; "0%" and anything
            // above 100% throw from setLengthRatio.
            if ((matcher = PERCENT_ONLY.matcher(sanitized)).matches()) {
                final String signGroup = StringUtils.trimToEmpty(matcher.group(1));
                final String ratio = StringUtils.trimToEmpty(matcher.group(2));
                final boolean negative = "-".equals(signGroup);
                final double d = Double.parseDouble(ratio);
                return negative ? RangeSelection.ofLastPercent(d) : RangeSelection.ofFirstPercent(d);
            }

            // Leaving the ratio null makes calculate take everything after the offset, or for
            // "@-5000" the last 5000 ms. A digit string too long for a long throws
            // NumberFormatException.
            if ((matcher = OFFSET_ONLY.matcher(sanitized)).matches()) {
                final String signGroup = StringUtils.trimToEmpty(matcher.group(1));
                final boolean negative = "-".equals(signGroup);
                final String offsetMillis = StringUtils.trimToEmpty(matcher.group(2));
                final long l = Long.parseLong(offsetMillis);
                final RangeSelection rangeSelection = new RangeSelection();
                rangeSelection.setOffsetMillis(negative ? -l : l);
                rangeSelection.setLengthRatio(null);
                return rangeSelection;
            }

            if ((matcher = OFFSET_AND_PERCENT.matcher(sanitized)).matches()) {
                final String ratio = StringUtils.trimToEmpty(matcher.group(1));
                final String offsetMillis = StringUtils.trimToEmpty(matcher.group(2));
                // For example "+20%@5000" gives ratio 0.2 starting at offset 5000.
                final double d = 0.01d * Double.parseDouble(ratio);
                final long l = Long.parseLong(offsetMillis);
                final RangeSelection rangeSelection = new RangeSelection();
                rangeSelection.setOffsetMillis(l);
                rangeSelection.setLengthRatio(d);
                return rangeSelection;
            }

            throw new IllegalArgumentException("Unsupported Range Selection format: '" + sanitized + "'");

        }

    }

    /**
     * Either may be null: a null offset measures the ratio from the start, or from the end if
     * negative; a null ratio runs from the offset to the end.
     */
    private Double lengthRatio = DEFAULT_RATIO;
    private Long offsetMillis = DEFAULT_OFFSET;

    /**
     * Values within 0.00001 of zero and values beyond -1..1 throw, with both ends allowed: -1.0
     * and 0.2 pass, 0.000005 and 1.5 throw. Null clears the ratio.
     */
    public void setLengthRatio(Double lengthRatio) {
        if (lengthRatio == null) {
            this.lengthRatio = lengthRatio;
            return;
        }
        if (lengthRatio > -0.00001 && lengthRatio < 0.00001) {
            throw new IllegalArgumentException("ratio zero is not allowed.");
        }
        if (lengthRatio > 1 || lengthRatio < -1) {
            throw new IllegalArgumentException("ratio not within -1 and 1: " + lengthRatio);
        }
        this.lengthRatio = lengthRatio;
    }

    public void setOffsetMillis(Long offsetMillis) {
        this.offsetMillis = offsetMillis;
    }

    /**
     * selects the first pct percent of the video.
     *
     * @param pct
     */
    public static RangeSelection ofFirstPercent(double pct) {
        // Clearing the default offset selects the ratio-only case of calculate; pct is a
        // percentage, so 20 gives ratio 0.2.
        final RangeSelection partSelection = new RangeSelection();
        partSelection.setOffsetMillis(null);
        partSelection.setLengthRatio(0.01d * pct);
        return partSelection;
    }

    /**
     * selects the last pct percent of the video.
     *
     * @param pct
     */
    public static RangeSelection ofLastPercent(double pct) {
        final RangeSelection partSelection = new RangeSelection();
        partSelection.setOffsetMillis(null);
        partSelection.setLengthRatio(-0.01d * pct);
        return partSelection;
    }

    public Coords calculate(VideoFile videoFile) {
        checkParsed(videoFile);
        final long totalDuration = videoFile.getLengthMillis();

        if (offsetMillis != null) {
            if (lengthRatio == null) {
                final long length;
                final long offset;
                // For a 60000 ms video, offset -5000 gives Coords(55000, 5000) and offset 5000
                // gives Coords(5000, 55000).
                if (offsetMillis < 0) {
                    length = 0 - offsetMillis;
                    offset = totalDuration - length;
                } else {
                    length = totalDuration - offsetMillis;
                    offset = offsetMillis;
                }
                return new Coords(offset, length);
            }
            final long offset = offsetMillis;
            // For example offset 5000 with ratio 0.2 of 60000 gives Coords(5000, 12000).
            final long length = Math.round(lengthRatio * totalDuration);
            return new Coords(offset, length);
        }

        if (lengthRatio != null) {
            long offset = 0L;
            long length = Math.round(lengthRatio * totalDuration);
            // A negative ratio gives a negative rounded length, which is flipped and placed at the
            // end: -0.2 of 60000 gives Coords(48000, 12000).
            if (lengthRatio < 0) {
                length = -length;
                offset = totalDuration - length;
            }
            return new Coords(offset, length);
        }

        return new Coords(0L, totalDuration);
    }

    /**
     * Its calculate ignores both fields, so this shared instance yields the whole video whatever
     * they hold.
     */
    public static final RangeSelection COMPLETELY = new RangeSelection() {
        @Override
        public Coords calculate(VideoFile videoFile) {
            checkParsed(videoFile);
            final long lengthMillis = videoFile.getLengthMillis();
            return new Coords(0L, lengthMillis);
        }
    };

    /**
     * Both calculate versions call this before reading the duration.
     */
    void checkParsed(VideoFile videoFile) {
        if (!videoFile.isParsed()) {
            throw new IllegalStateException("only parsed videofiles please.");
        }
    }

    public Double getLengthRatio() {
        return lengthRatio;
    }

    public Long getOffsetMillis() {
        return offsetMillis;
    }

}
