/*
 * Input stream wrapper that remembers when the wrapped stream first returned end of stream. After
 * that it answers -1 without touching the wrapped stream again. Both bulk reads go through read()
 * one byte at a time, so that flag is set in one place. Closing the wrapper leaves the wrapped
 * stream open.
 */
package emds.epi.impl.adapter.tcpserver;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamWithEOFDetection extends FilterInputStream
{
	private boolean isEOF = false;

	public InputStreamWithEOFDetection(InputStream innerTransport)
	{
		super(innerTransport);
	}

	public boolean isEOF()
	{
		return isEOF;
	}

	@Override
	public int read() throws IOException
	{
		if (isEOF)
		{
			return -1;
		}
		int value = in.read();
		if (value == -1)
		{
			isEOF = true;
		}
		return value;
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		if (isEOF)
		{
			return -1;
		}
		
		for ( int i = 0; i < b.length; i++)
		{
			int data = read();
			if( data == -1 )
			{
				// A partial fill returns the count read so far. Example: with 3 bytes left,
				// reading into an 8-byte array returns 3, and the next call returns -1.
				return i == 0 ? -1 : i;
			}
			b[i] = (byte) data;
		}
		return b.length;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (isEOF)
		{
			return -1;
		}
		
		for (int i=0; i < len; i++)
		{
			int data = read();
			if( data == -1 )
			{
				return i == 0 ? -1 : i;
			}
			// The byte is stored at off plus i, so the caller's offset is kept. A len of 0 returns
			// 0 without reading.
			b[off + i] = (byte) data;
		}
		return len;
	}

	@Override
	public void close() throws IOException
	{
		// do not close underlying inputstream
	}
}
