package com.myapp.util.image;

import java.awt.Dimension;

public class ImageUtil {

    private ImageUtil() {
    }

    /**
     * The largest size with the aspect ratio of width x height that fits into maxWidth x
     * maxHeight, e.g. 320x240 into 410x330 gives 410x308.
     */
    public static Dimension scaleDimensions(int maxWidth, int maxHeight, int width, int height) {
        // The smaller ratio wins so that neither side exceeds its maximum; a zero side gives an
        // infinite ratio, leaving the other to decide.
        double scale = Math.min((double) maxWidth / width, (double) maxHeight / height);
        return new Dimension((int) Math.round(width * scale), (int) Math.round(height * scale));
    }
}
