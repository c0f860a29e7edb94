/*
 * Tests the range selection forms against a 60-second video. These are: a percent from the start,
 * a percent from the end, a percent from an offset, an offset to the end, an offset counted back
 * from the end, and a blank meaning the whole video. It also tests the inputs that are refused.
 */
package com.myapp.videotools.commandline;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.myapp.videotools.TestVideos;
import com.myapp.videotools.VideoFile;
import com.myapp.videotools.commandline.RangeSelection.Coords;

import java.io.File;

import org.junit.jupiter.api.Test;

class RangeSelectionTest {

    private final RangeSelection.Converter converter = new RangeSelection.Converter();

    private Coords coords(String selection) throws Exception {
        return converter.convert(selection).calculate(TestVideos.withLength(60000));
    }

    @Test
    void formsSelectTheirPartOfTheVideo() throws Exception {
        // 20% of 60000 ms is 12000 ms, starting at 0.
        assertThat(coords("20%")).extracting(Coords::getOffsetMillis, Coords::getLengthMillis).containsExactly(0L, 12000L);
        // The last 20% starts at 60000 - 12000 = 48000.
        assertThat(coords("-20%")).extracting(Coords::getOffsetMillis, Coords::getLengthMillis).containsExactly(48000L, 12000L);
        assertThat(coords("+20%@5000")).extracting(Coords::getOffsetMillis, Coords::getLengthMillis).containsExactly(5000L, 12000L);
        // -5000 counts back from the end: it starts at 55000 and runs the remaining 5000 ms.
        assertThat(coords("@-5000")).extracting(Coords::getOffsetMillis, Coords::getLengthMillis).containsExactly(55000L, 5000L);
        // Without a percent the range runs to the end: 60000 - 5000 = 55000 ms.
        assertThat(coords("@5000")).extracting(Coords::getOffsetMillis, Coords::getLengthMillis).containsExactly(5000L, 55000L);
        assertThat(coords("  ")).extracting(Coords::getOffsetMillis, Coords::getLengthMillis).containsExactly(0L, 60000L);
    }

    @Test
    void badSelectionsAreRefused() {
        // These errors come from convert alone, before any video is involved.
        assertThatThrownBy(() -> converter.convert("0%")).hasMessageContaining("zero");
        assertThatThrownBy(() -> converter.convert("120%")).hasMessageContaining("not within");
        assertThatThrownBy(() -> converter.convert("-20%@5000")).hasMessageContaining("Unsupported");
        // A VideoFile that was never parsed has no length, so calculate throws
        // IllegalStateException.
        assertThatThrownBy(() -> converter.convert("20%").calculate(new VideoFile(new File("x.mp4"))))
                .isInstanceOf(IllegalStateException.class);
    }
}
