package unnamed;

/**
 *  An expandable collection of rows. This class is not
 *  synchronized.
 */
public final class SortableList implements ObjectMatcher {
	/** The columns which are sorted into one criterion. */
	private int[] columns;
	private int[] sortTypes;
	
	// The rows. This will be an array of strings lists.
	private SortedVector rows;

	/**
	 *  Returns <code>true</code> if the left
	 *  side comes before the right side in the sort order.
	 */	
	public final boolean matches(Object o1, Object o2) {
		// Without sort types all sort columns are joined and compared ignoring case.
		if (sortTypes == null) {
			String sortKey1 = ((StringList) o1).joinIndexed(columns, "", false);

	    	// Compare in lower case.
	    	String sortKey2 = ((StringList) o2).joinIndexed(columns, "", false);
			
			if (sortKey1.toLowerCase().compareTo(sortKey2.toLowerCase()) < 0) {
				return true;
			} else {
				return false;
			}
		} else {
			// With sort types only the first type and the first column are used.
			int ctype = sortTypes[0];
		    // Rows with a later date come first. A parse failure returns false in both matches and
		    // differs, so such rows count as equal.
		    if (ctype == SortedVector.SORT_THIRD) {
		    	try {
		    		DateTime timing1 = new DateTime(((StringList) o1).get(columns[0]), 0);
		    		DateTime timing2 = new DateTime(((StringList) o2).get(columns[0]), 0);
		    		// o1 > o2
	                if (DateTime.compare(timing1, timing2) == 1) {
	                    return true;
	                } else {
	                    return false;
	                }
				} catch (Exception ex) {
					return false;
				}
		    } else if (ctype == SortedVector.SORT_DESC) {
		        // A null or non-numeric cell makes Long.parseLong throw NumberFormatException,
		        // which propagates out of the sort.
		        if (Long.parseLong(((StringList) o1).get(columns[0])) < Long.parseLong(((StringList) o2).get(columns[0]))) {
		            return true;
		        } else {
		            return false;
		        }
		    } else if (ctype == SortedVector.SORT_ASC) {
		        String data1 = ((StringList) o1).get(columns[0]);
		        String data2 = ((StringList) o2).get(columns[0]);
		        // A null cell never orders before or after another, so it is treated as equal.
		        if (data1 != null && data2 != null) {
		
		            if (data1.compareTo(data2) < 0) {
		                return true;
		            }
		        }
		        
		        return false;
		    }
		}
	    
	    return false;
	}

	/**
	 *  Returns <code>true</code> if the left
	 *  side comes after the right side in the sort order.
	 */	
	public final boolean differs(Object o1, Object o2) {
		// Mirror of matches; both must use the same keys and branches or the sort gets
		// contradictory answers.
		if (sortTypes == null) {
			String sortKey1 = ((StringList) o1).joinIndexed(columns, "", false);

	    	// Compare in lower case.
	    	String sortKey2 = ((StringList) o2).joinIndexed(columns, "", false);
			
			if (sortKey1.toLowerCase().compareTo(sortKey2.toLowerCase()) > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			int ctype = sortTypes[0];
		    if (ctype == SortedVector.SORT_THIRD) {
		    	try {
		    		DateTime timing1 = new DateTime(((StringList) o1).get(columns[0]), 0);
		    		DateTime timing2 = new DateTime(((StringList) o2).get(columns[0]), 0);
		    		// o1 < o2
	                if (DateTime.compare(timing1, timing2) == -1) {
	                    return true;
	                } else {
	                    return false;
	                }
				} catch (Exception ex) {
					return false;
				}
		    } else if (ctype == SortedVector.SORT_DESC) {
		        if (Long.parseLong(((StringList) o1).get(columns[0])) > Long.parseLong(((StringList) o2).get(columns[0]))) {
		            return true;
		        } else {
		            return false;
		        }
		    } else if (ctype == SortedVector.SORT_ASC) {
		        String data1 = ((StringList) o1).get(columns[0]);
		        String data2 = ((StringList) o2).get(columns[0]);
		        if (data1 != null && data2 != null) {
		
		            if (data1.compareTo(data2) > 0) {
		                return true;
		            }
		        }        
		        return false;
		    }
		}
	    
	    return false;
	}
	
	// use dynamic data structures so that we can store variable-sized 
	// arrays of items
    private final void initStorage(int initialCapacity) {
    	// -1 selects the default capacity of SortedVector.
    	if (initialCapacity == -1) {
    		rows = new SortedVector(this);
    	} else {
    		rows = new SortedVector(this, initialCapacity);
    	}
    }
    
    /**
     *  Default constructor
     */
    public SortableList() {
    	initStorage(-1);
    }
    
    /**
     *  Creates a list with the initial capacity passed.
     */
    public SortableList(int initialCapacity) {
    	initStorage(initialCapacity);
    }

	/**
	 *  Returns the specified row.
	 */
	public final StringList getRow(int row) {
		return getRowAt(row);
	}

	/**
	 *  Returns the values for the specified column, from all
	 *  rows.
	 */
	public final StringList getColumn(int column) {
		StringList values = new StringList();
		
		for (int i = 0; i < size(); i++) {
			values.add(getValue(i, column));
		}
		
		return values;
	}
	
	/**
	 *  Returns the row at the specified location.
	 */
	public final StringList getRowAt(int row) {
		return (StringList) rows.elementAt(row);
	}

	/**
	 *  Inserts a new row at the end of this collection.
	 */
	public final void addRow(StringList row) {
		rows.addElement(row);
	}

	/**
	 * Finds the first row equal to the given one.
	 * 
	 * @param rowData the row to look for
	 * @param offset the index to start searching at
	 * @return the index of the matching row, or -1
	 */
	public final int findRow(StringList rowData, int offset) {
		// Position where the match was found.
		int matchPoint = -1;
		
	    for (int i = offset; i < size(); i++) {
	    	// An offset at or beyond size() returns -1 without comparing.
	    	if (rowData.equalsList(getRowAt(i))) {
	    		matchPoint = i;
	    		break;
	    	}
	    }
	    
	    return matchPoint;
	}

	/**
	 *  Returns the value for the specified row and column.
	 */
	public final String getValue(int row, int column) {
		return getRowAt(row).get(column);
	}
	
	/**
	 *  Returns the number of rows.
	 */
	public final int size() {
		return rows.size();
	}

	/**
	 *  Sorts this list using the specified columns and mode.
	 */
	public final void sort(int[] columns, int[] types, int type, RecordQuery store) {
		// Set the columns.
		this.columns = columns;
		// columns must be non-null before sorting, since both comparators dereference it.
		this.sortTypes = types;
		
		// Sorts the full range; an empty list passes an end index of -1.
		rows.sort(type, 0, rows.size() - 1, store);
	}

	/**
	 *  Disposes and removes all rows.
	 */
	public final void clearRows() {
		// Unlike dispose, this also disposes each row before removing it.
		for (int i = 0; i < size(); i++) {
			getRowAt(i).dispose();
		}
		
		rows.removeAllElements();
	}
	
	/**
	 *  Frees allocated objects.
	 */
	public final void dispose() {
		// Afterwards rows is null, so size, getRow and toString throw NullPointerException.
		if (rows != null) {
			rows.removeAllElements();
			rows.clearComparator();
		}
		
		// OK, destroy references.
		rows = null;		
	}

	/**
	 *  Dumps the table contents into a string object.
	 */
	public final String toString() {
		StringBuffer out = new StringBuffer();
		
		for (int i = 0; i < size(); i++) {
			out.append(Integer.toString(i));			
			out.append(":");			
			out.append(rows.elementAt(i).toString());
			out.append(System.getProperty("line.separator"));
		}
		
		return new String(out);
	}
}
