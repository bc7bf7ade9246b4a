/*
 * Contract for reading a keyed, typed value of a given length from a stream and writing it back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface RecordCodec {
    void read(String key, String type, DataInputStream in, long length) throws Exception;

    void write(String key, DataOutputStream out) throws Exception;
}
