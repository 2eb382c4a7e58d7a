package com.sun.spotx.yggdrasil.nodeevent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Growable byte buffer that an event's fields are written to and read from. Data starts at index
 * 0: endOfDataIndex is the number of bytes written and payloadIndex the next byte to read.
 */
public class Payload 
{
	protected byte[] payload;
	protected int payloadIndex = 0;
	protected int endOfDataIndex = 0;

	/**
	 * Both streams work on this payload's buffer, so reads see what was written before.
	 */
	private final DataInputStream in = new DataInputStream(new InputStream()
	{
		public int read()
		{
			return payloadIndex < endOfDataIndex ? payload[payloadIndex++] & 0xFF : -1;
		}
	});

	private final DataOutputStream out = new DataOutputStream(new OutputStream()
	{
		public void write(int b)
		{
			// The buffer doubles when full, so the initial size is only a hint.
			if (endOfDataIndex == payload.length)
			{
				byte[] larger = new byte[Math.max(16, payload.length * 2)];
				System.arraycopy(payload, 0, larger, 0, endOfDataIndex);
				payload = larger;
			}
			payload[endOfDataIndex++] = (byte) b;
		}
	});

	public Payload()
	{
		this(0);
	}

	public Payload(int size)
	{
		preinit(size);
	}

	public Payload(Payload other)
	{
		preinit(other.endOfDataIndex);
		System.arraycopy(other.payload, 0, payload, 0, other.endOfDataIndex);
		endOfDataIndex = other.endOfDataIndex;
	}

	/**
	 * Replaces the buffer with an empty one of the given size.
	 */
	public void preinit(int size)
	{
		payload = new byte[size];
		payloadIndex = 0;
		endOfDataIndex = 0;
	}

	public int getLength()
	{
		return endOfDataIndex;
	}

	public void reset()
	{
		payloadIndex = 0;
		endOfDataIndex = 0;
	}

	public void resetRead() throws IOException
	{
		payloadIndex = 0;
	}

	public byte[] getDataCopy()
	{
		byte[] copy = new byte[endOfDataIndex];
		System.arraycopy(payload, 0, copy, 0, endOfDataIndex);
		return copy;
	}

	/**
	 * Writes the data length and then the data; deserialize reads the same layout.
	 */
	public void serialize(DataOutputStream dataOut) throws IOException
	{
		dataOut.writeInt(endOfDataIndex);
		dataOut.write(payload, 0, endOfDataIndex);
	}

	public void deserialize(DataInputStream dataIn) throws IOException
	{
		int size = dataIn.readInt();
		preinit(size);
		dataIn.readFully(payload, 0, size);
		endOfDataIndex = size;
	}

	public int readInt() throws IOException
	{
		return in.readInt();
	}

	public long readLong() throws IOException
	{
		return in.readLong();
	}

	public double readDouble() throws IOException
	{
		return in.readDouble();
	}

	public String readUTF() throws IOException
	{
		return in.readUTF();
	}

	public void writeInt(int value) throws IOException
	{
		out.writeInt(value);
	}

	public void writeDouble(double value) throws IOException
	{
		out.writeDouble(value);
	}

	public void writeUTF(String value) throws IOException
	{
		out.writeUTF(value);
	}
}
