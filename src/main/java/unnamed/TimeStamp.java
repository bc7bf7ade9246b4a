package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Wraps one Calendar in Environment.timeZone; fields not set by parsing or setFields keep the
 * values from creation time.
 */
public final class TimeStamp
{
  /**
   * Returns 0 for equal calendars, 1 when ts1 is earlier and -1 otherwise, the opposite sign of
   * the usual compareTo.
   */
  public static final int compare(TimeStamp ts1, TimeStamp ts2)
  {
    int result;
    
    // Calendar.equals also compares calendar settings, so equal instants with different settings
    // fall through to -1.
    if (ts1.calendar.equals(ts2.calendar))
    {
      result = 0;
    }
    else if (ts1.calendar.before(ts2.calendar))
    {
      result = 1;
    }
    else
    {
      result = -1;
    }
    return result;
  }
  
  private Calendar calendar;
  
  // Accepted formats: 0 "dd/mm/yyyy", 2 "dd/mm/yyyy hh:mm:ss", 4 "dd/mm/yyyy hh:mm",
  // 5 "yyyy-mm-dd", 8 "yyyymmdd hh:mm:ss"
  private void parseText(String data, int format) throws Exception
  {
    // Only the named fields are set. Format 0 keeps the hour, minute, second and millisecond of
    // construction time.
    if (format == 0)
    {
      Tokenizer tok;
      if ((tok = new Tokenizer(data, "/")).countTokens() != 3)
      {
        throw new Exception(Environment.resources.getString((short)7) + data);
      }
      // Non-numeric fields make Integer.parseInt throw NumberFormatException rather than the
      // localised message.
      calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tok.tokenAt(0)));
      // Calendar months are zero-based, so "03" is stored as 2.
      calendar.set(Calendar.MONTH, Integer.parseInt(tok.tokenAt(1)) - 1);
      calendar.set(Calendar.YEAR, Integer.parseInt(tok.tokenAt(2)));
      tok.close();
    }
    else if (format == 2)
    {
      // The date and time parts are split on the first space: token 0 is dd/mm/yyyy and token 1 is
      // hh:mm:ss.
      Tokenizer tok1 = new Tokenizer(data, " ");
      Tokenizer tok2;
      if ((tok2 = new Tokenizer(tok1.tokenAt(0), "/")).countTokens() != 3)
      {
        throw new Exception(Environment.resources.getString((short)7) + data);
      }
      calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tok2.tokenAt(0)));
      calendar.set(Calendar.MONTH, Integer.parseInt(tok2.tokenAt(1)) - 1);
      calendar.set(Calendar.YEAR, Integer.parseInt(tok2.tokenAt(2)));
      
      Tokenizer tok3;
      if ((tok3 = new Tokenizer(tok1.tokenAt(1), ":")).countTokens() != 3)
      {
        throw new Exception(Environment.resources.getString((short)7) + data);
      }
      calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tok3.tokenAt(0)));
      calendar.set(Calendar.MINUTE, Integer.parseInt(tok3.tokenAt(1)));
      calendar.set(Calendar.SECOND, Integer.parseInt(tok3.tokenAt(2)));
      
      tok1.close();
      tok2.close();
      tok3.close();
    }
    else if (format == 4)
    {
      Tokenizer tok1 = new Tokenizer(data, " ");
      Tokenizer tok2;
      if ((tok2 = new Tokenizer(tok1.tokenAt(0), "/")).countTokens() != 3)
      {
        throw new Exception(Environment.resources.getString((short)7) + data);
      }
      calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tok2.tokenAt(0)));
      calendar.set(Calendar.MONTH, Integer.parseInt(tok2.tokenAt(1)) - 1);
      calendar.set(Calendar.YEAR, Integer.parseInt(tok2.tokenAt(2)));
      
      Tokenizer tok3;
      // This format needs exactly two time tokens; seconds keep their prior value.
      if ((tok3 = new Tokenizer(tok1.tokenAt(1), ":")).countTokens() != 2)
      {
        throw new Exception(Environment.resources.getString((short)7) + data);
      }
      calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tok3.tokenAt(0)));
      calendar.set(Calendar.MINUTE, Integer.parseInt(tok3.tokenAt(1)));
      
      tok1.close();
      tok2.close();
    }
    else if (format == 5)
    {
      // The tokens are read as year, month and day at indexes 0, 1 and 2. The count is not checked
      // here.
      Tokenizer tok = new Tokenizer(data, "-");
      calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tok.tokenAt(2)));
      calendar.set(Calendar.MONTH, Integer.parseInt(tok.tokenAt(1)) - 1);
      calendar.set(Calendar.YEAR, Integer.parseInt(tok.tokenAt(0)));
      tok.close();
    }
    else if (format == 8)
    {
      // Fixed positions: year 0-3, month 4-5, day 6-7, hour 9-10, minute 12-13, second 15-16.
      // Input shorter than 17 characters throws StringIndexOutOfBoundsException.
      String yearStr = data.substring(0, 4);
      String monthStr = data.substring(4, 6);
      String dayStr = data.substring(6, 8);
      String hourStr = data.substring(9, 11);
      String minuteStr = data.substring(12, 14);
      String secondStr = data.substring(15, 17);
      calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayStr));
      calendar.set(Calendar.MONTH, Integer.parseInt(monthStr) - 1);
      calendar.set(Calendar.YEAR, Integer.parseInt(yearStr));
      calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourStr));
      calendar.set(Calendar.MINUTE, Integer.parseInt(minuteStr));
      calendar.set(Calendar.SECOND, Integer.parseInt(secondStr));
    }
    else
    {
      // Any format code other than 0, 2, 4, 5 or 8 is rejected with the input text appended to the
      // message.
      throw new Exception(Environment.resources.getString((short)7) + data);
    }
  }
  
  private final void initCalendar()
  {
    calendar = Calendar.getInstance(Environment.timeZone);
  }
  
  public TimeStamp()
  {
    initCalendar();
  }
  
  public TimeStamp(String value, int format) throws Exception
  {
    initCalendar();
    parseText(value, format);
  }
  
  /**
   * The time of day is left at its value from construction, so two stamps for the same date can
   * differ.
   */
  public TimeStamp(int day, int month, int year)
  {
    initCalendar();
    setFields(day, month, year, -1, -1, -1);
  }
  
  public TimeStamp(long millis)
  {
    initCalendar();
    setMillis(millis);
  }
  
  private void setMillis(long millis)
  {
    calendar.setTime(new Date(millis));
  }
  
  /**
   * A value of -1 for hour, minute or second leaves that field unchanged. The month is one-based
   * here.
   */
  private void setFields(int day, int month, int year, int hour, int minute, int second)
  {
    calendar.set(Calendar.DAY_OF_MONTH, day);
    calendar.set(Calendar.MONTH, month - 1);
    calendar.set(Calendar.YEAR, year);
    if (hour != -1) {
      calendar.set(Calendar.HOUR, hour);
    }
    if (minute != -1) {
      calendar.set(Calendar.MINUTE, minute);
    }
    if (second != -1) {
      calendar.set(Calendar.SECOND, second);
    }
  }
  
  private int getDay()
  {
    return calendar.get(Calendar.DAY_OF_MONTH);
  }
  
  private int getMonth()
  {
    return calendar.get(Calendar.MONTH) + 1;
  }
  
  private int getYear()
  {
    return calendar.get(Calendar.YEAR);
  }
  
  public final int getHour()
  {
    return calendar.get(Calendar.HOUR_OF_DAY);
  }
  
  public final int getMinute()
  {
    return calendar.get(Calendar.MINUTE);
  }
  
  public final int getSecond()
  {
    return calendar.get(Calendar.SECOND);
  }
  
  // Output formats: 0 "dd/mm/yyyy", 1 "hh:mm:ss", 2 "dd/mm/yyyy hh:mm:ss", 3 "yyyymmdd",
  // 4 "dd/mm/yyyy hh:mm", 5 "yyyy-mm-dd", 6 "hh:mm", 7 "ddmmyyyy", 9 "ddmm"
  public final String format(int format) throws Exception
  {
    String result;
    if (format == 0)
    {
      result = Formatter.pad(getDay(), 2) + "/" + Formatter.pad(getMonth(), 2) + "/" + Formatter.pad(getYear(), 4);
    }
    else
    {
      if (format == 1)
      {
        result = Formatter.pad(getHour(), 2) + ":" + Formatter.pad(getMinute(), 2) + ":" + Formatter.pad(getSecond(), 2);
      }
      else
      {
        if (format == 2)
        {
          result = Formatter.pad(getDay(), 2) + "/" + Formatter.pad(getMonth(), 2) + "/" + Formatter.pad(getYear(), 4) + " " + Formatter.pad(getHour(), 2) + ":" + Formatter.pad(getMinute(), 2) + ":" + Formatter.pad(getSecond(), 2);
        }
        else
        {
          if (format == 3)
          {
            result = Formatter.pad(getYear(), 4) + Formatter.pad(getMonth(), 2) + Formatter.pad(getDay(), 2);
          }
          else
          {
            if (format == 4)
            {
              result = Formatter.pad(getDay(), 2) + "/" + Formatter.pad(getMonth(), 2) + "/" + Formatter.pad(getYear(), 4) + " " + Formatter.pad(getHour(), 2) + ":" + Formatter.pad(getMinute(), 2);
            }
            else
            {
              if (format == 5)
              {
                result = getYear() + "-" + Formatter.pad(getMonth(), 2) + "-" + Formatter.pad(getDay(), 2);
              }
              else
              {
                if (format == 6)
                {
                  result = Formatter.pad(getHour(), 2) + ":" + Formatter.pad(getMinute(), 2);
                }
                else
                {
                  if (format == 7)
                  {
                    result = Formatter.pad(getDay(), 2) + Formatter.pad(getMonth(), 2) + Formatter.pad(getYear(), 4);
                  }
                  else
                  {
                    if (format == 9)
                    {
                      result = Formatter.pad(getDay(), 2) + Formatter.pad(getMonth(), 2);
                    }
                    else
                    {
                      // Codes 8 and above 9 are not supported and throw with the code appended.
                      throw new Exception(Environment.resources.getString((short)6) + format);
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return result;
  }
  
  public final Date toDate()
  {
    return new Date(getMillis());
  }
  
  public final long getMillis()
  {
    return calendar.getTime().getTime();
  }
  
  /**
   * Always uses format 2. On failure this returns "" instead of throwing.
   */
  public final String toString()
  {
    try
    {
      return format(2);
    }
    catch (Exception e) {}
    return "";
  }
}
