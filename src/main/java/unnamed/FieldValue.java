package unnamed;

import java.io.IOException;

/**
 * One column value. descriptor.sortMode picks the type. descriptor.ascending picks the nullable
 * form, kept boxed in objectValue, over the primitive form kept in a typed field. write, read,
 * getValue and toText must branch identically, or stored records stop lining up.
 */
public final class FieldValue {

  public FieldDescriptor descriptor;
  public boolean boolValue;
  public byte byteValue;
  public long longValue;
  public boolean deferred = false;
  public int intValue;
  public int intValue2;
  public long longValue2;
  public Object objectValue;

  public FieldValue(FieldDescriptor fieldComparator) {
    this.descriptor = fieldComparator;
  }

  /**
   * Writes exactly the bytes read consumes for the same descriptor. A mismatch shifts every later
   * field in the record.
   */
  public final void write(RecordStoreWriter writer) throws IOException {
    if (this.descriptor.sortMode == FieldDescriptor.SORT_NONE) {
      if (this.descriptor.ascending) {
        // Nullable forms cast objectValue, so it must hold the matching wrapper type or null.
        writer.writeNullableBoolean((Boolean)this.objectValue);
      } else {
        writer.writeBoolean(this.boolValue);
      }
    } else if (this.descriptor.sortMode == FieldDescriptor.SORT_FLAG) {
      if (this.descriptor.ascending) {
        writer.writeNullableBytes((byte[])this.objectValue);
      } else {
        writer.writeLengthPrefixed((byte[])this.objectValue);
      }
    } else if (this.descriptor.sortMode == FieldDescriptor.SORT_CODE) {
      if (this.descriptor.ascending) {
        writer.writeNullableByte((Byte)this.objectValue);
      } else {
        writer.writeSignedByte(this.byteValue);
      }
    } else if (this.descriptor.sortMode == FieldDescriptor.SORT_DATE) {
      if (this.descriptor.ascending) {
        writer.writeNullableTimestamp((DateTime) this.objectValue);
      } else {
        writer.writeTimestamp((DateTime)this.objectValue);
      }
    } else if (this.descriptor.sortMode == FieldDescriptor.SORT_ORDER) {
      // SORT_ORDER and SORT_INTEGER share the nullable Integer form but keep their primitives in
      // different fields, intValue and intValue2.
      if (this.descriptor.ascending) {
        writer.writeNullableInt((Integer)this.objectValue);
      } else {
        writer.writeInt(this.intValue);
      }
    } else if (this.descriptor.sortMode == FieldDescriptor.SORT_ORIGIN) {
      if (this.descriptor.ascending) {
        writer.writeNullableRecordId((Decimal)this.objectValue);
      } else {
        writer.writeRecordId((Decimal)this.objectValue);
      }
    } else if (this.descriptor.sortMode == FieldDescriptor.SORT_INTEGER) {
      if (this.descriptor.ascending) {
        writer.writeNullableInt((Integer)this.objectValue);
      } else {
        writer.writeInt(this.intValue2);
      }
    } else if (this.descriptor.sortMode == FieldDescriptor.SORT_LONG) {
      if (this.descriptor.ascending) {
        writer.writeNullableLong((Long)this.objectValue);
      } else {
        writer.writeLong(this.longValue2);
      }
    } else if (descriptor.sortMode == FieldDescriptor.SORT_STRING) {
      if (this.descriptor.ascending) {
        writer.writeNullableUTF((String)this.objectValue);
      } else {
        writer.writeUTF((String)this.objectValue);
      }
    }
  }

  /**
   * Reads in the order and format that write produced.
   */
  public final void read(RecordReader reader, boolean force) throws IOException {
    if (this.descriptor.sortMode == FieldDescriptor.SORT_NONE) {
      if (this.descriptor.ascending) {
        objectValue = reader.readNullableBoolean();
      } else {
        boolValue = reader.readBoolean();
      }
    } else if (this.descriptor.sortMode == FieldDescriptor.SORT_FLAG) {
      objectValue = null;
      if (descriptor.ascending) {
        objectValue = reader.readNullableByteArray();
      } else {
        objectValue = null;
        objectValue = reader.readByteArray();
      }
    } else if (this.descriptor.sortMode == FieldDescriptor.SORT_CODE) {
      if (this.descriptor.ascending) {
        objectValue = null;
        objectValue = reader.readNullableByte();
      } else {
        byteValue = reader.readByte();
      }
    } else if (descriptor.sortMode == FieldDescriptor.SORT_DATE) {
      // With force, deferred is set and the timestamp goes to longValue; the nullable form is read
      // and dropped. objectValue keeps its old value in both cases. Without force, the reader
      // supplies a reference object instead.
      deferred = force;
      if (force) {
        if (this.descriptor.ascending) {
          reader.readNullableLong();
        } else {
          longValue = reader.readLong();
        }
      } else {
        objectValue = null;
        if (this.descriptor.ascending) {
          objectValue = reader.readNullableLongRef();
        } else {
          objectValue = reader.readLongRef();
        }
      }
    } else if (this.descriptor.sortMode == FieldDescriptor.SORT_ORDER) {
      if (this.descriptor.ascending) {
        objectValue = reader.readNullableInt();
      } else {
        intValue = reader.readInt();
      }
    } else if (this.descriptor.sortMode == FieldDescriptor.SORT_ORIGIN) {
      if (this.descriptor.ascending) {
        objectValue = null;
        objectValue = reader.readNullableIdRef();
      } else {
        objectValue = reader.readIdRef();
      }
    } else if (this.descriptor.sortMode == FieldDescriptor.SORT_INTEGER) {
      if (this.descriptor.ascending) {
        objectValue = null;
        objectValue = reader.readNullableInt();
      } else {
        intValue2 = reader.readInt();
      }
    } else if (this.descriptor.sortMode == FieldDescriptor.SORT_LONG) {
      if (this.descriptor.ascending) {
        objectValue = null;
        objectValue = reader.readNullableLong();
      } else {
        longValue2 = reader.readLong();
      }
    } else if (this.descriptor.sortMode == FieldDescriptor.SORT_STRING) {
      if (this.descriptor.ascending) {
        objectValue = null;
        objectValue = reader.readNullableString();
      } else {
        objectValue = reader.readUTF();
      }
    }
  }

  /**
   * Non-nullable primitives come back freshly boxed. Nullable and object-only modes return
   * objectValue, which may be null. Unknown modes give null.
   */
  public final Object getValue() {
    if (descriptor.sortMode == FieldDescriptor.SORT_NONE) {
      if (descriptor.ascending) {
        return objectValue;
      } else {
        return new Boolean(boolValue);
      }
    } else if (descriptor.sortMode == FieldDescriptor.SORT_FLAG) {
      return objectValue;
    } else if (descriptor.sortMode == FieldDescriptor.SORT_CODE) {
      if (descriptor.ascending) {
        return objectValue;
      } else {
        return new Byte(byteValue);
      }
    } else if (descriptor.sortMode == FieldDescriptor.SORT_DATE) {
      return objectValue;
    } else if (descriptor.sortMode == FieldDescriptor.SORT_ORDER) {
      if (descriptor.ascending) {
        return objectValue;
      } else {
        return new Integer(intValue);
      }
    } else if (descriptor.sortMode == FieldDescriptor.SORT_ORIGIN) {
      return objectValue;
    } else if (descriptor.sortMode == FieldDescriptor.SORT_INTEGER) {
      if (descriptor.ascending) {
        return objectValue;
      } else {
        return new Integer(intValue2);
      }
    } else if (descriptor.sortMode == FieldDescriptor.SORT_LONG) {
      if (descriptor.ascending) {
        return objectValue;
      } else {
        return new Long(longValue2);
      }
    } else if (descriptor.sortMode == FieldDescriptor.SORT_STRING) {
      return objectValue;
    }
    return null;
  }

  public final String toText() {
    // Null values print as "null", except SORT_STRING, which returns null itself.
    if (descriptor.sortMode == FieldDescriptor.SORT_NONE) {
      if (descriptor.ascending) {
        return objectValue != null ? objectValue.toString() : "null";
      } else {
        return new Boolean(boolValue).toString();
      }
    } else if (descriptor.sortMode == FieldDescriptor.SORT_FLAG) {
      String flagValue = "null";
      if (objectValue != null) {
        for (int i = 0; i < ((byte[])objectValue).length; i++) {
          flagValue = new StringBuffer().append(flagValue).append(((byte[])objectValue)[i]).toString();
        }
      }
      return flagValue;
    } else if (descriptor.sortMode == FieldDescriptor.SORT_CODE) {
      if (descriptor.ascending) {
        return objectValue != null ? objectValue.toString() : "null";
      } else {
        return new Byte(byteValue).toString();
      }
    } else if (descriptor.sortMode == FieldDescriptor.SORT_DATE) {
      try {
        // Dates use format 0 (dd/mm/yyyy). A formatting failure also gives "null".
        return objectValue != null ? ((DateTime)objectValue).format(0) : "null";
      } catch (Exception e) {
      }
      return "null";
    } else if (descriptor.sortMode == FieldDescriptor.SORT_ORDER) {
      if (descriptor.ascending) {
        return objectValue != null ? objectValue.toString() : "null";
      } else {
        return new Integer(intValue).toString();
      }
    } else if (descriptor.sortMode == FieldDescriptor.SORT_ORIGIN) {
      return objectValue != null ? ((Decimal) objectValue).toText() : "null";
    } else if (descriptor.sortMode == FieldDescriptor.SORT_INTEGER) {
      if (descriptor.ascending) {
        return objectValue != null ? objectValue.toString() : "null";
      } else {
        return new Integer(intValue2).toString();
      }
    } else if (descriptor.sortMode == FieldDescriptor.SORT_LONG) {
      if (descriptor.ascending) {
        return objectValue != null ? objectValue.toString() : "null";
      } else {
        return new Long(longValue2).toString();
      }
    } else if (descriptor.sortMode == FieldDescriptor.SORT_STRING) {
      return (String)objectValue;
    }
    return null;
  }

  /**
   * Only objectValue is cleared; primitive fields keep their last values.
   */
  public final void clearValue() {
    objectValue = null;
  }

  /**
   * Drops the descriptor, so any later call that branches on it throws.
   */
  public final void reset() {
    descriptor = null;
    clearValue();
  }
}
