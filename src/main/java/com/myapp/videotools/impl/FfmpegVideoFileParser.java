package com.myapp.videotools.impl;

import com.myapp.videotools.AbstractVideoFileParser;
import com.myapp.videotools.misc.RegexHelper;
import com.myapp.videotools.misc.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * #! /bin/bash
 * time for f in test-data/* ; do time avconv -i $f > $f.info 2>&1 ; done ; find test-data -name "*.flv.info" -type f -exec ./avconv-grep.sh '{}' ';'
 * findpath_quoted "$@" -type f | xargs grep --color=auto -P --no-filename $RX_AVCONV_GREP
 */
// TODO should also extend a common interface VideoFileParser - so users could change the converter implementation.
public class FfmpegVideoFileParser extends AbstractVideoFileParser implements AvconvConstants
{
  /*
   * were looking for lines like:
   * 
   * Input
   * Duration
   * Stream
   * 
   * 
   * Example metadata output looks like this:
   * 
   * Input #0, avi, from '/tmp/big-response_180.avi':
   * Duration: 00:18:47.50, start: 0.000000, bitrate: 1851 kb/s
   * Stream #0.0: Video: mpeg4, yuv420p, 640x360 [PAR 1:1 DAR 16:9], 25 fps, 25 tbr, 25 tbn, 25 tbc
   * Stream #0.1: Audio: mp3, 44100 Hz, 2 channels, s16, 128 kb/s
   */
  private static final Pattern LINE_OF_INTEREST_PATTERN = Pattern.compile( "\\s* ( Input | Duration: | Stream ) \\s+ .* ", Pattern.COMMENTS );

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // avconv -i somefile.mp4

  static final Pattern DURATION_PATTERN = Pattern.compile( "^\\s*[Dd]uration: (\\d\\d:\\d\\d:\\d\\d\\.\\d\\d), " );


  /**
   * The value is in kb/s; the parse method scales it by NUM_BYTES_ONE_KiB.
   */
  static final Pattern TOTAL_BYTES_PER_SEC_PATTERN = Pattern.compile( "^\\s*[Dd]uration: .*, bitrate: ([0-9]+) kb/s\\b" );


  /**
   * The group needs a fractional part because the non-capturing group has no "?", so "start: 0"
   * without decimals does not match.
   */
  static final Pattern VIDEO_START_OFFSET_PATTERN = Pattern.compile( "^\\s*[Dd]uration: .*,\\s*[Ss]tart\\s*:\\s*([0-9]+(?:\\.[0-9]+)), " );

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////


  static final Pattern VIDEO_BYTES_PER_SECOND_PATTERN = Pattern.compile( "^\\s*[Ss]tream .* [Vv]ideo: .*,\\s+(\\d+)\\s*kb/s\\s*,\\s+" );

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //     Stream #0.0: Video: mpeg4, yuv420p, 640x360 [PAR 1:1 DAR 16:9], 25 fps, 25 tbr, 25 tbn, 25 tbc
  //     Stream #0:0(und): Video: mpeg4 (Simple Profile) ([17][0][0][0] / 0x0011), yuv420p, 720x576 [PAR 1:1 DAR 5:4], 25 fps, 25 tbr, 25 tbn, 25 tbc
  //     Stream #0.0(und): Video: h264 (High 4:4:4 Predictive), yuv444p, 1280x544, 23.98 fps, 23.98 tbr, 24k tbn, 24k tbc

  static final Pattern VIDEO_CODEC_PATTERN = Pattern.compile( "^\\s*[Ss]tream .* [Vv]ideo: ([^,]+?)\\s*, " );
  // limiting examples to last comma. as it seems that the color_range is an optional value

  // Example: yuv420p
  static final Pattern VIDEO_FORMAT_PATTERN = Pattern.compile( "^\\s*[Ss]tream .* [Vv]ideo: [^,]+, ([^,]+)," );

  /**
   * Frame rate of the video stream.
   * <p>
   * Example: 1280x544, 23.98 fps, 23.98 tbr, 24k tbn, 24k t
   */
  static final Pattern VIDEO_FRAME_RATE_PATTERN = Pattern.compile( "^\\s*[Ss]tream .* [Vv]ideo: .*, (\\d+(?:\\.\\d*)?)k? fps, " );

  // Example: 640x360
  static final Pattern VIDEO_HEIGHT_PATTERN = Pattern.compile( "^\\s*[Ss]tream .* [Vv]ideo: .*, \\d+[xX](\\d+)[, ]" );

  static final Pattern VIDEO_WIDTH_PATTERN = Pattern.compile( "^\\s*[Ss]tream .* [Vv]ideo: .*, (\\d+)[xX]\\d+[, ]" );

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////
  /*
   * Stream #0.0: Video: mpeg4, yuv420p, 640x360 [PAR 1:1 DAR 16:9], 25 fps, 25 tbr, 25 tbn, 25 tbc
   * Stream #0.1: Audio: mp3, 44100 Hz, 2 channels, s16, 128 kb/s
   * Stream #0:0(und): Audio: pcm_s16le (HD-MA) ([1][0][0][0] / 0x0001), 48000 Hz, 5.1(side), s32 (24 bit), 4608 kb/s (default)
   * Stream #0:1(eng): Audio: truehd ([72]\[0]\[0]\[0] / 0x7268), 48000 Hz, 5.1(side), s32 (24 bit), 1536 kb/s
   * Stream #0:1(und): Audio: mp2, 44100 Hz, stereo, s16p, 192 kb/s
   * Stream #0.0: Audio: aac, 48000 Hz, stereo, s16, 192 kb/s
   */
  static final Pattern AUDIO_BYTES_PER_SEC_PATTERN = Pattern.compile( "^\\s*[Ss]tream .* [Aa]udio: .*, ([0-9]+) kb/s\\b" );

  /**
   * Example: "mono, stereo, 5.1, 5.1(side), 5.0(side)"
   */

  static final Pattern AUDIO_CHANNELS_PATTERN = Pattern.compile( "^\\s*[Ss]tream .* [Aa]udio: .*, (mono|stereo|5\\.[10](?:\\([^),]+\\))?|[0-9]+ channels?)" );


  static final Pattern AUDIO_CODEC_PATTERN = Pattern.compile( "^\\s*[Ss]tream .* [Aa]udio: ([^,]+?)\\s*,\\s*" );


  static final Pattern AUDIO_SAMPLE_RATE_PATTERN = Pattern.compile( "^\\s*[Ss]tream .* [Aa]udio: .*, ([0-9]+) Hz, " );

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Subtitle streams are not parsed:
  // Stream #0.1: Subtitle: dvd_subtitle => 0x70000000
  // Stream #0:0(deu): Subtitle: dvdsub ([27][0][0][0] / 0x001B)
  // Stream #0:3(GER): Subtitle: subrip
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  protected boolean isLineOfInterest( final String lineOfMetaData )
  {
    // matches() needs the whole line to fit. COMMENTS mode drops the literal spaces in the
    // pattern, so only \s+ requires whitespace after the keyword.
    return LINE_OF_INTEREST_PATTERN.matcher( lineOfMetaData ).matches();
  }


  @Override
  protected int parseAudioBytesPerSecond( final String lineOfMetaData )
  {
    // kb/s scaled by NUM_BYTES_ONE_KiB into bytes per second.
    return RegexHelper.getFirstGroupAsInt( AUDIO_BYTES_PER_SEC_PATTERN.matcher( lineOfMetaData ), NUM_BYTES_ONE_KiB );
  }


  @Override
  protected String parseAudioChannels( final String lineOfMetaData )
  {
    return RegexHelper.getFirstGroupAsString( AUDIO_CHANNELS_PATTERN.matcher( lineOfMetaData ) );
  }


  @Override
  protected String parseAudioCodec( final String lineOfMetaData )
  {
    return RegexHelper.getFirstGroupAsString( AUDIO_CODEC_PATTERN.matcher( lineOfMetaData ) );
  }


  @Override
  protected int parseAudioSampleRate( final String lineOfMetaData )
  {
    return RegexHelper.getFirstGroupAsInt( AUDIO_SAMPLE_RATE_PATTERN.matcher( lineOfMetaData ) );
  }


  @Override
  protected long parseDurationMillis( final String lineOfMetaData )
  {
    final Matcher matcher = DURATION_PATTERN.matcher( lineOfMetaData );
    final String value = RegexHelper.getFirstGroupInternal( matcher );

    // RegexHelper returns NO_MATCH_STRING when there is no match; it maps to NO_MATCH_LONG instead
    // of being split.
    switch( value )
    {
    // no duration found in the line
    case RegexHelper.NO_MATCH_STRING:
      return RegexHelper.NO_MATCH_LONG;
    default:
      // Splitting "00:18:47.50" on ':' and '.' gives hours, minutes, seconds and hundredths.
      final String[] split = value.split( "[:.]" );
      final int hours = Integer.parseInt( stripLeadingZeros( split[0] ) );
      final int minutes = Integer.parseInt( stripLeadingZeros( split[1] ) );
      final int seconds = Integer.parseInt( stripLeadingZeros( split[2] ) );
      final int hundredth = Integer.parseInt( stripLeadingZeros( split[3] ) );
      long result = 0;
      // The products are int arithmetic before widening to long; for example 00:18:47.50 gives
      // 1127500 ms.
      result += hours * 60 * 60 * 1000;
      result += minutes * 60 * 1000;
      result += seconds * 1000;
      result += hundredth * 10;
      return result;
    }
  }


  /**
   * This:
   *
   * echo '0' | sed -r 's/^0+([^.])/\1/'
   *
   * does not work... why?
   *
   */
  private static String stripLeadingZeros( final String input )
  {
    String result = input;

    // At least one character is always kept, so "00" becomes "0", not empty. An empty input throws
    // on charAt(0).
    while( result.charAt( 0 ) == '0' && result.length() > 1 )
    {
      result = result.substring( 1 );
    }

    return result;
  }


  @Override
  protected int parseTotalBytesPerSecond( final String lineOfMetaData )
  {
    return RegexHelper.getFirstGroupAsInt( TOTAL_BYTES_PER_SEC_PATTERN.matcher( lineOfMetaData ), NUM_BYTES_ONE_KiB );
  }


  @Override
  protected int parseVideoBytesPerSecond( final String lineOfMetaData )
  {
    return RegexHelper.getFirstGroupAsInt( VIDEO_BYTES_PER_SECOND_PATTERN.matcher( lineOfMetaData ), NUM_BYTES_ONE_KiB );
  }


  @Override
  protected long parseVideoStartOffsetMillis( final String lineOfMetaData )
  {
    // The value is in seconds, e.g. "1.400000" gives 1400 ms; the negative no-match markers are
    // passed on unscaled.
    final double seconds = RegexHelper.getFirstGroupAsDouble( VIDEO_START_OFFSET_PATTERN.matcher( lineOfMetaData ) );
    return seconds < 0 ? (long) seconds : Math.round( seconds * 1000 );
  }


  @Override
  protected String parseVideoCodec( final String lineOfMetaData )
  {
    return RegexHelper.getFirstGroupAsString( VIDEO_CODEC_PATTERN.matcher( lineOfMetaData ) );
  }


  @Override
  protected String parseVideoFormat( final String lineOfMetaData )
  {
    return RegexHelper.getFirstGroupAsString( VIDEO_FORMAT_PATTERN.matcher( lineOfMetaData ) );
  }


  @Override
  protected double parseVideoFrameRate( final String lineOfMetaData )
  {
    return RegexHelper.getFirstGroupAsDouble( VIDEO_FRAME_RATE_PATTERN.matcher( lineOfMetaData ) );
  }


  @Override
  protected int parseVideoHeight( final String lineOfMetaData )
  {
    return RegexHelper.getFirstGroupAsInt( VIDEO_HEIGHT_PATTERN.matcher( lineOfMetaData ) );
  }


  @Override
  protected int parseVideoWidth( final String lineOfMetaData )
  {
    return RegexHelper.getFirstGroupAsInt( VIDEO_WIDTH_PATTERN.matcher( lineOfMetaData ) );
  }


  @Override
  protected List<String> readVideoMetaData( final File videoFile ) throws IOException
  {
    final String[] cmds =
    {
        getAvconvCommand(), "-i", videoFile.getPath()
    };

    log.trace( "          starting process: {}", Util.printArgs( cmds ) );
    // stderr is merged into stdout because the tool prints stream info on stderr. The exit status
    // is never checked, so a failing run still returns its output.
    final Process p = new ProcessBuilder().redirectErrorStream( true ).command( cmds ).start();

    String line;
    final List<String> outputLines = new ArrayList<>();
    try( final BufferedReader input = new BufferedReader( new InputStreamReader( p.getInputStream() ) ) )
    {
      // Reads until end of stream, which blocks until the process closes its output.
      while( (line = input.readLine()) != null )
      {
        outputLines.add( line );
        log.trace( "          got output line:    > {}", line.trim() );
      }
    }
    finally
    {
      p.destroy();
    }
    return outputLines;
  }

}
