package com.myapp.videotools;

import java.io.IOException;

/**
 * VideoFile.parse calls this and marks the file parsed only when it returns normally.
 */
public interface IVideoFileParser
{
  /**
   * Reads the metadata of the video and stores it into the given instance.
   *
   * @throws IOException if the metadata can't be read, e.g. for a file that is not a video.
   */
  void parse( VideoFile videoFile ) throws IOException;
}
