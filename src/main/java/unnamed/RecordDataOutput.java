/*
 * Adds float, double and byte-string writes to the record store writer, so it can serve as a
 * DataOutput.
 */
package unnamed;

import java.io.DataOutput;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class RecordDataOutput extends RecordStoreWriter implements DataOutput
{

    public RecordDataOutput(final RecordStore store)
    {
        super(store);
    }

    public final void writeFloat(float value) throws IOException
    {
        this.out.writeFloat(value);
    }

    public final void writeDouble(double value) throws IOException
    {
        this.out.writeDouble(value);
    }

    /**
     * Writes the low byte of each char.
     */
    public final void writeBytes(String value) throws IOException
    {
        for (int i = 0; i < value.length(); i++) {
            this.out.write((byte) value.charAt(i));
        }
    }

}
