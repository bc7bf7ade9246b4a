package unnamed;

/**
 * Date range structure
 * 
 */
final public class DateRange {

  /** Date range start */
  public DateTime from = new DateTime(1, 1, 1970);

  /** Date range end */
  public DateTime to = new DateTime(1, 1, 2100);

  /**
   * Test a date for belonging to the range
   * 
   * @param date Tested date
   * @return True if specified date is in range
   * @throws Exception
   */
  final public boolean contains(DateTime date) throws Exception {
    // Both bounds are inclusive: in range when comparing from gives 1 or 0 and comparing to gives
    // -1 or 0. The defaults are DateTime(1, 1, 1970) and DateTime(1, 1, 2100).
    int startResult = DateTime.compare(this.from, date);
    int endResult = DateTime.compare(this.to, date);
    if (((startResult == 1) || (startResult == 0)) && ((endResult == -1) || (endResult == 0))) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Build a string representation
   * 
   * @return String
   */
  final public String toString() {
    // Format is "[from;to]".
    return "[" + this.from.toString() + ";" + this.to.toString() + "]";
  }
}
