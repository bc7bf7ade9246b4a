/*
 * Tests one FieldValue against an expectation held in this object, choosing the comparison by the
 * sortMode of the FieldDescriptor given to the constructor. The expectation is filled in three
 * ways: capture copies it from an existing FieldValue, setExpected stores an object, and callers
 * set public fields such as byteValues, intRange, longRange, minLong and maxLong directly. matches
 * then reads whichever fields suit the mode, using objects when operator.ascending is set and
 * primitives otherwise. resetValues clears the object expectations; release also drops the
 * operator, after which the other methods cannot be used.
 */
package unnamed;

public final class Criterion
{

	public boolean active;
	public FieldDescriptor operator; 
	public boolean boolValue;
	public int shortValue;
	public boolean ignoreCase;
	/**
	 * The object matches compares against objectValue; set by capture or setExpected and cleared
	 * by resetValues.
	 */
	private Object expected;
	public byte byteValue;
	public byte [] byteValues;
	public int intValue;
	public long longValue;
	/**
	 * Millisecond form of a DateTime expectation for deferred date values; -1 means none, so a
	 * real value of -1 cannot be told apart from absent.
	 */
	public long exactLong;
	public LongRange intRange;
	public LongRange longRange;
	/**
	 * Inclusive millisecond bounds for deferred dates, each -1 when unset.
	 */
	public long minLong;
	public long maxLong;
	
	private Object lowerTimestamp;
	private Object upperTimestamp;

	/**
	 * Modes not tested below fall through to the final return true.
	 */
	public final boolean matches(FieldValue value)
	{
		// With ascending set, null expected and null actual match each other, two non-null
		// Booleans match when equal, and any other pair fails.
		if (this.operator.sortMode == FieldDescriptor.SORT_NONE)
		{
			if (this.operator.ascending)
			{
			   Boolean actual = (Boolean)value.objectValue;
			   if (this.expected == null && value.objectValue == null)
				  return true;
			   if (this.expected != null && 
				   actual != null && 
				   actual.equals((Boolean)this.expected))
						return true;
			   return false;
			}
			// Otherwise only the primitive copies are compared.
			return this.boolValue == value.boolValue;
		}
		// Every value matches in this mode, and capture stores nothing for it.
		if (this.operator.sortMode == FieldDescriptor.SORT_FLAG)
		{
		   return true;
		}
		
		if (this.operator.sortMode == FieldDescriptor.SORT_CODE)
		{
			if (this.operator.ascending)
			{
			   Byte actual = (Byte)value.objectValue;
			   if (this.expected == null && actual == null)
				  return true;
			   if (this.expected != null && 
				   actual != null && 
				   actual.equals((Byte)this.expected))
						return true;
			   return false;
			}
				
			// A byteValues list overrides byteValue: with {3, 7}, a value whose byteValue is 7
			// matches and 5 does not; an empty array matches nothing.
			if(this.byteValues != null)
			{
				for(int i = 0; i  < this.byteValues.length; i++)
				{
					if(this.byteValues[i] == value.byteValue)
						return true;
				}
				return false;
			}
			return this.byteValue == value.byteValue;
		}

		if (this.operator.sortMode == FieldDescriptor.SORT_DATE)
		{
			// Non-deferred values are compared as DateTime objects held in objectValue.
			if(!value.deferred){
		   
				if (this.expected == null && value.objectValue == null)
					  return true;
				   if (this.expected != null && 
					   value.objectValue != null && 
					   ((DateTime)value.objectValue).equals((DateTime)this.expected))
							return true;
				   
				   else if (this.lowerTimestamp != null && value.objectValue != null)
				   {
					   if (this.upperTimestamp != null)
					   {
						  if (DateTime.compare((DateTime)this.lowerTimestamp,(DateTime) value.objectValue) == 1 && 
						      DateTime.compare((DateTime)value.objectValue,(DateTime) this.upperTimestamp) == 1)
								 return true;
					   }
					   else if (DateTime.compare((DateTime)this.lowerTimestamp,(DateTime) value.objectValue) == 1)
							 return true;
				   }
				   
				   else if (this.upperTimestamp != null && value.objectValue != null)
				   {
					   if (this.lowerTimestamp != null)
					   {
						  if (DateTime.compare((DateTime)this.lowerTimestamp,(DateTime) value.objectValue) == 1 && 
						      DateTime.compare((DateTime)value.objectValue,(DateTime) this.upperTimestamp) == 1)
								 return true;
					   }
					   else if (DateTime.compare((DateTime)value.objectValue,(DateTime) this.upperTimestamp) == 1)
							 return true;
				   }
				   return false;
			}
			else
			{
				
				
				// Deferred values carry their time in longValue, with -1 standing for absent.
				long millis = value.longValue;
				if (this.exactLong == -1 && millis == -1)
				   return true;
				if (this.exactLong != -1 && 
					millis != -1 && 
					millis == this.exactLong)
						 return true;
				
				// With minLong set, both bounds are inclusive: min 100 and max 200 accept 100 to
				// 200, and with max -1 any millis of 100 or more matches. With only maxLong set,
				// the else branch accepts millis up to and including it.
				if (this.minLong != -1 && 
					millis != -1)
				{
				   if (this.maxLong != -1)
				   {
					  if (this.minLong <= millis && 
						  millis <= this.maxLong)
								 return true;
				   }
				   else if (this.minLong <= millis)
						 return true;
				}
				
				else  if (this.maxLong != -1 && 
						  millis != -1)
				{
				   if (this.minLong != -1)
				   {
					  if (this.minLong <= millis && 
						  millis <= this.maxLong)
								 return true;
				   }
				   else if (millis <= this.maxLong)
						 return true;
				}
				
				return false;	
				
			}
		}
		if (this.operator.sortMode == FieldDescriptor.SORT_ORDER)
		{
			// An inclusive range takes priority over single-value comparison: min 2, max 5 accepts
			// an intValue of 5 and rejects 6.
			if (this.intRange != null)
			{
			   if (this.operator.ascending)
			   {
				   Integer actual = (Integer)value.objectValue;
				   if (this.expected != null && 
					   actual.intValue() >= this.intRange.min && 
					   actual.intValue() <= this.intRange.max)
							return true;
				   return false;
			   }
			   
			   if (value.intValue >= this.intRange.min && 
				   value.intValue <= this.intRange.max)
					  return true;
			   return false;
			}
			if (this.operator.ascending)
			{
			   Integer actual = (Integer)value.objectValue;
			   if (this.expected == null && actual == null)
				  return true;
			   if (this.expected != null && 
				   actual != null && 
				   actual.equals((Integer)this.expected))
						return true;
			   return false;
			}
			// shortValue is an int copied from value.intValue by capture.
			return this.shortValue == value.intValue;
		}
		if (this.operator.sortMode == FieldDescriptor.SORT_ORIGIN)
		{
		   // Decimal objects are compared regardless of ascending.
		   Decimal actual = (Decimal)value.objectValue;
		   if (this.expected == null && actual == null)
			  return true;
		   if (this.expected != null && 
			   actual != null && 
			   actual.equals((Decimal)this.expected))
					return true;
		   return false;
		}
		if (this.operator.sortMode == FieldDescriptor.SORT_INTEGER)
		{
			// Same shape as SORT_ORDER, but against longRange and the intValue2 field.
			if (this.longRange != null)
			{
			   if (this.operator.ascending)
			   {
				   Integer actual = (Integer)value.objectValue;
				   if (this.expected != null && 
					   actual.intValue() >= this.longRange.min && 
					   actual.intValue() <= this.longRange.max)
							return true;
				   return false;
			   }
			   
			   if (value.intValue2 >= this.longRange.min && 
				   value.intValue2 <= this.longRange.max)
					  return true;
			   return false;
			}
			if (this.operator.ascending)
			{
			   Integer actual = (Integer)value.objectValue;
			   if (this.expected == null && actual == null)
				  return true;
			   if (this.expected != null && 
				   actual != null && 
				   actual.equals((Integer)this.expected))
						return true;
			   return false;
			}
			return this.intValue == value.intValue2;
		}
		if (this.operator.sortMode == FieldDescriptor.SORT_LONG)
		{
		   if (this.operator.ascending)
		   {
			   Long actual = (Long)value.objectValue;
			   if (this.expected == null && actual == null)
				  return true;
			   if (this.expected != null && 
				   actual != null && 
				   actual.equals((Long)this.expected))
						return true;
			   return false;
		   }
		   return this.longValue == value.longValue2;
		}
		if (this.operator.sortMode == FieldDescriptor.SORT_STRING)
		{
			String actual = (String)value.objectValue;
			// With ignoreCase set, a null pair matches and otherwise String.equals decides.
			if (this.ignoreCase)
			{
			   if (this.expected == null && actual == null)
				  return true;
			   if (this.expected != null && 
				   actual != null && 
				   actual.equals(this.expected))
						return true;
			   return false;
			}
			// With ignoreCase clear, a null actual always fails and a null expected accepts any
			// non-null string: expected null matches "a" here but not in the branch above.
			if (actual == null)
			   return false;
			if (this.expected == null)
			   return true;
			if (this.expected != null && 
				actual != null && 
				actual.equals((String)this.expected))
					 return true;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Copies both the primitive and the object form for each mode, so matches works whichever
	 * branch the operator's ascending flag selects; SORT_FLAG and unlisted modes change nothing.
	 */
	public final void capture(FieldValue value)
	{
		if (this.operator.sortMode == FieldDescriptor.SORT_NONE)
		{
		this.boolValue = value.boolValue;
		this.expected = value.objectValue;
		return;
		}
				
		if (this.operator.sortMode == FieldDescriptor.SORT_CODE)
		{
		this.byteValue = value.byteValue;
		this.expected = value.objectValue;
		return;
		}
		
		if (this.operator.sortMode == FieldDescriptor.SORT_DATE)
		{
		this.expected = value.objectValue;
		return;
		}
		if (this.operator.sortMode == FieldDescriptor.SORT_ORDER)
		{
		this.shortValue = value.intValue;
		this.expected = value.objectValue;
		return;
		}
		if (this.operator.sortMode == FieldDescriptor.SORT_ORIGIN)
		{
		this.expected = value.objectValue;
		return;
		}
		if (this.operator.sortMode == FieldDescriptor.SORT_INTEGER)
		{
		this.intValue = value.intValue2;
		this.expected = value.objectValue;
		return;
		}
		if (this.operator.sortMode == FieldDescriptor.SORT_LONG)
		{
		this.longValue = value.longValue2;
		this.expected = value.objectValue;
		return;
		}
		if (this.operator.sortMode == FieldDescriptor.SORT_STRING)
		{
		this.expected = value.objectValue;
		}
		
	}
	
	public final void setExpected(Object value)
	{
		
		// For dates, also derives exactLong so the deferred branch of matches sees the same
		// expectation; null stores the -1 sentinel.
		if (this.operator.sortMode == FieldDescriptor.SORT_DATE) 	   			
		{
			this.expected = value;
			if (this.expected != null)
				this.exactLong = ((DateTime)this.expected).toMillis();
			else
				this.exactLong = -1;
		}
		else
			this.expected = value;
	}

	/**
	 * -1 marks exactLong, minLong and maxLong as unset, which the deferred date branch of matches
	 * relies on.
	 */
	public Criterion(FieldDescriptor operator)
	{
		this.ignoreCase = true;
		this.exactLong = -1;
		this.minLong = -1;
		this.active = true;
		this.maxLong = -1;
		this.operator = operator;
	}
	
	/**
	 * Primitive fields, ranges and the -1 sentinels keep their current values.
	 */
	public final void resetValues()
	{
		this.expected = null;
		this.byteValues = null;
		this.lowerTimestamp = null;
		this.upperTimestamp = null;
	}
	
	/**
	 * matches, capture and setExpected all read operator.sortMode, so after this they throw
	 * NullPointerException.
	 */
	public final void release()
	{
		resetValues();
		this.operator = null;
	}
	
}
