/*
 * Wraps one StreamConnection and its two streams and moves byte payloads over it, either as a raw
 * stream read to its end or as a block preceded by a six-digit decimal length. copyFrom joins a
 * second wrapper to this one. The pair then share the connection, both streams and the three
 * flags, and each open, close, detach or setter call on one also updates the other. Each wrapper
 * keeps its own buffers. Transfers report to the ProtocolLink in link, which readData and
 * writeData use unconditionally, so it must be set first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public final class ConnectionWrapper {
	// Linked wrapper that shares the same connection and streams.
	private ConnectionWrapper peer;
	public InputStream inputStream;
	public OutputStream outputStream;
	public boolean sharedFlag;
	public boolean keepOpen;
	private boolean autoFlush;
	public int bufferSize;
	public byte[] buffer;
	public byte[] altBuffer;
	public StreamConnection connection;
	public ProtocolLink link;

	public ConnectionWrapper(int bufferSize) {
		this.autoFlush = false;
		this.sharedFlag = false;
		this.keepOpen = false;
		this.bufferSize = bufferSize;
		this.buffer = new byte[this.bufferSize];
		this.altBuffer = new byte[this.bufferSize];
	}

	/**
	 * Links the two wrappers as peers in both directions and takes over the other's connection,
	 * streams and flags; the buffers are fresh arrays of the copied size, so neither wrapper
	 * overwrites the other's scratch data.
	 */
	public final void copyFrom(ConnectionWrapper other) {
		this.inputStream = other.inputStream;
		this.outputStream = other.outputStream;
		this.connection = other.connection;
		this.autoFlush = other.autoFlush;
		this.sharedFlag = other.sharedFlag;
		this.keepOpen = other.keepOpen;
		this.bufferSize = other.bufferSize;
		this.peer = other;
		other.peer = this;
		this.buffer = new byte[this.bufferSize];
		this.altBuffer = new byte[this.bufferSize];
	}

	/**
	 * Loops because InputStream.read may return fewer bytes than asked; it stops only when the
	 * array is full, and an end of stream before that raises an IOException.
	 */
	private static void readFully(InputStream stream, byte[] bytes) throws IOException {
		int offset = 0;
		int n;
		while(offset < bytes.length) {
			n = stream.read(bytes, offset, bytes.length - offset);
			if(n == -1) {
				throw new IOException("Input stream closed");
			}
			offset += n;
		}
	}

	// The length prefix is six ASCII decimal digits.
	private static long parseLength(byte[] bytes) {
		// Bytes are read most significant first: "000512" gives 0, 0, 0, 5, 1, 2 and a result of
		// 512.
		int result = 0;

		for(int i = 0; i < 6; ++i) {
			int ch = bytes[i];
			result *= 10;
			result += ch - 48;
		}

		return result;
	}

	/**
	 * Fills the array from the last position backwards, one decimal digit per step, zero-padded:
	 * 1234 becomes "001234". A value of a million or more keeps only its low six digits.
	 */
	private static void formatLength(long value, byte[] bytes) {
		int idx = 5;

		while(idx >= 0) {
			bytes[idx] = (byte) (48L + (value % 10L));
			value /= 10L;
			--idx;
		}

	}

	/**
	 * The peer's reference is cleared first so the shared connection is closed once. If close
	 * throws, this wrapper's field still holds the connection.
	 */
	public final void close3() throws IOException {
		if(this.peer != null) {
			this.peer.connection = null;
		}

		if(this.connection != null) {
			this.connection.close();

		}
		this.connection = null;
	}

	/**
	 * Forgets the connection in both wrappers without closing it.
	 */
	public final void detach() {
		if(this.peer != null) {
			this.peer.connection = null;
		}
		this.connection = null;
	}

	/**
	 * Drops this wrapper's references without closing anything; the peer's fields, including its
	 * link back here, are left as they are.
	 */
	public final void release() {
		this.buffer = null;
		this.altBuffer = null;
		this.inputStream = null;
		this.outputStream = null;
		this.connection = null;
		this.peer = null;
	}

	/**
	 * Needs connection set. Because the new stream is also handed to the peer, a second call on
	 * either wrapper of the pair fails with an IOException.
	 */
	public final void openInputStream2() throws IOException {
		if(this.inputStream != null) {
			throw new IOException("openConnectionInputStream twice");
		}
		this.inputStream = this.connection
				.openInputStream();
		if(this.peer != null) {
			this.peer.inputStream = this.inputStream;
		}

	}

	public final void openOutputStream2() throws IOException {
		if(this.outputStream != null) {
			throw new IOException("openConnectionOutputStream twice");
		}
		this.outputStream = this.connection
				.openOutputStream();
		if(this.peer != null) {
			this.peer.outputStream = this.outputStream;
		}

	}

	/**
	 * Clears the peer's reference before closing, so the pair closes the stream once; if close
	 * throws, this wrapper still holds the stream.
	 */
	public final void closeInputStream() throws IOException {
		if(this.peer != null) {
			this.peer.inputStream = null;
		}

		if(this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch(IOException ex) {
				throw ex;
			}

		}
		this.inputStream = null;
	}

	public final void closeOutputStream() throws IOException {
		if(this.peer != null) {
			this.peer.outputStream = null;
		}

		if(this.outputStream != null) {
			try {
				this.outputStream.close();
			} catch(IOException ex) {
				throw ex;
			}

		}
		this.outputStream = null;
	}

	public final void detachInputStream() {
		if(this.peer != null) {
			this.peer.inputStream = null;
		}
		this.inputStream = null;
	}

	public final void detachOutputStream() {
		if(this.peer != null) {
			this.peer.outputStream = null;
		}
		this.outputStream = null;
	}

	/**
	 * Returns the received bytes. With lengthPrefixed, a six-digit header is read first and
	 * replaces length, so "000100" reads exactly 100 bytes. A length of -1 without a prefix reads
	 * until end of stream. When active is set, the link reports progress after every chunk. The
	 * finally block switches the link off even when the transfer fails.
	 */
	public final ByteArrayOutputStream readData(long length, boolean lengthPrefixed, boolean active) throws IOException, AppException {
		if(active) {
			this.link.setActive(true);
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		long transferLength = (int) length;

		try {
			if(lengthPrefixed) {
				byte[] lengthBuf = new byte[6];
				readFully(this.inputStream, lengthBuf);
				transferLength = parseLength(lengthBuf);
			}

			if(transferLength != -1L) {
				this.link.beginTransfer(transferLength);
				int totalBytes = 0;
				if(active) {
					this.link.reportProgress(0L, transferLength);
					this.link.reportSize(0L, transferLength);
					this.link.reportPosition(0L);
				}

				// Each read asks for at most bufferSize bytes and never more than remain: with
				// bufferSize 512 and 1300 expected, full reads request 512, 512 and 276.
				while(totalBytes < transferLength) {
					this.link.tick();
					int bytesRead;
					if((bytesRead = this.inputStream.read(this.buffer, 0, (int) Math.min(this.bufferSize, transferLength - totalBytes))) == -1) {
						throw new IOException("Unexpeted end of file");
					}

					buffer.write(this.buffer, 0, bytesRead);
					totalBytes += bytesRead;
					if(active) {
						this.link.reportProgress(totalBytes, transferLength);
						this.link.reportSize(totalBytes, transferLength);
						this.link.reportPosition(totalBytes);
					}
				}
			} else {
				int totalBytes = 0;
				if(active) {
					this.link.beginTransfer(-1L);
					this.link.reportPosition(0L);
					this.link.reportProgress(0L, 0L);
					this.link.reportSize(0L, 0L);
				}

				int bytesRead;
				while((bytesRead = this.inputStream.read(this.buffer, 0, this.bufferSize)) != -1) {
					this.link.tick();
					buffer.write(this.buffer, 0, bytesRead);
					totalBytes += bytesRead;
					if(active) {
						this.link.reportProgress(totalBytes, 0L);
						this.link.reportPosition(totalBytes);
					}
				}
			}

			if(this.autoFlush) {
				buffer.flush();
			}

			return buffer;
		} finally {
			this.link.setActive(false);
		}
	}

	/**
	 * A six-digit header goes out first when prefixLength is not -1. After it, direct is written
	 * whole with no progress reports. Otherwise size bytes are copied from input in chunks, or,
	 * when size is -1, input is copied until it runs out.
	 */
	private void writeData(ByteArrayInputStream input, long size, boolean active, long prefixLength, byte[] direct) throws IOException, AppException {
		if(active) {
			this.link.setActive(true);
		}
		int totalLen;

		totalLen = (int) size;
		try {
			if(prefixLength != -1L) {
				byte[] lenBytes = new byte[6];
				formatLength((int) prefixLength, lenBytes);
				this.outputStream.write(lenBytes);
			}

			if(direct != null) {
				this.outputStream.write(direct);
				if(this.autoFlush) {
					this.outputStream.flush();
				}
			} else {
				if(totalLen != -1) {
					if(active) {
						this.link.beginTransfer(totalLen);
					}

					int chunkSize = 0;
					if(active) {
						this.link.reportPosition(chunkSize);
						this.link.reportSize(chunkSize, totalLen);
						this.link.reportProgress(chunkSize, totalLen);
					}
					int readLen;
					while(chunkSize < totalLen) {
						this.link.tick();
						readLen = Math.min(this.bufferSize, totalLen - chunkSize);
						readLen = input.read(this.altBuffer, 0, readLen);
						// If input holds fewer than size bytes, the loop stops at its end without
						// an exception.
						if(readLen == -1) {
							break;
						}

						this.outputStream.write(this.altBuffer, 0, readLen);
						if(this.autoFlush) {
							this.outputStream.flush();
						}

						chunkSize += readLen;
						if(active) {
							this.link.reportPosition(chunkSize);
							this.link.reportProgress(chunkSize, totalLen);
							this.link.reportSize(chunkSize, totalLen);
						}
					}
				} else {
					int totalBytes = 0;
					if(active) {
						this.link.beginTransfer(-1L);
						this.link.reportSize(0L, 0L);
						this.link.reportProgress(0L, 0L);
						this.link.reportPosition(0L);
					}

					int bytesRead;
					while((bytesRead = input.read(this.altBuffer, 0, this.bufferSize)) != -1) {
						this.link.tick();
						this.outputStream.write(this.altBuffer, 0, bytesRead);
						if(this.autoFlush) {
							this.outputStream.flush();
						}

						totalBytes += bytesRead;
						if(active) {
							this.link.reportProgress(totalBytes, 0L);
							this.link.reportPosition(totalBytes);
						}
					}
				}
			}
		} finally {
			this.link.setActive(false);
		}

	}

	/**
	 * The ByteArrayOutputStream is closed in finally whether or not reading failed.
	 */
	public final byte[] readBytes(long length, boolean lengthPrefixed, boolean active) throws Exception {
		ByteArrayOutputStream buffer = null;

		byte[] bytes;
		try {
			buffer = this.readData(length, lengthPrefixed, active);
			bytes = buffer.toByteArray();
		} finally {
			if(buffer != null) {
				buffer.close();
			}

		}

		return bytes;
	}

	/**
	 * chunked chooses the progress-reporting chunk loop over a single write. For a 40-byte array
	 * with lengthPrefixed and chunked both set, "000040" is sent and then the 40 bytes in chunks.
	 */
	public final void writeBytes(byte[] bytes, boolean active, boolean lengthPrefixed, boolean chunked) throws Exception {
		ByteArrayInputStream input = null;

		try {
			input = new ByteArrayInputStream(bytes);
			long size = -1L;
			if(lengthPrefixed) {
				size = bytes.length;
			}

			byte[] direct = null;
			if(!chunked) {
				direct = bytes;
			}

			this.writeData(input, bytes.length, active, size, direct);
		} finally {
			if(input != null) {
				input.close();
			}

		}

	}

	/**
	 * Each setter writes the value into the peer too, keeping the pair's flags equal.
	 */
	public final void setAutoFlush(boolean value) {
		if(this.peer != null) {
			this.peer.autoFlush = value;
		}
		this.autoFlush = value;
	}

	public final void setKeepOpen(boolean value) {
		this.keepOpen = value;
		if(this.peer != null) {
			this.peer.keepOpen = value;
		}

	}

	public final void setSharedFlag(boolean flag) {
		this.sharedFlag = flag;
		if(this.peer != null) {
			this.peer.sharedFlag = flag;
		}

	}

	/**
	 * BluetoothUserList's name for setKeepOpen: a link kept open is read again and again.
	 */
	public final void open(boolean value) {
		setKeepOpen(value);
	}
}
