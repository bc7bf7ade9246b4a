/*
 * Holds one sort key's settings and compares two FieldValue records by it, returning -1, 0 or 1.
 * compare picks a branch by sortMode: dates, integers, longs or strings. Any other mode, including
 * SORT_NONE, SORT_FLAG, SORT_CODE, SORT_ORDER and SORT_ORIGIN, gives 0. The ascending flag changes
 * which field is read for integers and longs, not the sign of the result. compare does not read
 * reverse or ignoreCase.
 */
package unnamed;

public final class FieldDescriptor
{
  /**
   * Codes for sortMode, which compare tests with == on each call.
   */
  public static int SORT_NONE = 0;

  public static int SORT_FLAG = 1;

  public static int SORT_CODE = 2;

  public static int SORT_DATE = 3;

  public static int SORT_ORDER = 4;

  public static int SORT_ORIGIN = 5;

  public static int SORT_INTEGER = 6;

  public static int SORT_LONG = 7;

  public static int SORT_STRING = 8;

  public int sortMode;

  public boolean ascending;

  public boolean reverse;

  public boolean ignoreCase;

  public FieldDescriptor(int sortMode, boolean ascending, boolean reverse, boolean ignoreCase)
  {
    this.sortMode = sortMode;
    this.ascending = ascending;
    this.reverse = reverse;
    this.ignoreCase = ignoreCase;
  }

  /**
   * Equal values and pairs that a branch cannot order both give 0. For example, SORT_INTEGER with
   * ascending set gives -1 for 3 against 7, and also -1 for 7 against null, so nulls sort last.
   */
  public final int compare(FieldValue value1, FieldValue value2) {
    int result = 0;

    if (this.sortMode == SORT_DATE)
    {
      // Only value1.deferred picks the branch; value2's flag is not read. When it is not deferred,
      // dates come from objectValue, and a null on either side gives 0.
      if (!value1.deferred) {
        if ((value1.objectValue != null) && (value2.objectValue != null)) {
          int comparison = DateTime.compare((DateTime)value1.objectValue, (DateTime)value2.objectValue);

          // a later date sorts first
          if (comparison == 1) {
            result = -1;
          }
          else if (comparison == -1) {
            result = 1;
          }
        }
      }
      else if ((value1.longValue != -1L) && (value2.longValue != -1L)) {
        // Deferred values compare longValue in plain ascending order. A value of -1 on either side
        // gives 0, so -1 is never ordered.
        if (value1.longValue < value2.longValue)
          result = -1;
        else if (value1.longValue > value2.longValue) {
          result = 1;
        }
      }
    }
    else if (this.sortMode == SORT_INTEGER) {
      // With ascending set, the boxed values from getValue are compared and a non-null value comes
      // before null. Otherwise the plain intValue2 fields are compared and there is no null case.
      if (this.ascending) {
        Object obj1 = value1.getValue();
        Object obj2 = value2.getValue();
        if ((obj1 == null) && (obj2 == null))
          result = 0;
        else if ((obj1 != null) && (obj2 == null))
          result = -1;
        else if ((obj1 == null) && (obj2 != null)) {
          result = 1;
        }
        else {
          // The casts need getValue to return Integer objects in this mode.
          int v1 = ((Integer)obj1).intValue();
          int v2 = ((Integer)obj2).intValue();
          if (v1 == v2)
            return 0;
          if (v1 < v2) return -1;
          result = 1;
        }
      }
      else if (value1.intValue2 == value2.intValue2) {
        result = 0;
      }
      else if (value1.intValue2 < value2.intValue2) {
        result = -1;
      }
      else
        result = 1;
    }
    else if (this.sortMode == SORT_LONG) {
      if (this.ascending) {
        Object obj1 = value1.getValue();
        Object obj2 = value2.getValue();

        if ((obj1 == null) && (obj2 == null))
          result = 0;
        else if ((obj1 != null) && (obj2 == null))
          result = -1;
        else if ((obj1 == null) && (obj2 != null)) {
          result = 1;
        }
        else {
          long v1 = ((Long)obj1).longValue();
          long v2 = ((Long)obj2).longValue();

          if (v1 == v2)
            return 0;
          if (v1 < v2)
            return -1;
          result = 1;
        }
      } else if (value1.longValue2 == value2.longValue2) {
        result = 0;
      }
      else if (value1.longValue2 < value2.longValue2) {
        result = -1;
      }
      else
        result = 1;
    }
    else if (this.sortMode == SORT_STRING) {
      // Strings are compared case-sensitively with String.compareTo, and the result is clamped to
      // -1 or 1. For example, "b" against "a" gives 1, and a null on either side gives 0.
      String t1 = (String)value1.objectValue;
      String t2 = (String)value2.objectValue;

      if ((t1 != null) && (t2 != null)) {
        int comparison = t1.compareTo(t2);
        if (comparison < 0)
          result = -1;
        else if (comparison > 0)
          result = 1;
      }
    }
    return result;
  }
}
