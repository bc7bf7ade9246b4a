package unnamed;

/**
 * A file carried by a message or a transfer: its name, MIME type, bytes and size (the announced
 * size while a transfer is still receiving the bytes).
 */
public final class RequestPayload {

    public String fileName;

    public String mimeType;

    public byte[] data;

    public int size;

    /**
     * The bytes are shared with the source, not copied.
     */
    public final void copyFrom(RequestPayload source) {
        this.fileName = source.fileName;
        this.mimeType = source.mimeType;
        this.data = source.data;
        this.size = source.size;
    }

    public final void clear() {
        this.fileName = null;
        this.mimeType = null;
        this.data = null;
        this.size = 0;
    }
}
