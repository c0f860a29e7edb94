/*
 * mergeImages allocates one canvas of cols*width by rows*height, reads each image, scales it with
 * ImageUtil.scaleDimensions and draws image i into row i / cols, column i % cols, then writes the
 * canvas with ImageIO.
 */
package com.myapp.videotools.impl;

import com.myapp.util.image.ImageUtil;
import com.myapp.videotools.IImageMerger;
import com.myapp.videotools.VideoFile;
import com.myapp.videotools.commandline.RangeSelection;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Merges thumbnails into one JPEG grid with Java's ImageIO; each image is scaled into its cell,
 * keeping its aspect ratio, and centered on a black background.
 */
public class ImageMerger implements IImageMerger {

    private RangeSelection rangeSelection;

    @Override
    public void setRangeSelection(RangeSelection rangeSelection) {
        this.rangeSelection = rangeSelection;
    }

    @Override
    public void mergeImages(int rows, int cols, File out, int width, int height, List<File> images, VideoFile videoFile)
            throws IOException {
        // TYPE_INT_RGB has no alpha and starts all black, so margins and empty cells stay black;
        // e.g. 3 rows and 4 cols of 320x240 give 1280x720.
        BufferedImage bigPicture = new BufferedImage(cols * width, rows * height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = bigPicture.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        try {
            for (int i = 0; i < images.size(); i++) {
                BufferedImage image = ImageIO.read(images.get(i));
                if (image == null) {
                    // ImageIO.read answers null when no reader knows the format, which would
                    // otherwise fail later with a NullPointerException.
                    throw new IOException("not an image: " + images.get(i));
                }
                Dimension size = ImageUtil.scaleDimensions(width, height, image.getWidth(), image.getHeight());
                // E.g. 320x240 scaled into a 410x330 cell is 410x308; image 5 with 4 cols sits in
                // column 1, row 1, at x 410 and y 330 + (330 - 308) / 2 = 341.
                int x = (i % cols) * width + (width - size.width) / 2;
                int y = (i / cols) * height + (height - size.height) / 2;
                graphics.drawImage(image, x, y, size.width, size.height, null);
            }
        } finally {
            // Released also when a read fails; the exception then skips the write, so no output
            // file is produced.
            graphics.dispose();
        }
        ImageIO.write(bigPicture, "jpeg", out);
    }
}
