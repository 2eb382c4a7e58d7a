/*
 * A configuration event that carries a config type code, an int, a name and a string value, built
 * with a payload size of 0x100. pack writes those four in that order and unpack reads them back
 * the same way. The Event copy constructor unpacks at once, so a received CONFIG event can be read
 * through the getters. The boolean, long, double and float setters only hold values on this
 * object; pack does not write them.
 */
package com.sun.spotx.yggdrasil.nodeevent;

import java.io.IOException;

public class Configuration extends Event 
{
	/**
	 * MODE equals FLAG_PRIORITY (0x10000); the other codes sit in bits 16 and up, for example
	 * PROPERTY is 0x20000 and TIME is 0x50000.
	 */
	public static final int MODE = Event.FLAG_PRIORITY + 0x0000;
	public static final int PROPERTY    = 0x0002 << 16;
	public static final int SWITCHBOARD = 0x0003 << 16;
	public static final int FRAMEWORK   = 0x0004 << 16;
	public static final int TIME        = 0x0005 << 16;
        /**
         * Plain codes 1 to 8, distinct from the shifted values above.
         */
        public static final int SET_INT = 1;
        public static final int SET_STRING = 2;
        public static final int GET_VALUES = 3;
        public static final int SET_BOOLEAN = 4;
        public static final int SET_LONG = 5;
        public static final int SET_DOUBLE = 6;
        public static final int SET_FLOAT = 7;
        public static final int RCV_VALUES = 8;

	private int configtype = 0;
	private String name = "";
	private String value = "";
        private int i =0;
        private boolean bool = false;
        private long lng = 0;
        private double dbl = 0;
        private float flt = 0;
        
	public Configuration()
	{
            super(0x100);
            // setType keeps any flag bits in the type word while marking the event CONFIG.
            setType(Event.CONFIG);
	}

	public Configuration(int configtype)
	{
            super(0x100);
            setType(Event.CONFIG);
            this.configtype = configtype;
	}

	public Configuration(Event evt)
	{
            super(evt);
            // An IOException from a short or malformed payload is ignored, so fields read before
            // the failure are set and the rest keep their initial values.
            try
            {
                unpack();
            }
            catch (IOException e)
            {
            }
	}

	public void setConfigType(int newConfigType)
	{
            configtype = newConfigType;
	}

	public int getConfigType()
	{
            return configtype;
	}

        public void setName(String newName)
	{
            name = newName;
	}

        public void setString(String newValue)
        {
            value = newValue;
        }

	public String getName()
	{
            return name;
	}

        public String getString()
        {
            return value;
        }

        public int getInt() {
            return i;
        }

        public void setInt(int newInt) {
            i = newInt;
        }

        public void setBoolean(boolean newBoolean) {
            bool = newBoolean;
        }

        public boolean getBoolean() {
            return bool;
        }

        public void setDouble(double newDouble) {
            dbl = newDouble;
        }

        public double getDouble() {
            return dbl;
        }

        public void setLong(long newLong) {
            lng = newLong;
        }

        public long getLong() {
            return lng;
        }

        public void setFloat(float newFloat) {
            flt = newFloat;
        }

        public float getFloat() {
            return flt;
        }
        
	public void pack() throws IOException 
	{
		reset();
		// The order must match unpack: config type, int, name, then value.
		writeInt(getConfigType());
                writeInt(i);
		writeUTF(name);
		writeUTF(value);
	}

	public void unpack() throws IOException 
        {     
		resetRead();
		setConfigType(readInt());
                setInt(readInt());
		setName(readUTF());
		setString(readUTF());
	}
}
