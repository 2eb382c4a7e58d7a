/*
 * Keeps one Logger per name and can attach a shared console handler to a fixed list of module
 * loggers. createLogger returns the cached logger for a name and creates it on first use, so the
 * enable, disable and addHandler calls act on the same instances the modules hold.
 */
package com.sun.spotx.yggdrasil.logging;

import java.util.Enumeration;
import java.util.Hashtable;

public class LoggerFactory 
{
    /**
     * Maps each name to its Logger. createLogger is synchronized, so its check-and-put cannot
     * create two loggers for one name.
     */
    private static final Hashtable loggers = new Hashtable();

    public static final synchronized Logger createLogger(String name) 
    {
        if (loggers.containsKey(name)) 
        {
            return (Logger) loggers.get(name);
        }
        Logger logger = new Logger(name);
        loggers.put(name, logger);
        return logger;
    }

    private static boolean loggingEnabled = false;

    private static LogHandler consoleLogHandler;

    public static final synchronized void enableDefaultLogging(boolean enable) 
    {
        // Repeating the current setting does nothing, so the console handler is not built twice.
        if (loggingEnabled != enable) 
        {
            loggingEnabled = enable;
            String modules[] = 
            {
                "SensorFramework",
                "Switchboard",
                "TaskManager",
                "RadiogramListener",
                "eDemoSensors",
                "PacketServer",
                "EventServer",
                "RadioSensors",
                "SampleType",
                "Sample",
                "RequestTable",
                "Sensor"
            };
            
            if (loggingEnabled) 
            {
                consoleLogHandler = new ConsoleLogHandler();
                // ALL is the highest rank, so the console handler prints every level.
                consoleLogHandler.setLoggingLevel(LogLevel.ALL);
                for (int x = 0; x < modules.length; x++) 
                {
                    Logger logger = createLogger(modules[x]);
                    logger.addHandler(consoleLogHandler);
                }
            } 
            else 
            {
                for (int x = 0; x < modules.length; x++) 
                {
                    Logger logger = createLogger(modules[x]);
                    logger.removeHandler(consoleLogHandler);
                }
                consoleLogHandler = null;
            }
        }
    }

    public static final void enableDefaultLogging() 
    {
        enableDefaultLogging(true);
    }

    /**
     * Reaches only loggers created so far. Each Logger holds a single handler, so this replaces
     * the handler of every existing logger, including the console one.
     */
    public static void addHandler(LogHandler handler)
    {
        Enumeration existing = loggers.elements();
        while(existing.hasMoreElements())
        {
            ((Logger)existing.nextElement()).addHandler(handler);
        }
    }
}
