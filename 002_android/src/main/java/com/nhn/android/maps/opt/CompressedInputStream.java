/*
 * Wraps a byte range in a ByteArrayInputStream, optionally gunzipping it first, and keeps the
 * start offset and length public for later readers.
 */
package com.nhn.android.maps.opt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class CompressedInputStream extends ByteArrayInputStream {

	public static CompressedInputStream create(byte[] buf, int pos, int remain, boolean gzip) throws IOException {
		if (gzip) {
			byte[] decompressed = decompress(buf, pos, remain);
			buf = decompressed;
			// After decompression the array holds the original prefix of pos bytes followed by the
			// inflated data, so the readable length is everything past pos.
			remain = buf.length - pos;
		}
		
		return new CompressedInputStream(buf, pos, remain);
	}

	public CompressedInputStream(byte[] bytes, int offset, int length) {
		super(bytes, offset, length);
		// Only this constructor fills offset and length; the byte-array-only constructor leaves
		// both at 0.
		this.offset = offset;
		this.length = length;
	}
	
	public CompressedInputStream(byte[] bytes) {
		super(bytes);
	}
	
	public byte[] getBuffer() {
		return this.buf;
	}
	
	public int offset;
	public int length;
	
	private static byte[] decompress(byte[] in, int pos, int len) throws IOException {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(in, pos, len);
			GZIPInputStream gzin = new GZIPInputStream(bais);
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			int res;
			byte buf[] = new byte[1024];
			while ((res = gzin.read(buf)) > 0) {
				out.write(buf, 0, res);
			}

			gzin.close();
			bais.close();
			out.close();
			
			// The bytes before pos are copied unchanged so positions in the prefix stay valid;
			// e.g. pos 4 and 100 inflated bytes give a 104-byte result.
			byte[] ret = new byte[pos + out.size()];
			System.arraycopy(in, 0, ret, 0, pos);
			byte[] res2 = out.toByteArray();
			System.arraycopy(res2, 0, ret, pos, res2.length);
			return ret;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
}
