package com.sun.spotx.yggdrasil.example;

import com.sun.spotx.yggdrasil.logging.LoggerFactory;
import com.sun.spotx.yggdrasil.sensorframework.SensorFramework;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Example node of the sensor framework: starts the framework with console logging and samples its
 * health sensor once every deflater period.
 */
public class NodeApplication extends MIDlet {

    protected void startApp() throws MIDletStateChangeException {
        LoggerFactory.enableDefaultLogging();
        SensorFramework.getInstance().enableFrameworkSensors(
                Integer.parseInt(SensorFramework.getProperty("deflator_interval")));
    }

    protected void pauseApp() { }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException { }
}
