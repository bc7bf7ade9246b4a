package unnamed;

public final class ScheduleEntry
{
  public String title;
  public String notes;
  public String place;
  public DateTime time;
  public byte[] payload;
  
  /**
   * Assignment shares time and payload with other; later changes to them affect both entries.
   */
  public final void copyFrom(ScheduleEntry other)
  {
    title = other.title;
    notes = other.notes;
    place = other.place;
    time = other.time;
    payload = null;
    payload = other.payload;
  }
  
  public final void clear()
  {
    title = null;
    notes = null;
    place = null;
    time = null;
    payload = null;
  }
  
  public final void reset()
  {
    title = null;
    notes = null;
    place = null;
    time = null;
    payload = null;
  }
}
