/*
 * Collects one record's bytes in memory through the DataOutput methods and stores them in the RMS
 * record store when saveRecord is called. Each write goes through a DataOutputStream into a
 * ByteArrayOutputStream, so values use Java's big-endian data formats. saveRecord empties the
 * buffer after storing, so one writer can write record after record until closeWriter ends its
 * use. Each nullable variant takes one byte more than its plain form, or one byte alone when the
 * value is null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public abstract class RecordStoreWriter implements DataOutput {
    public RecordStore store;
    public DataOutputStream out;
    public ByteArrayOutputStream buffer;

    public RecordStoreWriter(RecordStore store) {
        this.store = store;
        // The buffer starts empty and is reused for every record; out stays wrapped around it
        // until closeWriter.
        this.out = new DataOutputStream(this.buffer = new ByteArrayOutputStream());
    }

    // A record id of -1 adds a new record; any other id overwrites that record.
    public final int saveRecord(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
        // For an add, the store's new id is returned; otherwise the given id. Flushing first makes
        // sure all written bytes reach the array, and resetting after storing keeps the next
        // record from starting with this one's bytes. If the store call throws, the reset is
        // skipped and the bytes stay buffered.
        int result = recordId;
        this.out.flush();
        byte[] bytes = this.buffer.toByteArray();
        if (recordId == -1) {
            result = this.store.addRecord(bytes, 0, bytes.length);
        } else {
            this.store.setRecord(recordId, bytes, 0, bytes.length);
        }

        this.buffer.reset();
        return result;
    }

    public final void closeWriter() throws IOException {
        if (this.out != null) {
            this.out.close();
        }

        // After this, every write and saveRecord fails because the fields are null.
        this.out = null;
        this.buffer = null;
        this.store = null;
    }

    public final void writeBoolean(boolean value) throws IOException {
        this.out.writeBoolean(value);
    }

    public final void writeSignedByte(byte value) throws IOException {
        this.out.writeByte(value);
    }

    public final void writeByte(int value) throws IOException {
        this.out.writeByte(value);
    }

    public final void write(byte[] bytes, int offset, int length) throws IOException {
        this.out.write(bytes, offset, length);
    }

    public final void write(byte[] bytes) throws IOException {
        this.out.write(bytes);
    }

    public final void writeShort(int value) throws IOException {
        this.out.writeShort(value);
    }

    public final void writeInt(int value) throws IOException {
        this.out.writeInt(value);
    }

    public final void writeLengthPrefixed(byte[] bytes) throws IOException {
        // A 4-byte length comes first, so three bytes take seven in all; a null array throws
        // NullPointerException.
        this.out.writeInt(bytes.length);
        this.out.write(bytes);
    }

    public final void write(int value) throws IOException {
        this.out.write(value);
    }

    public final void writeChars(String value) throws IOException {
        // Two bytes per char with no length prefix, unlike writeUTF, which writes a 2-byte length
        // followed by modified UTF-8.
        this.out.writeChars(value);
    }

    public final void writeChar(int value) throws IOException {
        this.out.writeChar(value);
    }

    public final void writeLong(long value) throws IOException {
        this.out.writeLong(value);
    }

    public final void writeRecordId(Decimal decimal) throws IOException {
        // Only the int value is written, as 4 bytes.
        this.out.writeInt(decimal.value);
    }

    public final void writeUTF(String value) throws IOException {
        this.out.writeUTF(value);
    }

    public final void writeTimestamp(DateTime value) throws IOException {
        // The timestamp is written as 8 bytes of milliseconds from toMillis.
        this.out.writeLong(value.toMillis());
    }

    // The nullable writers prefix the value with a marker byte: 0 for null, 1 for present.
    public final void writeNullableLong(Long value) throws IOException {
        if (value == null) {
            this.out.writeByte(0);
        } else {
            this.out.writeByte(1);
            this.out.writeLong(value);
        }
    }

    public final void writeNullableUTF(String value) throws IOException {
        if (value == null) {
            this.out.writeByte(0);
        } else {
            this.out.writeByte(1);
            this.out.writeUTF(value);
        }
    }

    public final void writeNullableTimestamp(DateTime value) throws IOException {
        if (value == null) {
            this.out.writeByte(0);
        } else {
            this.out.writeByte(1);
            this.out.writeLong(value.toMillis());
        }
    }

    public final void writeNullableInt(Integer value) throws IOException {
        if (value == null) {
            this.out.writeByte(0);
        } else {
            this.out.writeByte(1);
            this.out.writeInt(value);
        }
    }

    public final void writeNullableRecordId(Decimal value) throws IOException {
        if (value == null) {
            this.out.writeByte(0);
        } else {
            this.out.writeByte(1);
            this.out.writeInt(value.value);
        }

    }

    public final void writeNullableBoolean(Boolean value) throws IOException {
        if (value == null) {
            this.out.writeByte(0);
        } else {
            this.out.writeByte(1);
            this.out.writeBoolean(value);
        }
    }

    public final void writeNullableByte(Byte value) throws IOException {
        if (value == null) {
            this.out.writeByte(0);
        } else {
            this.out.writeByte(1);
            this.out.writeByte(value.byteValue());
        }
    }

    /**
     * A present array is written as marker, 4-byte length, then the bytes, so {9, 8} becomes 1, 0,
     * 0, 0, 2, 9, 8; null is the single byte 0.
     */
    public final void writeNullableBytes(byte[] value) throws IOException {
        if (value == null) {
            this.out.writeByte(0);
        } else {
            this.out.writeByte(1);
            this.out.writeInt(value.length);
            this.out.write(value);
        }
    }
}
