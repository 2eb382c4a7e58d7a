package com.sun.spotx.yggdrasil.nodeevent;

import com.sun.spot.util.IEEEAddress;
import com.sun.spotx.yggdrasil.timesync.GlobalTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Datagram;

/**
 * The base of all node events. It holds a 32-bit type word whose low 16 bits are the event type
 * and whose upper bits are flags, plus sender, destination, timestamp and an id hash, ahead of a
 * payload that subclasses fill in pack and read in unpack. There are two wire forms: toDatagram
 * and fromDatagram for datagrams, and serialize and deserialize for byte arrays. Subclasses must
 * keep pack and unpack in the same field order.
 */
public abstract class Event extends Payload 
{
	public static final int FLAG_PRIORITY = 0x10000;
	public static final int FLAG_REQUEST_ACK = 0x20000;
        /**
         * Flags sit above bit 15, so setType, which touches only the low 16 bits, keeps them.
         */
        public static final int FLAG_SINGLEHOP = 0x100000;
	/**
	 * Added to every payload size, both at construction and in getExpectedPayloadSize, which the
	 * heap queue sums.
	 */
	public static final int PAYLOAD_OFFSET = 24;
	public static final int NULL = 0x0;
	public static final int REQUEST = 0x1;
	public static final int ANNOUNCE = 0x2;
	public static final int NOTIFY = 0x3;
	public static final int METADATA = 0x4;
	public static final int DATA = 0x5;
        public static final int CONFIG = 0x6;
	public static final int SHAKE = 0x7;
	public static final int MESSAGE = 0x8;
	public static final int PRIORITYMESSAGE = 0x9;
	public static final int INFO = 0x0A;
	public static final int ACKNOWLEDGE = 0x10;
	public static final int MODE = 0x0013;
	public static final int BEACON = 0x0014;

	private int type = NULL;
	private long sender = 0;
	private long timestamp = 0;
	private long destination = 0;
	private int hashcode = 0;
        private EventFactory myFactory = null;
	
	public Event()
	{
		super(PAYLOAD_OFFSET);
		// Records this object's hashCode() as the event id; copied and decoded events keep the id
		// they are given instead.
		setHashcode(this.hashCode());
		setTimestamp();
	}

	public Event(int size)
	{
		super(PAYLOAD_OFFSET + size);
		setHashcode(this.hashCode());
		setTimestamp();
	}

	public Event(Event evt)
	{
		super(evt);
		this.type = evt.type;
		this.destination = evt.destination;
		this.timestamp = evt.timestamp;
		this.sender = evt.sender;
		this.hashcode = evt.hashcode;
	}

	public void setType(int newType)
	{
		// Clears the low 16 bits and ORs in newType, so flags survive: with FLAG_PRIORITY set,
		// setType(CONFIG) gives 0x10006. Any bits of newType above 0xffff become flags.
		type &= ~0xffff;
		type |= newType;
	}

	public int getType()
	{
		return type & 0xffff;
	}

	public boolean isFlagged(int flag)
	{
		// True when any bit of flag is set in the type word.
		return (type & flag) > 0;
	}

	public void setFlag(int flag)
	{
		type |= flag;
	}

	public void setSender(long newSender)
	{
		this.sender = newSender;
	}
	
	public long getSender()
	{
		return sender;
	}

	public void setDestination(long newDestination)
	{
		this.destination = newDestination;
	}

	public long getDestination()
	{
		return destination;
	}

	public void setTimestamp()
	{
		this.timestamp = GlobalTime.getGlobalTime();
	}

	public void appendTimestamp()
	{
		setTimestamp();
	}

	public void setTimestamp(long time)
	{
		this.timestamp = time;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setHashcode(int newHashcode)
	{
		this.hashcode = newHashcode;
	}

	public int getHashcode()
	{
		return hashcode;
	}

        public void setFactory(EventFactory ef)
        {
            myFactory = ef;
        }

        public void free()
        {
            if( myFactory != null )
                myFactory.free(this);
        }
        
	public abstract void pack() throws IOException;
	public abstract void unpack() throws IOException;

	/**
	 * Writes the type word, the timestamp and the id, then packs the subclass fields and writes
	 * the payload length and bytes; fromDatagram reads them back in this order and takes the
	 * sender from the datagram's address.
	 */
	public void toDatagram(Datagram datagram) throws IOException 
	{
		datagram.writeInt(type);
		datagram.writeLong(timestamp);
		datagram.writeInt(hashcode);

		pack();
		resetRead();
		int len = getLength();
		datagram.writeInt(len);
		datagram.write(payload, payloadIndex, len);
	}

	public int getExpectedPayloadSize()
	{
		return PAYLOAD_OFFSET + getLength();
	}

	public void fromDatagram(Datagram datagram) throws IOException 
	{
		setSender(IEEEAddress.toLong(datagram.getAddress()));
		this.type = datagram.readInt();
		this.timestamp = datagram.readLong();
		this.hashcode = datagram.readInt();
		int size = datagram.readInt();
		// Rejects a size that is negative or larger than the whole datagram before the buffer is
		// sized from it.
		if (size < 0 || size > datagram.getLength())
		{
			throw new IOException("Invalid payload size: " + size);
		}
		// Only the raw payload is restored here; subclass fields stay unset until unpack is
		// called, as the Configuration and Information copy constructors do.
		preinit(PAYLOAD_OFFSET + size);
		datagram.readFully(payload, 0, size);
		endOfDataIndex = size;
		payloadIndex = 0;
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(out);
		this.serialize(dataOut);
		return out.toByteArray();
	}

	/**
	 * This byte form also carries sender and destination, unlike the datagram form. deserialize
	 * reads it in the same order. The event is packed first, as deserialize unpacks it last.
	 */
	public void serialize(DataOutputStream dataOut)
	{
		try
		{
			pack();
			dataOut.writeInt(type);
			dataOut.writeLong(sender);
			dataOut.writeLong(destination);
			dataOut.writeLong(timestamp);
			dataOut.writeInt(hashcode);
			super.serialize(dataOut);
		}
		catch(Exception exp)
		{
			// A failure is printed, not thrown, so the caller may get partial bytes.
			exp.printStackTrace();
		}
	}

	public Event(byte[] bytes)
	{
		ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
		DataInputStream dataIn = new DataInputStream(byteIn);
		// unpack runs inside construction, before any subclass field initializers, which would
		// then overwrite the values it read.
		this.deserialize(dataIn);
	}

	public void deserialize(DataInputStream dataIn)
	{
		try
		{
			type = dataIn.readInt();
			sender = dataIn.readLong();
			destination = dataIn.readLong();
			timestamp = dataIn.readLong();
			hashcode = dataIn.readInt();
			super.deserialize(dataIn);
			unpack();
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}

	private void msg(String txt)
	{
		System.out.println("[Event] " + txt);
	}

}
