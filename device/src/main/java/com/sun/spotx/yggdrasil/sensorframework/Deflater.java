package com.sun.spotx.yggdrasil.sensorframework;

import com.sun.spot.util.Utils;
import com.sun.spotx.yggdrasil.logging.LogLevel;
import com.sun.spotx.yggdrasil.logging.Logger;
import com.sun.spotx.yggdrasil.logging.LoggerFactory;
import com.sun.spotx.yggdrasil.taskmanager.AbsolutePeriodTask;

public class Deflater extends AbsolutePeriodTask {

    Switchboard switchboard = null;
    private Logger logger;

    /**
     * @param hour to fire
     * @param minute to fire (the exact minute to fire it)
     * @param period between run times
     */
    public Deflater(int hour, int minute, int period) {
        super("deflater", hour, minute, period);
        switchboard = Switchboard.getInstance();
        logger = LoggerFactory.createLogger("Deflater");
    }

    public void performTask() {

        // The radio must be on before the queue is deflated below.
        switchboard.turnRadioOn();
        logger.log("[Deflate] performTask", LogLevel.DEBUG);

        // keep the radio on until six seconds after this point
        long target_sleep = System.currentTimeMillis() + 6000;


        // Two of the six seconds pass before the queue is sent.
        Utils.sleep(2000);
        this.switchboard.deflateQ(SensorFramework.getInstance().getProperty("base_address"));


        // sleep for the rest of the time since the stored point
        sleepFer(target_sleep - System.currentTimeMillis());


        this.switchboard.turnRadioOff();




    }

    /**
     * Zero or negative time, e.g. when deflateQ ran past the six-second mark, skips the sleep so
     * the radio is turned off at once.
     */
    protected void sleepFer(long time) {
        if (time > 0) {
            Utils.sleep(time);
        }
    }
}
