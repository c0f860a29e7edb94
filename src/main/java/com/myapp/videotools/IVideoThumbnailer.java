/*
 * Contract of a thumbnailer: the setters configure the video, sizes, grid, range and output
 * naming, then one creation method produces a thumbnail series, a single frame or a big-picture.
 * createBigPictureRecursively needs the root directory and path calculator set first.
 */
package com.myapp.videotools;

import com.myapp.videotools.commandline.RangeSelection;

import java.io.File;
import java.util.List;

public interface IVideoThumbnailer
{
  /** What happens with a big-picture that exists already. */
  enum OverwritePolicy
  {
    OVERWRITE, SKIP
  }

  void setVideoFile( VideoFile videoFile );

  void setVideoRootDir( File videoRootDir );

  File getVideoRootDir();

  void setPathCalculator( IPathCalculator pathCalculator );

  void setPreferredWidth( int preferredWidth );

  void setPreferredHeight( int preferredHeight );

  void setBigPictureRows( int rows );

  void setBigPictureCols( int cols );

  void setOverwritePolicy( OverwritePolicy overwritePolicy );

  void setRangeSelection( RangeSelection rangeSelection );

  void setAnimated( boolean animated );

  List<File> createThumbnailSeries( int count, File targetDir );

  /**
   * The boolean reports success, which AbstractVideoThumbnailer counts as created or failed.
   */
  boolean createBigPicture( File out );

  boolean createAnimatedBigPicture( File out, int frameCount );

  void createBigPictureRecursively();

  /**
   * CaptureFrameCommand passes the offset in seconds.
   */
  void captureSingleImage( double offset, int width, int height, File out );
}
