package com.myapp.videotools;

import com.myapp.videotools.commandline.RangeSelection;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * In ImageMerger, image i goes to column i % cols and row i / cols, and the result is a JPEG.
 */
public interface IImageMerger
{
  void setRangeSelection( RangeSelection rangeSelection );

  /**
   * Draws the images row by row into a grid of rows x cols cells of width x height and writes it
   * to the out file.
   */
  void mergeImages( int rows, int cols, File out, int width, int height, List<File> images, VideoFile videoFile ) throws IOException;
}
