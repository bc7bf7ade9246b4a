/*
 * The base of a storage session that holds one writer and one reader over record data. The wrap
 * methods create, store and return them, and the stream reader is buffered by bufferSize.
 * closeQuietly closes whichever of the two exist and then clears both references.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStore;

public abstract class StorageSession
{
  public RecordStoreWriter store;
  public RecordReader stream;
  /**
   * The read-buffer size passed to ByteReader in wrapStream. The constructor replaces the initial
   * value of 100.
   */
  public int bufferSize = 100;

  public abstract void open()
    throws IOException;

  public abstract void setSynced(boolean paramBoolean)
    throws IOException;

  public StorageSession(int bufferSize)
  {
    this.bufferSize = bufferSize;
  }

  public final RecordStoreWriter wrapStore(RecordStore stream) {
    this.store = new RecordDataOutput(stream);
    return this.store;
  }

  public final RecordReader wrapStream(RecordCache stream) {
    this.stream = new ByteReader(stream, this.bufferSize);
    return this.stream;
  }

  public final RecordReader wrapBytes(byte[] data) {
    this.stream = new ByteReader(data);
    return this.stream;
  }

  /**
   * Close errors are ignored. If closeWriter throws, stream.close is skipped, but the finally
   * block still nulls both fields.
   */
  public void closeQuietly()
  {
    try {
      if (this.store != null) {
        this.store.closeWriter();
      }
      if (this.stream != null)
        this.stream.close();
    }
    catch (IOException e)
    {
    }
    finally {
      this.store = null;
      this.stream = null;
    }
  }
}
