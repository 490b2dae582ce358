package org.renvivel.calselector.util;

/**
 *  Class contains constants used by various classes in the application
 */
public class Constants {


    /**
     * MJD_OBS
     */
    public final static String MJD_OBS = "mjd_obs";

    /**
     * DP_ID
     */
    public final static String DP_ID = "dp_id";

    /**
     * TPL_START
     */
    public final static String TPL_START = "tpl_start";

    /**
     * CERTIFIED
     */
    public final static String CERTIFIED = "certified";

    /**
     * VIRTUAL
     */
    public final static String VIRTUAL = "virtual";

    /**
     * Certification keyword
     */
    public static final String CERTIFIED_KW = "_CERTIFIED";

    /**
     * error msg when no assoc has been found for input file
     */
    public static final String ASSOC_NOT_FOUND_MSG = "No association could be established for this file. Please see http://www.renvivel.org/sci/archive/calselectorInfo.html for more information.";

    /**
     * error msg when technical errors prevent file from being processed
     */
    public static final String TECH_ERROR_MSG = "This file could not be processed for technical reasons. The problem will be attended to, typically within two working days.";

    /**
     * Default category value
     */
    public static final String UNKNOWN_CATEGORY = "UNKNOWN_CATEGORY";

    /**
     * Error msg when the file is not known to CalSelector
     */
    public static final String FILE_NOT_SUPPORTED_MSG = "No association could be established: this file type is not supported";

}
