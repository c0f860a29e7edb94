/*
 * Reads the video's metadata as lines through readVideoMetaData, skips the lines that
 * isLineOfInterest rejects, and offers each remaining line to every parse method in turn, writing
 * each found value through VideoFile's package-private setters. A value that several lines hold
 * ends as the one from the last of them. Only the duration is required: without it parse throws
 * IOException, and VideoFile.parse then leaves the instance marked unparsed.
 */
package com.myapp.videotools;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template for parsers that read the metadata of a video as lines of text: the lines of interest
 * are handed to each parse method, and every value that matched is stored into the VideoFile.
 * The parse methods answer a negative number or null for a line that does not hold their value.
 */
public abstract class AbstractVideoFileParser implements IVideoFileParser
{
  protected static final int NUM_BYTES_ONE_KiB = 1024;

  /**
   * getClass() names the logger after the concrete subclass, not this template.
   */
  protected final Logger log = LoggerFactory.getLogger( getClass() );


  @Override
  public void parse( final VideoFile videoFile ) throws IOException
  {
    // Set by any line with a duration, so the check after the loop covers all lines together.
    boolean durationFound = false;
    // An IOException from reading ends the parse before any value is stored.
    for( final String line : readVideoMetaData( videoFile.getFile() ) )
    {
      if( !isLineOfInterest( line ) )
        continue;

      // A line can carry several values, so every parse method sees every line instead of the loop
      // stopping at the first match.
      final long durationMillis = parseDurationMillis( line );
      // Zero counts as found; only a negative answer means the line held no duration, so a video
      // of 0 ms still passes the check below.
      if( durationMillis >= 0 )
      {
        videoFile.setLengthMillis( durationMillis );
        durationFound = true;
      }
      final long startOffsetMillis = parseVideoStartOffsetMillis( line );
      if( startOffsetMillis >= 0 )
        videoFile.setVideoStartOffsetMillis( startOffsetMillis );
      final int totalBytesPerSecond = parseTotalBytesPerSecond( line );
      if( totalBytesPerSecond >= 0 )
        videoFile.setTotalBytesPerSecond( totalBytesPerSecond );
      final int width = parseVideoWidth( line );
      if( width >= 0 )
        videoFile.setVideoWidth( width );
      final int height = parseVideoHeight( line );
      if( height >= 0 )
        videoFile.setVideoHeight( height );
      final String videoCodec = parseVideoCodec( line );
      if( videoCodec != null )
        videoFile.setVideoCodec( videoCodec );
      final String videoFormat = parseVideoFormat( line );
      if( videoFormat != null )
        videoFile.setVideoFormat( videoFormat );
      // The frame rate uses the same negative-means-absent rule as a double.
      final double frameRate = parseVideoFrameRate( line );
      if( frameRate >= 0 )
        videoFile.setVideoFrameRate( frameRate );
      final int videoBytesPerSecond = parseVideoBytesPerSecond( line );
      if( videoBytesPerSecond >= 0 )
        videoFile.setVideoBytesPerSecond( videoBytesPerSecond );
      final String audioCodec = parseAudioCodec( line );
      if( audioCodec != null )
        videoFile.setAudioCodec( audioCodec );
      final String audioChannels = parseAudioChannels( line );
      if( audioChannels != null )
        videoFile.setAudioChannels( audioChannels );
      final int audioSampleRate = parseAudioSampleRate( line );
      if( audioSampleRate >= 0 )
        videoFile.setAudioSampleRate( audioSampleRate );
      final int audioBytesPerSecond = parseAudioBytesPerSecond( line );
      if( audioBytesPerSecond >= 0 )
        videoFile.setAudioBytesPerSecond( audioBytesPerSecond );
    }

    // A file that yields other values but no duration is rejected; those values stay set on the
    // VideoFile.
    if( !durationFound )
      throw new IOException( "no video duration found, not a video file? " + videoFile.getFile() );

    // Logs the whole metadata through VideoFile.toString.
    log.debug( "          parsed: {}", videoFile );
  }


  protected abstract List<String> readVideoMetaData( File videoFile ) throws IOException;

  protected abstract boolean isLineOfInterest( String lineOfMetaData );

  protected abstract long parseDurationMillis( String lineOfMetaData );

  protected abstract long parseVideoStartOffsetMillis( String lineOfMetaData );

  protected abstract int parseTotalBytesPerSecond( String lineOfMetaData );

  protected abstract int parseVideoWidth( String lineOfMetaData );

  protected abstract int parseVideoHeight( String lineOfMetaData );

  protected abstract String parseVideoCodec( String lineOfMetaData );

  protected abstract String parseVideoFormat( String lineOfMetaData );

  protected abstract double parseVideoFrameRate( String lineOfMetaData );

  protected abstract int parseVideoBytesPerSecond( String lineOfMetaData );

  protected abstract String parseAudioCodec( String lineOfMetaData );

  protected abstract String parseAudioChannels( String lineOfMetaData );

  protected abstract int parseAudioSampleRate( String lineOfMetaData );

  protected abstract int parseAudioBytesPerSecond( String lineOfMetaData );
}
