package com.myapp.videotools.misc;

import com.myapp.videotools.commandline.CheckForDownloadableMoviesCommand;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;

public class Broadcast {
  public static final String CDATA_BEGIN = "<![CDATA[";
  public static final String CDATA_END = "]]>";

  /**
   * Each record is name=<![CDATA[value]]>; and the lazy group stops at the first "]]>;", so a
   * value containing that sequence would cut the field short. The \b before the name keeps a match
   * from starting inside a previous value.
   */
  private static final Pattern SERIALIZATION_REGEX =
      Pattern.compile("\\b(\\w+)=" + Pattern.quote(CDATA_BEGIN) + "(.*?)" + Pattern.quote(CDATA_END) + ";");

  private String title;
  private String description;
  private String duration;
  private int durationSeconds;
  private ZonedDateTime airDate;
  private String streamUrl;
  private String imageUrl;
  private String tvChannel;
  private String availability;

  public Broadcast() {
  }

  @Override
  public String toString() {
    return "Broadcast{" +
        "title=\"" + title + '"' +
        ", duration='" + duration + '"' +
        ", tvChannel='" + tvChannel + '\'' +
        ", availability='" + availability + '\'' +
        ", imageUrl='" + imageUrl + '\'' +
        ", description='" + description + '\'' +
        ", streamUrl='" + streamUrl + '\'' +
        ", airDate=" + (airDate == null ? null : airDate.format(CheckForDownloadableMoviesCommand.FORMATTER)) +
        '}';
  }

  /**
   * Reads the contents of a given file into a {@link java.util.List} of {@link Broadcast}s.
   * @param broadcastInput the input file.
   * @return the {@link Broadcast}s parsed from the file.
   * @throws IOException upon reading errors.
   */
  public static List<Broadcast> fromFile(File broadcastInput) throws IOException {
    // Every line of the file becomes one Broadcast, so a blank line yields a Broadcast with all
    // fields unset rather than being skipped.
    List<Broadcast> broadcasts = new ArrayList<Broadcast>();
    try (LineIterator liter = FileUtils.lineIterator(broadcastInput)) {
      while (liter.hasNext()) {
        String line = liter.nextLine();
        broadcasts.add(fromSerializationString(line));
      }
    }

    return broadcasts;
  }

  /**
   * Writes a {@link java.util.List} of {@link Broadcast}s to given file.
   * @param broadcastOutput the output file.
   * @param broadcasts the {@link Broadcast}s to write.
   * @throws IOException upon writing errors.
   */
  public static void toFile(File broadcastOutput, List<Broadcast> broadcasts) throws IOException {
    // FileWriter truncates an existing file, so the whole list replaces earlier content rather
    // than adding to it.
    try (PrintWriter pw = new PrintWriter(new FileWriter(broadcastOutput))) {
      broadcasts.stream().filter(Objects::nonNull).forEach(bc -> pw.println(bc.toSerializationString()));
    }
  }

  /**
   * Creates a simple string representing the values of this instance
   * that can be used to store this instance in a text file. As long
   * as all attributes of this instance do not equal 'CDATA_BEGIN',
   * 'CDATA_END' or ';' any strings can be handled. This handles
   * null attributes.
   * @return the serialization string.
   */
  private String toSerializationString() {
    StringBuilder sb = new StringBuilder();
    // A null airDate is written as the text "null", which the reader maps back to null. The
    // formatter writes no zone, so the reader takes the time in the system's zone.
    sb.append("airDate").append("=").append(CDATA_BEGIN).append(airDate == null ? null : CheckForDownloadableMoviesCommand.FORMATTER.format(airDate)).append(CDATA_END).append(";");
    sb.append("title").append("=").append(CDATA_BEGIN).append(title).append(CDATA_END).append(";");
    sb.append("description").append("=").append(CDATA_BEGIN).append(description).append(CDATA_END).append(";");
    sb.append("duration").append("=").append(CDATA_BEGIN).append(duration).append(CDATA_END).append(";");
    // durationSeconds is always written as a number, never "null", so the reader's
    // Integer.parseInt does not see an empty string for this field when the line came from this
    // writer.
    sb.append("durationSeconds").append("=").append(CDATA_BEGIN).append(durationSeconds).append(CDATA_END).append(";");
    sb.append("streamUrl").append("=").append(CDATA_BEGIN).append(streamUrl).append(CDATA_END).append(";");
    sb.append("imageUrl").append("=").append(CDATA_BEGIN).append(imageUrl).append(CDATA_END).append(";");
    sb.append("tvChannel").append("=").append(CDATA_BEGIN).append(tvChannel).append(CDATA_END).append(";");
    sb.append("availability").append("=").append(CDATA_BEGIN).append(availability).append(CDATA_END).append(";");
    return sb.toString();
  }

  /**
   * Creates a {@link Broadcast} instance from the given serialized string, see {@link #toSerializationString()}.
   * null values are handled, empty string values mean the same as null.
   * @param serialized the serialization string.
   * @return the {@link Broadcast} instance.
   */
  private static Broadcast fromSerializationString(String serialized) {
    Broadcast bc = new Broadcast();
    Matcher m = SERIALIZATION_REGEX.matcher(serialized);

    while (m.find()) {
      String property = m.group(1);
      String value = m.group(2);
      // The literal text "null" becomes an empty string, so a field that was null before writing
      // reads back as "" and a real value of "null" cannot be told apart from null.
      if (value.equals("null")) value = "";
      switch (property) {
        case "title":
          bc.title = value;
          break;
        case "description":
          bc.description = value;
          break;
        case "duration":
          bc.duration = value;
          break;
        case "durationSeconds":
          // A "null" value becomes "" here, and parseInt then throws NumberFormatException;
          // hand-edited lines must keep a number in this field.
          bc.durationSeconds = Integer.parseInt(value);
          break;
        case "streamUrl":
          bc.streamUrl = value;
          break;
        case "imageUrl":
          bc.imageUrl = value;
          break;
        case "tvChannel":
          bc.tvChannel = value;
          break;
        case "availability":
          bc.availability = value;
          break;
        case "airDate":
          bc.airDate = value.isEmpty() ? null : ZonedDateTime.parse(value, CheckForDownloadableMoviesCommand.FORMATTER.withZone(ZoneId.systemDefault()));
          break;
        default:
          // Unknown names fail the whole line, so adding a field to the writer requires a matching
          // case here before old readers can load the file.
          throw new RuntimeException("unknown property: '" + property + "' in serialization string: '" + serialized + "'");
      }
    }

    // Fields missing from the line keep their defaults: null for strings and airDate, 0 for
    // durationSeconds.
    return bc;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDuration() {
    return duration;
  }

  public void setDuration(String duration) {
    this.duration = duration;
  }

  public int getDurationSeconds() {
    return durationSeconds;
  }

  public void setDurationSeconds(int durationSeconds) {
    this.durationSeconds = durationSeconds;
  }

  public ZonedDateTime getAirDate() {
    return airDate;
  }

  public void setAirDate(ZonedDateTime airDate) {
    this.airDate = airDate;
  }

  public String getStreamUrl() {
    return streamUrl;
  }

  public void setStreamUrl(String streamUrl) {
    this.streamUrl = streamUrl;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  public String getTvChannel() {
    return tvChannel;
  }

  public void setTvChannel(String tvChannel) {
    this.tvChannel = tvChannel;
  }

  public String getAvailability() {
    return availability;
  }

  public void setAvailability(String availability) {
    this.availability = availability;
  }
}
