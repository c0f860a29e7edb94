/*
 * Checks that calculateOffsetMillis places each shot in the middle of its equal slice of the
 * selected range of a 20-second video, also when the range reaches past the video's end.
 */
package com.myapp.videotools.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.myapp.videotools.TestVideos;
import com.myapp.videotools.commandline.RangeSelection;

import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class AvconvVideoThumbnailerTest {

    @Test
    void shotsAreSpreadInsideTheSelectedRangeAndTheVideo() throws Exception {
        AvconvVideoThumbnailer thumbnailer = new AvconvVideoThumbnailer();
        thumbnailer.setVideoFile(TestVideos.withLength(20000));

        // 20000 / 4 = 5000 ms per slice; shot i sits at 5000 * i + 2500.
        assertThat(IntStream.range(0, 4).mapToLong(i -> thumbnailer.calculateOffsetMillis(i, 4)).toArray())
                .containsExactly(2500L, 7500L, 12500L, 17500L);

        thumbnailer.setRangeSelection(RangeSelection.ofLastPercent(20));
        // The last 20% is 16000 to 20000 ms. Two slices of 2000 ms have their midpoints at 17000
        // and 19000.
        assertThat(IntStream.range(0, 2).mapToLong(i -> thumbnailer.calculateOffsetMillis(i, 2)).toArray())
                .containsExactly(17000L, 19000L);

        thumbnailer.setRangeSelection(new RangeSelection.Converter().convert("50%@15000"));
        // 50% from 15000 is 10000 ms long, so the slices are 5000 ms with midpoints 17500 and
        // 22500. The second lies past the 20000 ms end, and 19000 is expected for it.
        assertThat(IntStream.range(0, 2).mapToLong(i -> thumbnailer.calculateOffsetMillis(i, 2)).toArray())
                .containsExactly(17500L, 19000L);
    }
}
