package unnamed;

import java.io.DataOutput;

import javax.microedition.rms.RecordStore;

/**
 * Declares DataOutput on top of RecordStoreWriter, which supplies the write methods for the record
 * store.
 */
public final class RecordDataOutput extends RecordStoreWriter implements DataOutput
{

    public RecordDataOutput(final RecordStore store)
    {
        super(store);
    }

}
