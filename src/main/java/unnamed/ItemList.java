/*
 * Base for list models: subclasses supply the count, the selection, and the item names, images and
 * text, while this class keeps the listeners and change state. Listeners are Processors that
 * notifyListeners calls with this list and a task. setParent marks a change, which the next
 * updateActive call reports and clears. dispose empties the listeners and drops the model.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public abstract class ItemList
{ private Vector listeners;

  public boolean pending = false;
  public boolean active = false;
  public LongRange parent;
  public boolean parentChanged = false;
  public ItemVisitor model;
  public boolean visible;
  public String separator = "----------";
  public int index;
  public Page style;

  public abstract int getCount() throws Exception;
  public abstract int getSelectedIndex() throws Exception;
  public abstract String getItemName( int index ) throws Exception;
  public abstract Image getItemImage( int index, String name ) throws Exception;
  public abstract String getItemText( int index ) throws Exception;
  public abstract void refresh( BackgroundTask2 task ) throws Exception;

  /**
   * Listeners are compared by identity, so adding the same instance again leaves the list
   * unchanged.
   */
  public final void addListener( Processor listener )
  { boolean found = false;
    for ( int i = 0; i < this.listeners.size(); i++ )
    { if ( this.listeners.elementAt( i ) == listener )
      { found = true;
      }
    }

    if ( found == false )
    { this.listeners.addElement( listener );
    }
  }

  public final void removeListener( Processor listener )
  { if ( this.listeners != null )
    { this.listeners.removeElement( listener );
    }
  }

  public final void notifyListeners( BackgroundTask2 parent )
    throws Exception
  { if ( this.listeners == null )
    { return;
    }

    Enumeration elements = this.listeners.elements();
    while ( elements.hasMoreElements() )
    { Processor listener = (Processor)elements.nextElement();
      if ( listener != null )
      { listener.process( this, parent );
      }
    }
  }

  public ItemList( boolean visible )
  { this.listeners = new Vector();
    this.visible = visible;
  }

  /**
   * Returns false when the active state flips or the parent changed since the last call, and true
   * otherwise. Example: from inactive, updateActive(true) returns false, and a second call returns
   * true.
   */
  public final boolean updateActive( boolean active )
  { boolean passive = true;
    if ( !active && this.active || active && !this.active )
    { passive = false;
    }

    if ( this.parentChanged )
    { passive = false;
      this.parentChanged = false;
    }

    this.active = active;

    return passive;
  }

  public final void clearPending()
  { this.pending = false;
  }

  public static boolean isSupported()
  { return true;
  }

  public final void setParent( LongRange range )
  { this.parent = range;
    this.parentChanged = true;
  }

  public void dispose()
  { if ( this.listeners != null )
    { this.listeners.removeAllElements();
      this.listeners = null;
    }

    this.model = null;
  }

  /**
   * Item texts are returned in the order of the given indexes, and repeated indexes repeat their
   * text.
   */
  public final StringList getItemsByIndex( int[] indexes )
    throws Exception
  { StringList list = new StringList();
    for ( int i = 0; i < indexes.length; i++ )
    { int index = indexes[ i ];
      list.add( this.getItemText( index ) );
    }

    return list;
  }
}
