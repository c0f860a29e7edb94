/*
 * Pulls the first capture group out of a regex match and returns it as a string, int, long or
 * double, using sentinel values instead of exceptions. Every getter goes through
 * getFirstGroupInternal, which returns the group text or one of two sentinel strings. Each typed
 * getter maps those sentinels to its own constants, or to null for strings, and maps unparseable
 * text to the NOT_A_NUMBER constants.
 */
package com.myapp.videotools.misc;

import java.util.regex.Matcher;

public class RegexHelper {
  public static final int NO_MATCH_INT = -444;
  public static final long NO_MATCH_LONG = -444;
  public static double NO_MATCH_DOUBLE = -444;
  public static final String NO_MATCH_STRING = "<<<<<<< -444 <<<<<<< NO_MATCH_INDICATOR 0d47dedcf9a470f5a61d23f5c2d59a14ce16fa220b34974b62465e88d906cd0b6b28284c3695d70940e743de0ef492e2afe0cea2712570b3e737c34230088c11 >>>>>>>";

  public static final int AMBIGUOUS_MATCH_INT = -555;
  public static long AMBIGUOUS_MATCH_LONG = -555;
  public static double AMBIGUOUS_MATCH_DOUBLE = -555;
  public static final String AMBIGUOUS_MATCH_STRING = "<<<<<<< -555 <<<<<<< AMBIGUOUS_MATCH_INDICATOR 5baf20de66c74cfd1a789744a459324516e343c2e955547490f968ef87811c0b97d8a53a6086b28da2e5fd1b06fd8a5375fd6ca0df537435dc5e1a09dcffa5f5 >>>>>>>";

  public static final int NOT_A_NUMBER_INT = -333;
  public static double NOT_A_NUMBER_DOUBLE = -333;
  public static final long NOT_A_NUMBER_LONG = -333;

  private RegexHelper() {
  }

  public static int getFirstGroupAsInt(Matcher m) {
    return getFirstGroupAsInt(m, null);
  }

  /**
   * Both sentinel strings become null, so callers of this method cannot tell no match from an
   * ambiguous match.
   */
  public static String getFirstGroupAsString(Matcher m) {
    String group = getFirstGroupInternal(m);
    switch (group) {
      case NO_MATCH_STRING:
        // fallthrough
      case AMBIGUOUS_MATCH_STRING:
        return null;
      default:
        return group;
    }
  }

  /**
   * Starts from the matcher's current position and leaves it advanced past the first match, or
   * past the second if there is one, so pass a fresh or reset matcher. It never returns null,
   * which the string switches in the callers rely on.
   */
  public static String getFirstGroupInternal(Matcher m) {
    String result = NO_MATCH_STRING;
    if (m.find()) {
      String group = m.group(1);
      // An optional first group that did not take part in the match counts as no match.
      result = m.find() ? AMBIGUOUS_MATCH_STRING : (group == null ? NO_MATCH_STRING : group);
    }
    return result;
  }

  /**
   * For example, a group of "12" with a factor of 60 gives 720, and a null factor leaves the
   * parsed value unchanged.
   */
  public static int getFirstGroupAsInt(Matcher m, Integer optionalFactor) {
    String group = getFirstGroupInternal(m);

    int result;
    switch (group) {
      case NO_MATCH_STRING:
        result = NO_MATCH_INT;
        break;
      case AMBIGUOUS_MATCH_STRING:
        result = AMBIGUOUS_MATCH_INT;
        break;
      default:
        try {
          result = Integer.parseInt(group);
          if (optionalFactor != null) {
            result *= optionalFactor;
          }
        }
        catch(NumberFormatException e) {
          result = NOT_A_NUMBER_INT;
        }
        break;
    }

    return result;
  }

  public static double getFirstGroupAsDouble(Matcher m) {
    String group = getFirstGroupInternal(m);

    double result;
    switch (group) {
      case NO_MATCH_STRING:
        result = NO_MATCH_DOUBLE;
        break;
      case AMBIGUOUS_MATCH_STRING:
        result = AMBIGUOUS_MATCH_DOUBLE;
        break;
      default:
        try {
          double tempresult = Double.parseDouble(group);
          // Double.parseDouble returns infinity for text such as "1e400" instead of throwing, so
          // infinity is mapped to the not-a-number sentinel here.
          if(tempresult == Double.POSITIVE_INFINITY || tempresult == Double.NEGATIVE_INFINITY) {
            result = NOT_A_NUMBER_DOUBLE;
          }
          else {
            result = tempresult;
          }
        }
        catch(NumberFormatException e) {
          result = NOT_A_NUMBER_DOUBLE;
        }
        break;
    }

    return result;
  }

  public static long getFirstGroupAsLong(Matcher m) {
    String group = getFirstGroupInternal(m);

    long result;
    switch (group) {
      case NO_MATCH_STRING:
        result = NO_MATCH_LONG;
        break;
      case AMBIGUOUS_MATCH_STRING:
        result = AMBIGUOUS_MATCH_LONG;
        break;
      default:
        try {
          // Parsing through Double accepts text like "2.9" and truncates it toward zero to 2.
          // Values beyond the long range clamp to Long.MAX_VALUE or Long.MIN_VALUE, which the next
          // check turns into the not-a-number sentinel.
          Double resultDouble = Double.valueOf(group);
          long tempresult = resultDouble.longValue();
          if(tempresult == Long.MAX_VALUE || tempresult == Long.MIN_VALUE) {
            result = NOT_A_NUMBER_LONG;
          }
          else {
            result = tempresult;
          }
        }
        catch(NumberFormatException e) {
          result = NOT_A_NUMBER_LONG;
        }
        break;
    }

    return result;
  }
}
