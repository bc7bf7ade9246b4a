package unnamed;

import java.io.IOException;

/**
 * values[i] holds the FieldValue for fields[i]. Field order is the stream layout.
 */
public final class RecordBuffer extends StorageSession {


  public FieldDescriptor[] fields;
  public FieldValue[] values;
  public int lastIndex;


  public RecordBuffer(FieldDescriptor[] fields, int openMode) {
    super(openMode);
    this.fields = fields;
    values = new FieldValue[this.fields.length];
    for (int i = 0; i < this.fields.length; i++) {
      values[i] = new FieldValue(this.fields[i]);
    }
  }

  /**
   * setSynced reads fields 0..lastIndex inclusive, so set this before the first read.
   */
  public final void computeLastIndex() {
    lastIndex = lastIndex = fields.length - 1;
  }

  public final void open() throws IOException {
    for (int i = 0; i < values.length; i++) {
      values[i].write(super.store);
    }
  }

  /**
   * Stops after lastIndex, leaving any later fields unread in the stream.
   */
  public final void setSynced(boolean deferred) throws IOException {
    for (int i = 0; i <= lastIndex; i++) {
      values[i].read(stream, deferred);
    }
  }

  public final void readValue(int index, boolean deferred) throws IOException {
    values[index].read(stream, deferred);
  }

  public final String toString() {
    String text = "";
    for (int i = 0; i < fields.length; i++) {
      text = new StringBuffer().append(text).append(values[i].toText()).toString();
      text = new StringBuffer().append(text).append(";").toString();
    }
    return text;
  }

  public final void clearAll() {
    for (int i = 0; i < values.length; i++) {
      values[i].clearValue();
    }
  }

 /**
  * values becomes null; the buffer cannot be used again.
  */
 public final void closeQuietly() {
   for (int i = 0; i < values.length; i++) {
     values[i].reset();
   }
   values = null;
   super.closeQuietly();
 }
}
