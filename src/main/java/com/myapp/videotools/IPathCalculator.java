package com.myapp.videotools;

import java.io.File;

/**
 * Calculates where the output for a video file goes.
 */
public interface IPathCalculator
{
  void setPrefix( String prefix );

  void setSuffix( String suffix );

  /**
   * Only computes the path; callers create missing parent folders themselves.
   */
  String getTargetPath( File videoFile );
}
