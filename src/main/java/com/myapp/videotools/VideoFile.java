/*
 * Holds a file and the metadata a parser writes through the package-private setters, so only
 * classes in this package can fill it. parse hands the instance to a parser and marks it parsed
 * only when the parser returns normally, so a failed parse can be tried again. Until then the
 * numbers are zero and the strings null.
 */
package com.myapp.videotools;

import java.io.File;
import java.io.IOException;

/**
 * A video file and the metadata that a parser read of it.
 */
public class VideoFile
{
  private final File file;
  /**
   * Read by parseIfNotYetParsed in AbstractVideoThumbnailer to parse each file at most once.
   */
  private boolean parsed = false;

  /**
   * Stays 0 until a parser finds a duration.
   */
  private long lengthMillis;
  private long videoStartOffsetMillis;
  private int totalBytesPerSecond;
  private int videoWidth;
  private int videoHeight;
  private String videoCodec;
  private String videoFormat;
  private double videoFrameRate;
  private int videoBytesPerSecond;
  private String audioCodec;
  private String audioChannels;
  private int audioSampleRate;
  private int audioBytesPerSecond;

  public VideoFile( final File file )
  {
    this.file = file;
  }

  public void parse( final IVideoFileParser parser ) throws IOException
  {
    parser.parse( this );
    // Reached only when parser.parse throws nothing, so an IOException leaves the flag false.
    parsed = true;
  }

  public boolean isParsed()
  {
    return parsed;
  }

  public File getFile()
  {
    return file;
  }

  public String getName()
  {
    // The bare file name, without folders; AbstractVideoThumbnailer puts it into the temp folder
    // name.
    return file.getName();
  }

  public long getLengthMillis()
  {
    return lengthMillis;
  }

  public double getLengthSeconds()
  {
    // Divides by a double so the fraction stays, e.g. 3723500 ms give 3723.5 seconds.
    return lengthMillis / 1000d;
  }

  public int getVideoWidth()
  {
    return videoWidth;
  }

  public int getVideoHeight()
  {
    return videoHeight;
  }

  void setLengthMillis( final long lengthMillis )
  {
    this.lengthMillis = lengthMillis;
  }

  void setVideoStartOffsetMillis( final long videoStartOffsetMillis )
  {
    this.videoStartOffsetMillis = videoStartOffsetMillis;
  }

  void setTotalBytesPerSecond( final int totalBytesPerSecond )
  {
    this.totalBytesPerSecond = totalBytesPerSecond;
  }

  void setVideoWidth( final int videoWidth )
  {
    this.videoWidth = videoWidth;
  }

  void setVideoHeight( final int videoHeight )
  {
    this.videoHeight = videoHeight;
  }

  void setVideoCodec( final String videoCodec )
  {
    this.videoCodec = videoCodec;
  }

  void setVideoFormat( final String videoFormat )
  {
    this.videoFormat = videoFormat;
  }

  void setVideoFrameRate( final double videoFrameRate )
  {
    this.videoFrameRate = videoFrameRate;
  }

  void setVideoBytesPerSecond( final int videoBytesPerSecond )
  {
    this.videoBytesPerSecond = videoBytesPerSecond;
  }

  void setAudioCodec( final String audioCodec )
  {
    this.audioCodec = audioCodec;
  }

  void setAudioChannels( final String audioChannels )
  {
    this.audioChannels = audioChannels;
  }

  void setAudioSampleRate( final int audioSampleRate )
  {
    this.audioSampleRate = audioSampleRate;
  }

  void setAudioBytesPerSecond( final int audioBytesPerSecond )
  {
    this.audioBytesPerSecond = audioBytesPerSecond;
  }

  @Override
  public String toString()
  {
    // Fields a parser never set print as 0 or null.
    return file.getPath() + " [length: " + lengthMillis + " ms, start: " + videoStartOffsetMillis
        + ", total: " + totalBytesPerSecond + " B/s, video: " + videoCodec + " " + videoFormat + " "
        + videoWidth + "x" + videoHeight + " " + videoFrameRate + " fps " + videoBytesPerSecond
        + " B/s, audio: " + audioCodec + " " + audioChannels + " " + audioSampleRate + " Hz "
        + audioBytesPerSecond + " B/s]";
  }
}
