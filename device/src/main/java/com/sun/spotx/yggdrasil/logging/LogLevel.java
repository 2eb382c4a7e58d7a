/*
 * A fixed set of named log levels, each with a numeric rank that handlers compare against a
 * threshold; the private constructor keeps the set closed to the constants below.
 */
package com.sun.spotx.yggdrasil.logging;

public class LogLevel
{
	public static final LogLevel NONE = new LogLevel("NONE", 0);
	public static final LogLevel DEBUG = new LogLevel("DEBUG", 1);
	public static final LogLevel INFO = new LogLevel("INFO", 2);
	public static final LogLevel WARN = new LogLevel("WARN", 3);
	public static final LogLevel ERROR = new LogLevel("ERROR", 4);
	public static final LogLevel FATAL = new LogLevel("FATAL", 5);
	/**
	 * ALL has rank 0xffff, above every other level, so a threshold of ALL lets all of them
	 * through.
	 */
	public static final LogLevel ALL = new LogLevel("ALL", 0xffff);

	private String level;
	private int intValue;

	private LogLevel(String level, int intValue)
	{
		this.level = level;
		this.intValue = intValue;
	}

	/**
	 * Derived from the name only, as 1 * (42 + name hash), which agrees with equals, since equals
	 * also compares names.
	 */
	public int hashCode()
	{
		int hash = 1;
		hash *= 42 + level.hashCode();
		return hash;
	}

	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (!(other instanceof LogLevel))
		{
			return false;
		}
		return level.equals(((LogLevel) other).toString());
	}

	public int intValue()
	{
		return intValue;
	}

	public String toString()
	{
		return level;
	}
}
