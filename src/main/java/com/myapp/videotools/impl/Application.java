/*
 * Singleton factory that fixes which implementations are used; each create call returns a new
 * instance, so state set on one, such as a thumbnailer's video, is never shared.
 */
package com.myapp.videotools.impl;

import com.myapp.videotools.IImageMerger;
import com.myapp.videotools.IVideoFileParser;
import com.myapp.videotools.IVideoThumbnailer;

/**
 * Creates the implementations that the application works with.
 */
public class Application {

    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final Application INSTANCE = new Application();

    private Application() {
    }

    public static Application getInstance() {
        return INSTANCE;
    }

    public IVideoFileParser createVideoFileParser() {
        return new FfmpegVideoFileParser();
    }

    public IVideoThumbnailer createVideoThumbnailer() {
        return new AvconvVideoThumbnailer();
    }

    public IImageMerger createImageMerger() {
        return new ImageMerger();
    }
}
