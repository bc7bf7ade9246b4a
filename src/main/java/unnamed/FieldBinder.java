package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Moves one value between the binder and an LCDUI item. The runtime type of value depends on type
 * and choiceMode, and each type expects a matching item class, or a ClassCastException follows.
 */
public final class FieldBinder {

    /*  Value types supported
    */
    public static int TYPE_DATE = 0, TYPE_INT = 1, TYPE_CHOICE = 2, TYPE_CHOICE_GROUP = 3,
        TYPE_TEXT = 4, TYPE_NUMBER = 5;

    /**
     * type holds one of the TYPE_ constants, compared with ==. choiceMode holds a FieldFlags
     * VALUE_ constant.
     */
    public int choiceMode, type;
    
    /*
        Value
    */
    public Object value;
    
    /*
        Consider empty field valid
    */
    public boolean skipValidation = true;
    
    /*
        Field name visible for the user
    */
    public String labelOverride;
    
    /*
        Default selected label
    */
    public String selectedValue;
    
    /*
        Allowed or forbidden characters
    */
    public char[] allowedChars, forbiddenChars;
    
    /*
        Used to constrain date fields
    */
    public DateRange dateValidator;

    /*
        Used for number fields
    */
    public LongRange rangeValidator;
    
    public boolean valid = true;
    
    public FieldBinder( int type, int choiceMode,boolean skipValidation ) {
    
        this.type = type; this.choiceMode = choiceMode; this.skipValidation = skipValidation;
        
    }
      

    /*
        Reset field
    */
    public final void reset() { this.labelOverride = null; this.value = null; }
    
    /*
        Validate no matter item type

        @return    Violation message or null
    */
    public final String validate( Object item ) {

        // Checks run in order: the mandatory check first, then the type rules. Only the first
        // violation is returned.
        String violationMessage = null;
        
        // Is mandatory?
        if( !skipValidation && item instanceof Closeable ) {

            if( ((Closeable) item).isEmpty() ) {

                // Label order is: labelOverride, then the Item label, then the bare message.
                // Example: override "Name" gives text 1000 followed by "Name".
                if( labelOverride != null )

                    violationMessage = Strings.store.getString( (short) 1000 ) + labelOverride;

                else if( item instanceof Item )

                    violationMessage = Strings.store.getString( (short) 1000 ) + ((Item) item).getLabel();

                else

                    violationMessage = Strings.store.getString( (short) 1000 );

                if( violationMessage != null )

                    return violationMessage;

            }
        }

        // Check general rules
        if( type == TYPE_TEXT ) {

            // TYPE_TEXT requires a SearchTextField. An empty field skips the character rules.
            SearchTextField textField = (SearchTextField) item;

            if( !textField.isEmpty() ) {

                Character illegalCharacter = null; String value = textField.getString();

                // If has rule
                if( allowedChars != null ) {

                    // Create expression from whitelist
                    String charactersField = new String( allowedChars );

                    // Stops at the first character not in the whitelist. Example: allowed
                    // "0123456789" and value "12a4" reports 'a'.
                    for( int c = 0; illegalCharacter == null && c < value.length(); c++ )

                        if( charactersField.indexOf( value.charAt( c ) ) == -1 )

                            illegalCharacter = new Character( value.charAt( c ) );

                }

                // Evaluate blacklist
                if( forbiddenChars != null )

                    for( int c = 0; illegalCharacter == null && c < forbiddenChars.length; c++ )

                        if( value.indexOf( forbiddenChars[ c ] ) != -1 )

                            illegalCharacter = new Character( value.charAt( value.indexOf( forbiddenChars[ c ] ) ) );

                // Found an illegal character?
                if( illegalCharacter !=  null ) {

                    String rejectedValue = null; if( labelOverride != null ) rejectedValue = labelOverride; else rejectedValue = ( (Item) item ).getLabel();

                    violationMessage =  rejectedValue + " " +
                                        Strings.store.getString( (short) 1003 ) + illegalCharacter.toString();

                }

            }

        } else if( type == TYPE_NUMBER ) {

            // An empty field skips the range check, as it skips the text rules. Other text must hold
            // digits: Long.parseLong throws NumberFormatException on non-numeric text, not caught here.
            if( rangeValidator != null && !( (SearchTextField) item ).isEmpty() ) {

                // Check value against range
                if( !rangeValidator.contains( Long.parseLong( ( (SearchTextField) item ).getString() ) ) ) {

                    if( labelOverride != null )

                        violationMessage =  Strings.store.getString( (short) 1001 ) + labelOverride + " " + rangeValidator.toString();

                    else

                        violationMessage =  Strings.store.getString( (short) 1001 ) + ((SearchTextField) item).getLabel() + " " + rangeValidator.toString();

                }

            }

        } else if( type == TYPE_DATE ) {

            if( dateValidator != null ) {

                // Any exception while reading or checking the date becomes the message, followed
                // by ":" and the field label.
                try {

                    // Convert object into date type
                    if( !dateValidator.contains( new DateTime( ( (ClearableDateField) item ).getDate().getTime() ) ) ) {

                        if( labelOverride != null )

                            violationMessage =  Strings.store.getString( (short) 1001 ) + labelOverride + " " + dateValidator.toString();

                        else

                            violationMessage =  Strings.store.getString( (short) 1001 ) + ((ClearableDateField) item).getLabel() + " " + dateValidator.toString();

                    }

                } catch( Exception e ) {

                    violationMessage =  e.getMessage() + ":" + ((ClearableDateField) item).getLabel();

                }

            }
        }


        return violationMessage;

    }

   
    /* 
        Copy value into the item
        
        @param    item   Output item
    */
    public final void writeToItem( Object item ) {

        // Text data
        if( type == TYPE_TEXT ) {

            // setString rejects text longer than the maximum size, so the field grows first.
            // Example: max 10 and 12 characters set max 13.
            SearchTextField srArea = (SearchTextField) item;
          
            try {
		    
                // If value present
                if( value != null ) {

                    String text = (String) value;

					// Field too small for the text?
					if( text.length() >= srArea.getMaxSize() )
				
						// Will resize the field
						srArea.setMaxSize( text.length() + 1 );
					
					// Update
					srArea.setString( text );
                        
                } else 

                    srArea.setString( null );
                    
            } catch( IllegalArgumentException ia ) {
            
                String info = ( (Item) item ).getLabel();
            
            }
		
            return;

        } else if( type == TYPE_NUMBER ) {
        
            SearchTextField srArea = (SearchTextField) item;
            
            try {
                    
                // If value present
                if( value != null )
                            
                    // Copy number
                    srArea.setString( getValueText() );
                        
                else

                    // Empty number
                    srArea.setString( null );
                    
            } catch( IllegalArgumentException ia ) {
            
                String info = ( (Item) item ).getLabel();
            
            }
    
            return;
    
        }
    
        // Date field
        if( type == TYPE_DATE ) {

            // A non-null value must be a DateTime.
            if( value == null )

                ((ClearableDateField) item).setDate( null );

            else

                ((ClearableDateField) item).setDate( ((DateTime) value ).toDate() );

            return;

        }
        
        // Number field
        if( type == TYPE_INT ) {
        
            // A null value sets the gauge to 0. Otherwise the value text is parsed, so it must be
            // a whole number within int range.
            if( value == null )

                ((ClearableGauge) item).setValue( 0 );

            else

                ((ClearableGauge) item).setValue( Integer.parseInt( getValueText() ) );

            return;

        }        

        // Selection controls (single and multiple)
        if( type == TYPE_CHOICE ) {
              
            // The list is always reset first. A null value leaves nothing selected.
            Selectable sItem = (Selectable) item;
            
            Choice listItem = (Choice) item;              
            
            if( value == null )
            
                // Reset the list
                sItem.reset();
                
            else  {
            
                // Reset the list
                sItem.reset();
                
                sItem.getFlags( );
                   
                // Selected labels
                if( choiceMode == FieldFlags.VALUE_LABELS ) {
    
                    String[] trueFlags = (String[]) value;

                    // Select flags
                    for( int c = 0; c < trueFlags.length; c++ )

                        if( listItem.getString( c ).equals( trueFlags[ c ] ) )

                            // Activate flag
                            listItem.setSelectedIndex(c, true );

                    // Return result
                    return;
                    
                // Selected indices
                } else if( choiceMode == FieldFlags.VALUE_INDICES ) {
    
                    // Each listed index is selected. An index outside the list makes Choice throw.
                    int[] trueFlags = (int[]) value;

                    // Select flags
                    for( int c = 0; c < trueFlags.length; c++ )

                        listItem.setSelectedIndex( trueFlags[ c ], true );

                    return;

                // Boolean flag
                } else if( choiceMode == FieldFlags.VALUE_FLAGS ) {
                        
                    // Sets and clears each position from the array, so the array length must not
                    // exceed the list size.
                    boolean[] trueFlags = (boolean[]) value;

                    // Select flags
                    for( int c = 0; c < trueFlags.length; c++ )    
                    
                        // Set flag
                        listItem.setSelectedIndex(c, trueFlags[ c ] );

                    return;

                }
            }
            
            return;

        }

        // Single selection control
        if( type == TYPE_CHOICE_GROUP ) {
              
            // A null value selects the entry whose label equals selectedValue, if one matches.
            // Both default branches match by label.
            Choice listItem = (Choice) item; Selectable sItem = (Selectable) item;
            
            if( value != null ) {
                    
                sItem.reset();
                
                boolean[] flags = sItem.getFlags();
                
                // String or numeric flag
                if( choiceMode == FieldFlags.VALUE_LABEL ) {
                
                    // Only the first entry with a matching label is selected.
                    String selected = (String) value;
                        
                    for( int c = 0; c < flags.length; c++ )
                    
                        // Activate item with this label
                        if( listItem.getString( c ).equals( selected ) ) {
                            
                                // Activate flag
                                listItem.setSelectedIndex( c, true );
                                
                                // Exit loop
                                break;
                                
                        }
                        
                } else
                
                    // Activate flag
                    listItem.setSelectedIndex( ( (Integer) value ).intValue(), true );

            } else {
            
                // Reset the list
                sItem.reset();
            
                // If select object has default value
                if( selectedValue != null ) {
            
                    if( choiceMode == FieldFlags.VALUE_LABEL ) {

                        boolean[] flags = sItem.getFlags();

                        for( int c = 0; c < flags.length; c++ ) {

                            if( listItem.getString( c ).equals( selectedValue ) ) {

                                listItem.setSelectedIndex( c, true ); return; 

                            }

                        }


                    } else {

                        boolean[] flags = sItem.getFlags();

                        for( int c = 0; c < flags.length; c++ ) {

                            // Activate item with this label
                            if( listItem.getString( c ).equals( selectedValue ) ) {

                                // Activate
                                listItem.setSelectedIndex(c, true );

                                // Exit
                                break;

                            }                            
                        }
                    }
                }
            }
        }

    }
    
    /* 
        Read value from the item

        @param    item    Field holding value
    */
    public final void readFromItem( Object item ) {
    
        // Text field
        if( type == TYPE_TEXT ) {
		    
            SearchTextField srArea =  (SearchTextField) item;
            
            // Cleared value
            if( srArea.isEmpty() ) value = null;
            else

				// Copy text
				value = srArea.getString();
        
            return;
            
        }
        
        // Number field
        if( type == TYPE_NUMBER ) {
		    
            SearchTextField srArea =  (SearchTextField) item;
            
            // Cleared value
            if( srArea.isEmpty() ) value = null;
            else

				// Parse number
				value = Integer.valueOf( srArea.getString() );
        
            return;
            
        }
				
		// Date field
		if( type == TYPE_DATE ) {

			// Value cleared?
			if( ((ClearableDateField) item).isEmpty() ) value = null;
			else
				
				value = new DateTime( ((ClearableDateField) item).getDate().getTime() );

			return;

		}	

		// Number field
		if( type == TYPE_INT ) {

			// Value cleared?
			if( ((ClearableGauge) item).isEmpty() ) value = null;
			else

				value = new Integer( ((ClearableGauge) item).getValue() );

			return;

		}        

		// Choice field
		if( type == TYPE_CHOICE ) {
        
			Closeable field = (Closeable) item;
	
			// Value cleared?
			if( field.isEmpty() ) {
			
				// Value cleared
				value = null; return;
			
			}
			
			boolean[] flags = ((Selectable) item).getFlags();
			
			// Fills flags and returns the count, which sizes the arrays below. Example: flags
			// [T,F,T] give count 2, so labels of 0 and 2, or indices {0,2}.
			int selected = ((Choice) item).getSelectedFlags( flags );

			// Selected labels
			if( choiceMode == FieldFlags.VALUE_LABELS ) {
				
				String[] selectedFlags = new String[ selected ];

				// Positions
				int p = 0;
			
				for( int c = 0; c < flags.length; c++ )

					if( flags[ c ] ) selectedFlags[ p++ ] = ((Choice) item).getString( c );
						
				// Has value
				value = selectedFlags;
			
			// Selected indices
			} else if( choiceMode == FieldFlags.VALUE_INDICES ) {
				
				int[] selectedFlags = new int[ selected ];
					
				// Positions
				int p = 0;

				for( int c = 0; c < flags.length; c++ )

					if( flags[ c ] ) selectedFlags[ p++ ] = c;
						
				// Has value
				value = selectedFlags;

			// Returns full boolean flags
			} else if( choiceMode == FieldFlags.VALUE_FLAGS ) {
									
				// Copied so that the stored value does not share the flags array.
				value = new boolean[ flags.length ];

				for( int c = 0; c < flags.length; c++ )

					((boolean[]) value)[ c ] = flags[ c ];
			
			}

			return;

		} else
            
		// Single selection control
			
		if( type == TYPE_CHOICE_GROUP ) {
              
			Choice listItem = (Choice) item; Closeable field = (Closeable) item;

			int valueId = listItem.getSelectedIndex();                

			// Field not set?
			if( field.isEmpty()
			 || ( // Can check the default value
				   selectedValue != null 
				   
				   // If list is not empty
				   && listItem.size() != 0
				   
				   // And has selected item
				   && listItem.getSelectedIndex() != -1
				   
				   // Selected item is the default?
				   && listItem.getString( valueId ).equals( selectedValue ) ) ) {
			
				// Clear value
				value = null; return;
			
			}
			
			// Get actual index
			valueId = listItem.getSelectedIndex();
			
			// String or numeric flag
			if( choiceMode == FieldFlags.VALUE_LABEL ) {
					
				value = listItem.getString( valueId );
				
			} else {

				// Field id
				value = new Integer( valueId );
			
			}
			
		}
		
	}
	
	/* 
		Value as text, empty when not set
	*/
	public final String getValueText() {

		// A null value gives "", never the string "null".
		return (value == null)
	
			// Empty value
			? "" 
			
			// Value as string representation
			: value.toString();

	}
	
	/**
	 * Needs value to be an Integer or null. Any other type, such as a DateTime, throws
	 * ClassCastException.
	 */
	public final Integer getIntValue() {

		return (value == null)
	
			// Empty value
			? null 
			
			// Value as integer
			: (Integer) value;

	}

}
