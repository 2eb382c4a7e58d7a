/*
 * Prints log messages to standard output when the handler's threshold is at or above the message's
 * level.
 */
package com.sun.spotx.yggdrasil.logging;

public class ConsoleLogHandler implements LogHandler
{
	private int currentLogLevel;

	public ConsoleLogHandler()
	{
		currentLogLevel = LogLevel.NONE.intValue();
	}

	public void publish(String src, String msg, LogLevel level)
	{
		// A higher threshold prints more: at WARN (3), DEBUG (1) through WARN print and ERROR (4)
		// does not; the initial NONE (0) prints only NONE messages.
		if (currentLogLevel >= level.intValue())
		{
			System.out.println("[" + level.toString() + " " + src + " ] " + msg);
		}
	}

	public void setLoggingLevel(LogLevel level)
	{
		currentLogLevel = level.intValue();
	}
}
