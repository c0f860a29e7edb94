/*
 * Produces still images from a video by running external tools: a series of thumbnails through
 * ffmpegthumbnailer, a single frame through the avconv command, and a grid picture merged from a
 * thumbnail series. createThumbnailSeries builds one argument list per thumbnail, spreading the
 * offsets over the video. It runs them in parallel on a thread pool and then checks that every
 * expected file exists. createBigPicture writes rows*cols thumbnails into a temporary directory,
 * passes them to the merger and deletes that directory on every exit path. The create methods
 * first make sure the video has been parsed, and the work is recorded in statistics.
 */
package com.myapp.videotools.impl;

import com.myapp.util.file.FileUtils;
import com.myapp.util.format.TimeFormatUtil;
import com.myapp.util.process.ProcessTimeoutKiller;
import com.myapp.videotools.AbstractVideoThumbnailer;
import com.myapp.videotools.misc.AppStatistics;
import com.myapp.videotools.misc.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.assertj.core.api.Assertions;
import org.assertj.core.util.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvconvVideoThumbnailer extends AbstractVideoThumbnailer implements AvconvConstants
{

  private static final Logger LOG = LoggerFactory.getLogger( AvconvVideoThumbnailer.class );


  @Override
  public List<File> createThumbnailSeries( final int count, final File targetDir )
  {
    // sanity checks
    if( videoFile == null )
      throw new IllegalStateException( "videofile must be set!" );
    // Rejects zero and negative counts before anything is logged or started, so the loops below
    // always run at least once.
    if( count <= 0 )
      throw new IllegalArgumentException( "count must be greater 0, but got: " + count );


    LOG.info( "        Creating {} thumbnails for:       {}", count, videoFile.getName() );

    // A parse failure returns an empty list, while a missing output file further down returns
    // null, so callers have to handle both.
    if( !parseIfNotYetParsed() )
    {
      LOG.error( "        Could not parse video file:       {}", videoFile.getFile() );
      return Collections.emptyList();
    }

    LOG.debug( "          Length of video file:             {}", TimeFormatUtil.getTimeLabel( videoFile.getLengthSeconds() ) );
    LOG.debug( "          Thumbnails will be created in:    {}", targetDir );
    createOrWipeTempThumbnailDir( targetDir );

    // Dimension...
    final int width = getPreferredWidth();
    final int height = getPreferredHeight();


    // construct process argument for each thumbnail
    final List<List<String>> commandSeries = new ArrayList<>();
    for( int i = 0; i < count; i++ )
    {
      final List<String> commands = new ArrayList<>();
      commands.add( "ffmpegthumbnailer" );
      commands.add( "-i" );
      commands.add( videoFile.getFile().getPath() );
      commands.add( "-o" );
      commands.add( __thumbName( targetDir, i ) );
      commands.add( "-s" );
      // ffmpegthumbnailer gets one size value: the larger of the preferred width and height. For
      // example, 320 by 240 gives "-s 320".
      final String dim = Integer.toString( Math.max( height, width ) );
      commands.add( dim );
      commands.add( "-t" );
      // Each index gets its own offset from calculateOffsetMillis(i, count), so the thumbnails are
      // spread over the video instead of all showing the same frame.
      final String offset = calculateOffset( i, count );
      commands.add( offset );
      commandSeries.add( commands );
    }

    final long start = System.currentTimeMillis();
    try
    {
      // A nonzero exit from any process becomes a RuntimeException carrying the output of that
      // process. I/O and interrupt errors are wrapped the same way.
      __executeThumbnailCmds( commandSeries, targetDir );
    }
    catch( ThumbnailException te )
    {
      LOG.error( "          " + te.getMessage() );
      final String message = "at least one thumbnail process did not finish properly. " + te.getMessage();
      throw new RuntimeException( message, te );
    }
    catch( IOException | InterruptedException e )
    {
      final String message = "an error occured while executing the thumbnail process: " + e;
      LOG.trace( "          " + message, e );
      throw new RuntimeException( message, e );
    }
    finally
    {
      // The elapsed time is recorded in the finally block, so failed runs also count towards
      // thumbnailing time.
      statistics.addTimeSpentWithThumbnailing( System.currentTimeMillis() - start );
    }


    // sanity: have we created the right number of files?
    final List<File> results = new ArrayList<>();
    // Files are checked in index order. Each file found is counted as created before the next one
    // is checked, so if thumb 3 of 5 is missing, three thumbnails are counted, one fail is added
    // and null is returned.
    for( int i = 0; i < count; i++ )
    {
      final String path = __thumbName( targetDir, i );
      final File f = new File( path );
      if( !f.isFile() )
      {
        LOG.warn( "        FAIL thumbnailing process did not create enough pix: requested: {} file: {}", count, videoFile.getName() );
        LOG.warn( "        FAIL during command: " + commandSeries.get( i ) );
        statistics.incrementThumbnailFails();
        return null;
      }
      results.add( f );

      statistics.addThumbnailsCreated( 1 );
    }

    LOG.info( "        OK, {} thumbnails were created.", results.size() );
    return results;
  }


  /**
   * A checked exception for a thumbnail process that exits with a nonzero status. It reaches the
   * caller wrapped in the Future's ExecutionException and is unwrapped in __executeThumbnailCmds.
   */
  private static class ThumbnailException extends Exception
  {
    private ThumbnailException( final String message )
    {
      super( message );
    }
  }


  @VisibleForTesting
  protected void __executeThumbnailCmds( final List<List<String>> commandSeries, final File targetDir ) throws IOException, InterruptedException, ThumbnailException
  {
    final int cpus = Runtime.getRuntime().availableProcessors();
    // The pool has min(commands, cpus) threads but never fewer than one. For example, 12 commands
    // on 4 CPUs use 4 threads, and an empty series still gets a pool of one.
    final ExecutorService es = Executors.newFixedThreadPool( Math.max( 1, Math.min( commandSeries.size(), cpus ) ) );

    // Every command is submitted as its own task returning null. The futures are kept in
    // submission order so failures can be read back in that order.
    final List<Future<Void>> results = commandSeries.stream()
        .map( command -> es.<Void>submit( () -> {

          final ProcessBuilder pb = new ProcessBuilder( command );
          Process nailProcess = null;
          try
          {

            LOG.trace( "          starting command: " + String.join( " ", command ) );
            // Processes are started and awaited through __startProcess and __waitForProcess, so
            // tests can replace them.
            nailProcess = __startProcess( pb );

            // timeout: longer videos might take longer to create the images... 
            // come up with something smarter? monitor cpu-load maybe?
            ProcessTimeoutKiller.registerKillTimeout( nailProcess, 7500L, "thumnail_" + targetDir.getName(), true );

            // The output is read before the exit status is awaited. It goes into the exception
            // message when the status is nonzero.
            final String stdoutLines = Util.getOutput( nailProcess );

            final int status = __waitForProcess( nailProcess, command );
            LOG.trace( "          command finished with status " + status );
            // The kill timeout is cancelled only after a normal finish. On an exception, the
            // finally block destroys the process instead.
            ProcessTimeoutKiller.cancelKillTimeout( nailProcess );
            if( status != 0 )
            {
              throw new ThumbnailException( "process " + command + " returned with status " + status + "! output:\n" + stdoutLines );
            }
          }
          finally
          {
            if( nailProcess != null )
            {
              // The process is destroyed on every path, including after a clean exit.
              nailProcess.destroy();
            }
            if( LOG.isTraceEnabled() )
            {
              LOG.trace( "          process 'thumbnails' cleaned up. ({})", targetDir.getName() );
            }
          }
          return null;
        } ) )
        .collect( Collectors.toList() );

    // shutdown stops new submissions, but tasks that are already queued keep running until the
    // wait below.
    es.shutdown();

    // timeout: longer videos might take longer to create the images... 
    // also multiply with number of commands, as they shall be executed sequentially (if num_cpus are exceeded)
    es.awaitTermination( 2 * commandSeries.size(), TimeUnit.SECONDS );

    // get() blocks for each task no matter what awaitTermination returned. The first
    // ThumbnailException in submission order is rethrown and later ones are dropped. Any other
    // cause is wrapped in a RuntimeException.
    for( final Future<Void> result : results )
    {
      try
      {
        result.get();
        // get() will wait for the thread to finish
      }
      catch( final ExecutionException e )
      {
        if( e.getCause() instanceof ThumbnailException )
          throw (ThumbnailException) e.getCause(); // just re-throw
        else
          throw new RuntimeException( "expecting only thumbnail exceptions: " + e );
      }
    }
  }


  @VisibleForTesting
  protected static String __thumbName( final File targetDir, final int num )
  {
    // Index 7 gives "thumb_000007.jpeg". The six-digit zero padding makes name order match index
    // order for indices below one million.
    final String name = "thumb_" + StringUtils.leftPad( "" + num, 6, '0' ) + ".jpeg";
    final File file = new File( targetDir, name );
    return file.getPath();
  }


  @Override
  public boolean createBigPicture( final File out )
  {
    LOG.info( "      Creating big-picture for video:     {} ...", videoFile.getName() );
    LOG.info( "        Big-picture target file:          {}", out );

    if( !parseIfNotYetParsed() )
    {
      LOG.error( "        Could not parse video file:       {}", videoFile.getFile() );
      return false;
    }

    final int rows = getBigPictureRows();
    final int cols = getBigPictureCols();
    final int width = getPreferredWidth();
    final int height = getPreferredHeight();
    // A 3-row, 4-column grid needs 12 thumbnails. Anything other than exactly that many counts as
    // a failure below.
    final int numberOfThumbsExpected = rows * cols;

    final File tempDir = calculateThumbnailTempDir();
    final List<File> thumbs;
    try
    {
      // If the series throws, the temporary directory is deleted and the exception is rethrown
      // unchanged.
      thumbs = createThumbnailSeries( numberOfThumbsExpected, tempDir );
    }
    catch( final RuntimeException e )
    {
      FileUtils.deleteRecursively( tempDir );
      throw e;
    }
    final int thumbsGotReally = thumbs == null ? 0 : thumbs.size();
    // A null list means a thumbnail file was missing, and the detailed message was already logged
    // there. A wrong size is also rejected before merging.
    if( thumbs == null || thumbs.size() != numberOfThumbsExpected )
    {
      // error msg should be written by worker method
      LOG.error( "      FAIL, pictures expected: {}, but got {}", numberOfThumbsExpected, thumbsGotReally );
      FileUtils.deleteRecursively( tempDir );
      return false;
    }

    try
    {
      // merge the images
      merger.setRangeSelection( getRangeSelection() );
      // The merger receives the thumbnails in index order together with the preferred size. The
      // finally block removes the temporary directory whether merging succeeds or fails.
      merger.mergeImages( rows, cols, out, width, height, thumbs, videoFile );
    }
    catch( final Exception e )
    {
      LOG.error( "        Could not merge thumbnails: " + e.getMessage(), e );
      LOG.trace( "        Stacktrace:", e );
      LOG.error( "      FAIL, no big-picture for video:  {}", videoFile );
      return false;
    }
    finally
    {
      // tempfiles cleanup
      FileUtils.deleteRecursively( tempDir );
      LOG.trace( "        tmp files removed." );
    }

    LOG.info( "      OK, created big-picture for video:  {}", videoFile );
    return true;
  }


  @Override
  public boolean createAnimatedBigPicture( final File out, int frameCount )
  {
    LOG.info( "      Creating animated big-picture for:  {} ...", videoFile.getName() );
    LOG.info( "        Big-picture target file:          {}", out );

    if( !parseIfNotYetParsed() )
    {
      LOG.error( "        Could not parse video file:       {}", videoFile.getFile() );
      return false;
    }

    // The helper receives this thumbnailer. Once parsing succeeds, the method returns true without
    // checking what the helper produced.
    final AnimatedBigPictureHelper helper = new AnimatedBigPictureHelper( this );
    helper.animatedBigPic( out, frameCount );

    return true;
  }


  @Override
  public void captureSingleImage( final double offset, final int width, final int height, final File out )
  {
    LOG.info( "capturing image of                : " + videoFile.getFile().getPath() );

    LOG.info( "  target file                     : " + out.getPath() );
    LOG.info( "  offset in seconds of screenshot : " + TimeFormatUtil.getTimeLabel( offset ) );

    final String[] cmd = createScreenshotCommandArray( offset, width, height, out );

    Process p = null;
    final int exitCode;
    final String output;
    try
    {
      p = __startProcess( new ProcessBuilder( cmd ) );
      if( LOG.isDebugEnabled() )
      {
        LOG.debug( "  started process                : {}", Util.printArgs( cmd ) );
      }

      // The single capture gets a 1000 ms kill timeout, registered with the flag false, unlike the
      // series.
      ProcessTimeoutKiller.registerKillTimeout( p, 1000L, "captureSingleImage_" + out.getName(), false );
      exitCode = __waitForProcess( p, Arrays.asList( cmd ) );
      // The captured output serves only as the description text on the assertions below.
      output = Util.getOutput( p );
      ProcessTimeoutKiller.cancelKillTimeout( p );
    }
    catch( final Exception e )
    {
      // Start and wait failures count against the AppStatistics singleton rather than the
      // statistics field used by the series.
      AppStatistics.getInstance().incrementThumbnailFails();
      final String msg = "  could not capture image: " + videoFile.getFile().getName();
      LOG.error( msg, e );
      throw new RuntimeException( msg, e );
    }
    finally
    {
      if( p != null )
      {
        p.destroy();
        LOG.trace( "  process cleaned up." );
      }
    }

    // These AssertJ checks run after the try block, so their AssertionError does not pass through
    // the catch above. They require exit code 0, an existing output file and a file size above
    // 1000 bytes.
    Assertions.assertThat( exitCode )
        .as( output )
        .isEqualTo( 0 )

    ;
    Assertions.assertThat( out )
        .as( output )
        .isFile()

    ;
    Assertions.assertThat( out.length() )
        .as( output )
        .isGreaterThan( 1000L )

    ;

    AppStatistics.getInstance().incrementThumbnailsCreated();

    LOG.info( "OK, image captured to file : {}", out );
  }


  /**
   * Builds the argument array for avconv: input, overwrite flag, image2 format, seek offset, one
   * frame, frame size, and finally the output path.
   */
  private String[] createScreenshotCommandArray( final double offset, final int pWidth, final int pHeight, final File outputFile )
  {
    // TODO mind about inputInfo.getSecondsPerFrame() and do not round to (n+1) seconds!

    // Example for format for screenshots:
    // avconv -i "$file" -ss $time -vframes 1 -f image2 "$(file_ohne_extension "${i}").jpg"

    final List<String> args = new ArrayList<>();

    args.add( getAvconvCommand() );
    args.add( "-i" );
    args.add( videoFile.getFile().getPath() );
    // "-y" lets avconv overwrite an existing output file instead of stopping to ask.
    args.add( "-y" );

    args.add( "-f" );
    args.add( "image2" );

    // The offset in seconds is turned into the time string that "-ss" expects by
    // TimeFormatUtil.formatTimeTo2Digits.
    final String time = TimeFormatUtil.formatTimeTo2Digits( offset );
    if( LOG.isTraceEnabled() )
    {
      LOG.trace( "formatTime: {}", time );
    }
    args.add( "-ss" );
    args.add( time );

    args.add( "-vframes" );
    // the first frame at or after the offset, wherever the frames of the video lie
    args.add( "1" );

    args.add( "-s" );
    // set frame size  (WxH or abbreviation) default=same as source
    args.add( pWidth + "*" + pHeight );

    // The output path has to come last, after all options that apply to it.
    args.add( outputFile.getPath() );

    return args.toArray( new String[0] );
  }


  /**
   * Converts the thumbnail index and total count into a millisecond offset, then formats it into
   * the string that ffmpegthumbnailer's "-t" option receives.
   */
  private String calculateOffset( final int num, final int count )
  {
    final long offsetMillis = calculateOffsetMillis( num, count );

    return Util.formatOffset( offsetMillis );
  }


}
