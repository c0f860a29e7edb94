package com.myapp.videotools;

import com.myapp.videotools.commandline.RangeSelection;
import com.myapp.videotools.impl.Application;
import com.myapp.videotools.misc.AppStatistics;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the settings of a thumbnailer and the steps that all implementations share.
 */
public abstract class AbstractVideoThumbnailer implements IVideoThumbnailer
{
  private static final Logger LOG = LoggerFactory.getLogger( AbstractVideoThumbnailer.class );

  /** Frames in each cell of an animated big-picture. */
  public static final int ANIMATED_FRAME_COUNT = 10;

  /** Room at the end of a video for a burst of ANIMATED_FRAME_COUNT frames at 10 fps or more. */
  private static final long END_MARGIN_MILLIS = 1000;

  /**
   * Matched as case-insensitive suffixes, so "CLIP.MP4" counts too.
   */
  private static final String[] VIDEO_EXTENSIONS =
  {
      ".3gp", ".avi", ".divx", ".flv", ".m2ts", ".m4v", ".mkv", ".mov", ".mp4", ".mpeg", ".mpg",
      ".mts", ".ogv", ".ts", ".vob", ".webm", ".wmv"
  };

  /**
   * Replaced for each video; the offset, temp folder and parse methods read it, so it must be set
   * first.
   */
  protected VideoFile videoFile;
  protected final AppStatistics statistics = AppStatistics.getInstance();
  protected final IImageMerger merger = Application.getInstance().createImageMerger();

  private File videoRootDir;
  private IPathCalculator pathCalculator;
  private int preferredWidth;
  private int preferredHeight;
  private int bigPictureRows;
  private int bigPictureCols;
  /**
   * Existing big-pictures are kept unless OVERWRITE is set.
   */
  private OverwritePolicy overwritePolicy = OverwritePolicy.SKIP;
  private RangeSelection rangeSelection;
  private boolean animated;


  @Override
  public void createBigPictureRecursively()
  {
    // Searches all subfolders; sorting by path makes the processing order repeatable.
    final List<File> videos = FileUtils.listFiles( videoRootDir, new SuffixFileFilter( VIDEO_EXTENSIONS, IOCase.INSENSITIVE ), TrueFileFilter.INSTANCE )
        .stream()
        .sorted()
        .collect( Collectors.toList() );
    LOG.info( "  Found {} video files.", videos.size() );

    for( final File video : videos )
    {
      final File target = new File( pathCalculator.getTargetPath( video ) );
      if( target.exists() )
      {
        if( overwritePolicy == OverwritePolicy.SKIP )
        {
          LOG.info( "      Skipping, big-picture exists:       {}", target );
          statistics.incrementBigPicturesSkipped();
          continue;
        }
        // Deleted before creating, so a failed attempt leaves no old big-picture behind.
        FileUtils.deleteQuietly( target );
      }
      // getAbsoluteFile gives a bare file name a parent folder; an existing folder is not an
      // error.
      target.getAbsoluteFile().getParentFile().mkdirs();

      boolean created;
      try
      {
        // A new VideoFile per video, so no parsed metadata carries over between videos.
        setVideoFile( new VideoFile( video ) );
        created = animated ? createAnimatedBigPicture( target, ANIMATED_FRAME_COUNT ) : createBigPicture( target );
      }
      catch( final RuntimeException | AssertionError e )
      {
        LOG.error( "      FAIL, could not create big-picture for: " + video, e );
        created = false;
      }
      if( created )
        statistics.incrementBigPicturesCreated();
      else
        statistics.incrementBigPictureFails();
    }
  }


  /** Parses the video file unless done before; false if it can't be parsed. */
  protected boolean parseIfNotYetParsed()
  {
    // A failed parse leaves isParsed false, so the next call tries again.
    if( videoFile.isParsed() )
      return true;
    try
    {
      videoFile.parse( Application.getInstance().createVideoFileParser() );
      return true;
    }
    catch( final IOException e )
    {
      LOG.error( "        " + e.getMessage() );
      return false;
    }
  }


  /** A folder in the system's temp folder, its own for this process and video file. */
  public File calculateThumbnailTempDir()
  {
    // The pid keeps concurrent processes apart. Within one process, videos with equal file names
    // in different folders share this folder.
    return new File( FileUtils.getTempDirectory(), "videotools_" + ProcessHandle.current().pid() + "_" + videoFile.getName() );
  }


  /**
   * Leaves dir existing and empty. Failures become unchecked, so createBigPictureRecursively
   * counts them as a fail.
   */
  public void createOrWipeTempThumbnailDir( final File dir )
  {
    try
    {
      if( dir.exists() )
        FileUtils.deleteDirectory( dir );
      FileUtils.forceMkdir( dir );
    }
    catch( final IOException e )
    {
      throw new RuntimeException( "could not create an empty directory: " + dir, e );
    }
  }


  /**
   * The offset of shot num of count: the selected range (the whole video without a range
   * selection) is cut into count equal parts, and each shot is taken from the middle of its part.
   * No shot lies later than END_MARGIN_MILLIS before the end of the video, also when the selected
   * range reaches past it, so that a burst of frames still fits behind every shot.
   */
  public long calculateOffsetMillis( final int num, final int count )
  {
    // Without a range selection the whole video is used.
    final RangeSelection selection = rangeSelection == null ? RangeSelection.COMPLETELY : rangeSelection;
    final RangeSelection.Coords coords = selection.calculate( videoFile );
    // The middle of part num. With 10 shots over a 60000 ms range starting at 0, shot 0 lies at
    // 3000 ms and shot 9 at 57000 ms.
    final long offset = coords.getOffsetMillis() + coords.getLengthMillis() * (2L * num + 1) / (2L * count);
    // Clamped to 0 .. length - 1000 ms; videos shorter than a second give 0 for every shot.
    return Math.max( 0, Math.min( offset, videoFile.getLengthMillis() - END_MARGIN_MILLIS ) );
  }


  /** Starts the process with its error output merged into its standard output. */
  public Process __startProcess( final ProcessBuilder processBuilder ) throws IOException
  {
    // With one merged stream, reading getInputStream yields all the output and no second pipe goes
    // unread.
    return processBuilder.redirectErrorStream( true ).start();
  }


  /**
   * Blocks until the process ends; this has no timeout of its own.
   */
  public int __waitForProcess( final Process process, final List<String> command ) throws InterruptedException
  {
    final int exitCode = process.waitFor();
    LOG.trace( "          exit code {} of: {}", exitCode, command );
    return exitCode;
  }


  /** Shuts the executor down and waits for its tasks; fails when they take longer than timeoutMillis. */
  public void __awaitTermination( final ExecutorService executor, final long timeoutMillis, final String description ) throws InterruptedException
  {
    executor.shutdown();
    if( !executor.awaitTermination( timeoutMillis, TimeUnit.MILLISECONDS ) )
    {
      // shutdownNow interrupts the tasks still running before the failure is reported.
      executor.shutdownNow();
      throw new RuntimeException( description + " did not finish within " + timeoutMillis + " ms" );
    }
  }


  public VideoFile getVideoFile()
  {
    return videoFile;
  }

  @Override
  public void setVideoFile( final VideoFile videoFile )
  {
    this.videoFile = videoFile;
  }

  @Override
  public File getVideoRootDir()
  {
    return videoRootDir;
  }

  @Override
  public void setVideoRootDir( final File videoRootDir )
  {
    this.videoRootDir = videoRootDir;
  }

  @Override
  public void setPathCalculator( final IPathCalculator pathCalculator )
  {
    this.pathCalculator = pathCalculator;
  }

  public int getPreferredWidth()
  {
    return preferredWidth;
  }

  @Override
  public void setPreferredWidth( final int preferredWidth )
  {
    this.preferredWidth = preferredWidth;
  }

  public int getPreferredHeight()
  {
    return preferredHeight;
  }

  @Override
  public void setPreferredHeight( final int preferredHeight )
  {
    this.preferredHeight = preferredHeight;
  }

  public int getBigPictureRows()
  {
    return bigPictureRows;
  }

  @Override
  public void setBigPictureRows( final int rows )
  {
    this.bigPictureRows = rows;
  }

  public int getBigPictureCols()
  {
    return bigPictureCols;
  }

  @Override
  public void setBigPictureCols( final int cols )
  {
    this.bigPictureCols = cols;
  }

  @Override
  public void setOverwritePolicy( final OverwritePolicy overwritePolicy )
  {
    this.overwritePolicy = overwritePolicy;
  }

  public RangeSelection getRangeSelection()
  {
    return rangeSelection;
  }

  @Override
  public void setRangeSelection( final RangeSelection rangeSelection )
  {
    this.rangeSelection = rangeSelection;
  }

  @Override
  public void setAnimated( final boolean animated )
  {
    this.animated = animated;
  }
}
