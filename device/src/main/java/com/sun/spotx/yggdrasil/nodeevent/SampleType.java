package com.sun.spotx.yggdrasil.nodeevent;

import com.sun.spotx.yggdrasil.logging.LogLevel;
import com.sun.spotx.yggdrasil.logging.Logger;
import com.sun.spotx.yggdrasil.logging.LoggerFactory;

import java.util.Vector;

/**
 * A sample that reads nothing: each read records the kind and size of the value a sensor asks
 * for, so the sensor's reads tell the framework what its samples hold.
 */
public class SampleType extends Sample 
{
	/**
	 * Value signatures index this table; int is 4, the default signature of a sensor value.
	 */
	private static final String[] TYPES = { "boolean", "byte", "short", "char", "int", "long", "float", "double", "UTF" };
	private static final int INT = 4;
	private static final int LONG = 5;
	private static final int DOUBLE = 7;

	private Vector types = new Vector();
	private int length = 0;
	private Logger logger = LoggerFactory.createLogger("SampleType");

	public SampleType()
	{
		super(0);
	}

	public static String getType(int type)
	{
		return type >= 0 && type < TYPES.length ? TYPES[type] : "unknown";
	}

	private void record(int type, int size)
	{
		types.addElement(new Integer(type));
		length += size;
	}

	public int readInt()
	{
		record(INT, 4);
		return 0;
	}

	public long readLong()
	{
		record(LONG, 8);
		return 0;
	}

	public double readDouble()
	{
		record(DOUBLE, 8);
		return 0;
	}

	/**
	 * The number of value bytes the reads asked for.
	 */
	public int getLength()
	{
		return length;
	}

	public int getNumVals()
	{
		return types.size();
	}

	public int[] getTypeIndex()
	{
		int[] index = new int[types.size()];
		for (int i = 0; i < index.length; i++)
		{
			index[i] = ((Integer) types.elementAt(i)).intValue();
		}
		return index;
	}

	public void printTypes(String prefix)
	{
		for (int i = 0; i < types.size(); i++)
		{
			logger.log(prefix + "value " + i + " : " + getType(((Integer) types.elementAt(i)).intValue()), LogLevel.DEBUG);
		}
	}
}
