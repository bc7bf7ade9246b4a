package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SOCKS5 bytestream link of a file transfer: connects to the stream host, asks it (no
 * authentication) for the stream named by the transfer's address digest, then hands the link to
 * the transfer: a proxied send is activated and written, a direct one is read.
 */
public final class FileTransferTask extends SocketSession
{
  // The stream host, as CommandMessage names it in its error text.
  public String serverName;
  private String address;
  private int port;
  private boolean direct;
  private FileTransferSession transfer;

  public FileTransferTask(int bufferSize)
  {
    super(false, bufferSize);
  }

  /**
   * address is the stream's digest (DST.ADDR), port its DST.PORT.
   */
  public final void setup(String address, int port, boolean direct, FileTransferSession transfer)
  {
    this.address = address;
    this.port = port;
    this.direct = direct;
    this.transfer = transfer;
    this.serverName = host;
  }

  public final void onPrepare() throws Exception
  {
    // one link per transfer: the previous transfer's streams were closed by finishTransfer, which leaves sharedFlag set
    connect();
    OutputStream out = buffer.outputStream;
    InputStream in = buffer.inputStream;
    // greeting: version 5, one method, no authentication
    out.write(new byte[] { 5, 1, 0 });
    out.flush();
    byte[] reply = new byte[2];
    readFully(in, reply);
    if (reply[0] != 5 || reply[1] != 0) {
      throw new IOException("SOCKS5 method refused");
    }
    // CONNECT to the domain name address
    byte[] name = address.getBytes();
    byte[] request = new byte[7 + name.length];
    request[0] = 5;
    request[1] = 1;
    request[2] = 0;
    request[3] = 3;
    request[4] = (byte) name.length;
    System.arraycopy(name, 0, request, 5, name.length);
    request[5 + name.length] = (byte) (port >> 8);
    request[6 + name.length] = (byte) port;
    out.write(request);
    out.flush();
    byte[] head = new byte[4];
    readFully(in, head);
    if (head[1] != 0) {
      throw new IOException("SOCKS5 connect refused:" + head[1]);
    }
    // the bound address (IPv4, domain name or IPv6) and port are read and dropped
    int length = 4;
    if (head[3] == 3) {
      byte[] size = new byte[1];
      readFully(in, size);
      length = size[0] & 0xff;
    } else if (head[3] == 4) {
      length = 16;
    }
    readFully(in, new byte[length + 2]);
  }

  public final void onExecute() throws Exception
  {
    transfer.requestStreamHost();
    if (!direct) {
      transfer.sendPayload();
    } else {
      transfer.deliverFile(buffer);
    }
  }

  private static void readFully(InputStream in, byte[] bytes) throws IOException
  {
    int offset = 0;
    while (offset < bytes.length) {
      int n = in.read(bytes, offset, bytes.length - offset);
      if (n == -1) {
        throw new IOException("Input stream closed");
      }
      offset += n;
    }
  }
}
