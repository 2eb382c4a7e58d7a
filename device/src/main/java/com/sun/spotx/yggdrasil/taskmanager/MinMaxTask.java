package com.sun.spotx.yggdrasil.taskmanager;

import com.sun.spotx.yggdrasil.logging.LogLevel;
import com.sun.spotx.yggdrasil.logging.Logger;
import com.sun.spotx.yggdrasil.logging.LoggerFactory;

/**
 * Min max task accepts a suggested execution time if it lies between
 * the min and max bounds around its preferred next execution time;
 * otherwise the preferred time is used.
 */

public abstract class MinMaxTask extends PeriodicTask {
    private long minBound, preferredPeriod, maxBound; 
    private Logger logger;

    /**
     * Requires min ≤ preferred ≤ max and throws otherwise. The bounds are stored as offsets:
     * periods of 50, 60 and 80 seconds give minBound 10 s and maxBound 20 s.
     */
    public MinMaxTask(String name, long minPeriod, 
        long preferredPeriod, long maxPeriod) {

        super(name,preferredPeriod);
        if (minPeriod > preferredPeriod || maxPeriod < preferredPeriod)
            throw new RuntimeException(
                "illegal declaration of MinMaxTask [ min < preferred < max ]");
        minBound = (preferredPeriod - minPeriod);
        this.preferredPeriod = preferredPeriod;
        maxBound = (maxPeriod - preferredPeriod);
        logger = 
            LoggerFactory.createLogger("MinMaxTask");
    }

    /**
     * Keeps the suggestion only inside [preferred − minBound, preferred + maxBound] and stores the
     * result as the next execution time. With preferred at 1000 s and the offsets above, 995 s is
     * kept and 1025 s gives 1000 s. Because preferred is read from the stored value, an accepted
     * suggestion becomes the centre of the next call's window.
     */
    public long getNextExecutionTime(long suggested) {
    
        long preferred = getNextExecutionTime();
        long minNext = preferred - minBound;
        long maxNext = preferred + maxBound;
        long nextTime = suggested;

        if (nextTime < minNext || nextTime > maxNext)
            nextTime = preferred;
        else 
            logger.log("MODIFYING next execution time " + preferred + " -> " + 
                nextTime, LogLevel.DEBUG);

        setNextExecutionTime(nextTime);
        return(nextTime);
    }
}
