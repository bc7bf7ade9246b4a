/*
 * Reads typed values from one record held in a byte buffer. The buffer is either filled from a
 * RecordStore into a reused, growing buffer, or taken as the owning RecordCache's stream while
 * that cache is caching. loadRecord puts the stream at the start of a record, and the read methods
 * then consume fields in the order they were written. Nullable fields carry a leading flag byte:
 * zero means null, and any other value means the value follows.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordReader {

    private RecordStore store;
    private RecordCache owner;
    private byte buffer[];
    private int recordSize;
    public DataInputStream input;

    /**
     * Sets up for loadRecord against the owner's store; bufferSize is only a starting capacity,
     * because a larger record replaces the buffer.
     */
    public RecordReader(RecordCache owner, int bufferSize) {
        this.owner = owner;
        store = owner.store;
        buffer = new byte[bufferSize];
        input = new DataInputStream(new ByteArrayInputStream(buffer));
        recordSize = -1;
    }

    /**
     * Reads an in-memory byte array directly; no owner or store is set, so this form serves the
     * read methods, not loadRecord.
     */
    public RecordReader(byte buffer[]) {
        this.buffer = buffer;
        input = new DataInputStream(new ByteArrayInputStream(this.buffer));
        recordSize = this.buffer.length;
    }

    /**
     * Drops the stream and the buffer; the read methods all go through input, so they throw after
     * this.
     */
    public final void close() throws IOException {
        if (input != null)
            input.close();
        input = null;
        buffer = null;
    }

    /**
     * Without caching, the record is copied into buffer at offset 0. When the buffer is too small
     * it is replaced by one a byte larger than the record, with a new stream over it: a 100-byte
     * record against a 64-byte buffer gives a 101-byte buffer. Bytes past the record are left over
     * from earlier loads, so callers must read only the record's own fields. reset moves the
     * stream back to its mark, which is position 0 for a ByteArrayInputStream that was never
     * marked.
     */
    public final void loadRecord(int id) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
        if (!owner.isCaching()) {
            recordSize = store.getRecordSize(id);
            if (recordSize > buffer.length) {
                buffer = null;
                input = null;
                buffer = new byte[recordSize + 1];
                input = new DataInputStream(new ByteArrayInputStream(buffer));
            }
            store.getRecord(id, buffer, 0);
            input.reset();
        } else {
            // When caching, the owner supplies the stream for this record, and it replaces input.
            input = owner.readStream(id);
            input.reset();
        }
    }

    public final void readFully(byte buffer[]) throws IOException {
        input.readFully(buffer);
    }

    public final void readFully(byte buffer[], int startOffset, int length) throws IOException {
        input.readFully(buffer, startOffset, length);
    }

    public final int skipBytes(int length) throws IOException {
        return input.skipBytes(length);
    }

    public final boolean readBoolean() throws IOException {
        return input.readBoolean();
    }

    public final byte readByte() throws IOException {
        return input.readByte();
    }

    /**
     * Expects a 4-byte length followed by that many bytes; a length of zero yields an empty array.
     */
    public final byte[] readByteArray() throws IOException {
        byte buffer[] = new byte[input.readInt()];
        input.read(buffer);
        return buffer;
    }

    public final int readUnsignedByte() throws IOException {
        return input.readUnsignedByte();
    }

    public final short readShort() throws IOException {
        return input.readShort();
    }

    public final int readUnsignedShort() throws IOException {
        return input.readUnsignedShort();
    }

    public final char readChar() throws IOException {
        return input.readChar();
    }

    public final int readInt() throws IOException {
        return input.readInt();
    }

    public final long readLong() throws IOException {
        return input.readLong();
    }

    public final Decimal readIdRef() throws IOException {
        return new Decimal(input.readInt());
    }

    public final String readUTF() throws IOException {
        return input.readUTF();
    }

    public final DateTime readLongRef() throws IOException {
        return new DateTime(input.readLong());
    }

    /**
     * A flag byte of 1 followed by 00 00 00 05 gives Integer 5; a flag of 0 gives null and
     * consumes only that byte.
     */
    public final Integer readNullableInt() throws IOException {
        if (input.readByte() == 0)
            return null;
        else
            return new Integer(input.readInt());
    }

    public final Long readNullableLong() throws IOException {
        if (input.readByte() == 0)
            return null;
        else
            return new Long(input.readLong());
    }

    public final String readNullableString() throws IOException {
        if (input.readByte() == 0)
            return null;
        else
            return input.readUTF();
    }

    public final Boolean readNullableBoolean() throws IOException {
        if (input.readByte() == 0)
            return null;
        else
            return new Boolean(input.readBoolean());
    }

    public final DateTime readNullableLongRef() throws IOException {
        if (input.readByte() == 0)
            return null;
        else
            return new DateTime(input.readLong());
    }

    public final Byte readNullableByte() throws IOException {
        if (input.readByte() == 0)
            return null;
        else
            return new Byte(input.readByte());
    }

    public final byte[] readNullableByteArray() throws IOException {
        if (input.readByte() == 0) {
            return null;
        } else {
            byte buffer[] = new byte[input.readInt()];
            input.read(buffer);
            return buffer;
        }
    }

    public final Decimal readNullableIdRef() throws IOException {
        if (input.readByte() == 0)
            return null;
        else
            return new Decimal(input.readInt());
    }
}
