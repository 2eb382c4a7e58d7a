/*
 * Contract for sinks that receive a logger's messages and filter them by level.
 */
package com.sun.spotx.yggdrasil.logging;

public interface LogHandler
{
	public void publish(String src, String msg, LogLevel level);
	public void setLoggingLevel(LogLevel level);
}
