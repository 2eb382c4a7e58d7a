/*
 * A named log source that forwards each message, tagged with its source name, to at most one
 * handler; messages are dropped while no handler is set.
 */
package com.sun.spotx.yggdrasil.logging;

public class Logger
{
	private LogHandler handler;
	private final String src;

        Logger(String src)
        {
            this.src = src;
        }

	/**
	 * Replaces any handler set earlier.
	 */
	public void addHandler(LogHandler handler)
	{
            this.handler = handler;
	}

	public void removeHandler(LogHandler handler)
	{
            this.handler = null;
	}

	private void notifyLogHandlers(String msg, LogLevel level)
	{
            if ( handler != null )
            {
                handler.publish(src, msg, level);
            }
	}

	public void log(String msg, LogLevel level)
	{
            notifyLogHandlers(msg, level);
	}
}
