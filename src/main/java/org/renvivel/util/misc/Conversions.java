package org.renvivel.util.misc;

import java.util.Date;

/**
 * Conversions between time representations.
 */
public class Conversions {

    /** The MJD of 1970-01-01T00:00:00 UTC */
    public static final double MJD_OF_EPOCH = 40587.0;

    private static final double MILLISECONDS_PER_DAY = 86400000.0;

    /**
     * @param mjdObs a modified Julian date
     * @return the same instant as a Java date
     */
    public static Date convertMjdObsToJavaDate(double mjdObs) {
        // The offset from the epoch in days, times 86400000 ms, rounded to the nearest
        // millisecond. For example, MJD 40588.5 gives 1.5 × 86400000 = 129600000 ms, which is
        // 1970-01-02T12:00 UTC.
        return new Date(Math.round((mjdObs - MJD_OF_EPOCH) * MILLISECONDS_PER_DAY));
    }
}
