package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar wrapper in Globals.timeZone. Calendar months are 0-based, and every setter and getter
 * here shifts by one, so callers use 1–12.
 */
public final class DateTime {

  private Calendar calendar;

  /**
   * Returns 1 when one is earlier than two and -1 when it is later, the reverse of the usual
   * comparator sign. Both arguments must be non-null.
   */
  public static final int compare(DateTime one, DateTime two)
  {
    int result;
    if (one.calendar.equals(two.calendar)) {
      result = 0;
    } else { 
      if (one.calendar.before(two.calendar)) {
        result = 1;
      } else {
        result = -1;
      }
    }
    return result;
  }

  /**
   * Fields a format does not set keep the construction instant's value, so date-only formats keep
   * the current time of day. Supported formats: 0 dd/mm/yyyy, 2 dd/mm/yyyy hh:mm:ss, 4 dd/mm/yyyy
   * hh:mm, 5 yyyy-mm-dd, 8 fixed width; any other throws. Non-numeric parts throw
   * NumberFormatException.
   */
  private void parse(String value, int format)
                                          throws Exception {
    if (format == 0) {
      StringList parts;
      if ((parts = new StringList(value, "/")).size() != 3) {
        throw new Exception(new StringBuffer().append(App.store.getString((short) 7)).append(value).toString());
      }
      calendar.set(5, Integer.parseInt(parts.get(0)));
      calendar.set(2, Integer.parseInt(parts.get(1)) - 1);
      calendar.set(1, Integer.parseInt(parts.get(2)));
      parts.clear();

    } else if (format == 2) {
      StringList fields = new StringList(value, " ");
      StringList dateParts;
      if ((dateParts = new StringList(fields.get(0), "/")).size() != 3) {
        throw new Exception(new StringBuffer().append(App.store.getString((short) 7)).append(value).toString());
      }
      calendar.set(5, Integer.parseInt(dateParts.get(0)));
      calendar.set(2, Integer.parseInt(dateParts.get(1)) - 1);
      calendar.set(1, Integer.parseInt(dateParts.get(2)));
      StringList timeParts;
      if ((timeParts = new StringList(fields.get(1), ":")).size() != 3) {
        throw new Exception(new StringBuffer().append(App.store.getString((short) 7)).append(value).toString());
      }
      calendar.set(11, Integer.parseInt(timeParts.get(0)));
      calendar.set(12, Integer.parseInt(timeParts.get(1)));
      calendar.set(13, Integer.parseInt(timeParts.get(2)));
      fields.clear();
      dateParts.clear();
      timeParts.clear();
    } else if (format == 4) {
      StringList fields = new StringList(value, " ");
      StringList dateParts;
      if ((dateParts = new StringList(fields.get(0), "/")).size() != 3) {
        throw new Exception(new StringBuffer().append(App.store.getString((short) 7)).append(value).toString());
      }
      calendar.set(5, Integer.parseInt(dateParts.get(0)));
      calendar.set(2, Integer.parseInt(dateParts.get(1)) - 1);
      calendar.set(1, Integer.parseInt(dateParts.get(2)));
      StringList timeParts;
      if ((timeParts = new StringList(fields.get(1), ":")).size() != 2) {
        throw new Exception(new StringBuffer().append(App.store.getString((short) 7)).append(value).toString());
      }
      calendar.set(11, Integer.parseInt(timeParts.get(0)));
      calendar.set(12, Integer.parseInt(timeParts.get(1)));
      fields.clear();
      dateParts.clear();
    } else if (format == 5) {
      // No part count is checked for this format.
      StringList parts = new StringList(value, "-");
      calendar.set(5, Integer.parseInt(parts.get(2)));
      calendar.set(2, Integer.parseInt(parts.get(1)) - 1);
      calendar.set(1, Integer.parseInt(parts.get(0)));
      parts.clear();
    } else if (format == 8) {
      // Fixed positions: yyyyMMdd, then hours at 9, minutes at 12 and seconds at 15. The
      // characters at 8, 11 and 14 are skipped whatever they are. Shorter strings throw
      // StringIndexOutOfBoundsException.
      String year = value.substring(0, 4);
      String month = value.substring(4, 6);
      String day = value.substring(6, 8);
      String hours = value.substring(9, 11);
      String strMinutes = value.substring(12, 14);
      String strSeconds = value.substring(15, 17);
      calendar.set(5, Integer.parseInt(day));
      calendar.set(2, Integer.parseInt(month) - 1);
      calendar.set(1, Integer.parseInt(year));
      calendar.set(11, Integer.parseInt(hours));
      calendar.set(12, Integer.parseInt(strMinutes));
      calendar.set(13, Integer.parseInt(strSeconds));
    } else 
      throw new Exception(new StringBuffer().append(App.store.getString((short) 7)).append(value).toString());
  }

  private final void initCalendar() {
    calendar = Calendar.getInstance(App.timeZone);
  }

  public DateTime() {
    initCalendar();
  }

  public DateTime(String timeString, int formatType)
                                 throws Exception {
    initCalendar();
    parse(timeString, formatType);
  }

  public DateTime(int day, int month, int year) {
    initCalendar();
    setFields(day, month, year, -1, -1, -1);
  }

  
  public DateTime(long l) {
    initCalendar();
    setTimeMillis(l);
  }

  private void setTimeMillis(long milliseconds) {
    calendar.setTime(new Date(milliseconds));
  }

  /**
   * -1 leaves that time field as it was at construction.
   */
  private void setFields(int day, int month, int year, int hour, int minute, int second) {
    calendar.set(5, day);
    calendar.set(2, month - 1);
    calendar.set(1, year);
    if (hour != -1) {
      calendar.set(10, hour);
    }
    if (minute != -1) {
      calendar.set(12, minute);
    }
    if (second != -1) {
      calendar.set(13, second);
    }
  }

  private int getDay() {
    return calendar.get(5);
  }

  private int getMonth() {
    return calendar.get(2) + 1;
  }

  private int getYear() {
    return calendar.get(1);
  }


  public final int getHour() { 
    return calendar.get(Calendar.HOUR_OF_DAY);
  }

  public final int getMinute() {
    return calendar.get(Calendar.MINUTE);
  }

  public final int getSecond() {
    return calendar.get(13);
  }

  /**
   * Type 8 can be parsed but not formatted, so it throws here. Type 5 does not pad the year. Types
   * 0, 2 and 4 produce text that parse accepts with the same code.
   */
  public final String format(int type) throws Exception {
    if (type == 0) {
      return new StringBuffer().append(TextUtil.padLeft(getDay(), 2)).append("/").append(TextUtil.padLeft(getMonth(), 2)).append("/").append(TextUtil.padLeft(getYear(), 4)).toString();
    } 
    if (type == 1) {
      return new StringBuffer().append(TextUtil.padLeft(getHour(), 2)).append(":").append(TextUtil.padLeft(getMinute(), 2)).append(":").append(TextUtil.padLeft(getSecond(), 2)).toString();
    } 
    if (type == 2) {
      return new StringBuffer().append(TextUtil.padLeft(getDay(), 2)).append("/").append(TextUtil.padLeft(getMonth(), 2)).append("/").append(TextUtil.padLeft(getYear(), 4)).append(" ").append(TextUtil.padLeft(getHour(), 2)).append(":").append(TextUtil.padLeft(getMinute(), 2)).append(":").append(TextUtil.padLeft(getSecond(), 2)).toString();
    } 
    if (type == 3) {
      return new StringBuffer().append(TextUtil.padLeft(getYear(), 4)).append(TextUtil.padLeft(getMonth(), 2)).append(TextUtil.padLeft(getDay(), 2)).toString();
    } 
    if (type == 4) {
      return new StringBuffer().append(TextUtil.padLeft(getDay(), 2)).append("/").append(TextUtil.padLeft(getMonth(), 2)).append("/").append(TextUtil.padLeft(getYear(), 4)).append(" ").append(TextUtil.padLeft(getHour(), 2)).append(":").append(TextUtil.padLeft(getMinute(), 2)).toString();
    } 
    if (type == 5) {
      return new StringBuffer().append(getYear()).append("-").append(TextUtil.padLeft(getMonth(), 2)).append("-").append(TextUtil.padLeft(getDay(), 2)).toString();
    } 
    if (type == 6) {
      return new StringBuffer().append(TextUtil.padLeft(getHour(), 2)).append(":").append(TextUtil.padLeft(getMinute(), 2)).toString();
    } 
    if (type == 7) {
      return new StringBuffer().append(TextUtil.padLeft(getDay(), 2)).append(TextUtil.padLeft(getMonth(), 2)).append(TextUtil.padLeft(getYear(), 4)).toString();
    } 
    if (type == 9) {
      return new StringBuffer().append(TextUtil.padLeft(getDay(), 2)).append(TextUtil.padLeft(getMonth(), 2)).toString();
    } 
        throw new Exception(new StringBuffer().append(App.store.getString((short) 6)).append(type).toString());
  }

  public final Date toDate() {
    return new Date(toMillis());
  }

  public final long toMillis() {
    return calendar.getTime().getTime();
  }

  /**
   * Produces text that parse reads back with format 2. Returns an empty string if formatting
   * throws.
   */
  public final String toString() {
    try {
      return format(2);
    } catch (Exception e) {
    }
    return "";
  }

  /**
   * Never returns null: null or unparsable input yields the current time.
   */
  public static DateTime fromString(String dateString, int formatType) {
    DateTime result = null;
    try {
      if (dateString != null) {
        result = new DateTime(dateString, formatType);
      } else {
        result = new DateTime();
      }
    } catch (Exception e) {
      result = new DateTime();
    }
    return result;
  }
}
