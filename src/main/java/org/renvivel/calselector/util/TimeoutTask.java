package org.renvivel.calselector.util;

import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
* This class is a TimerTask class to handle the timeout
* of an Association task. Inactive otherwise.
*/
public class TimeoutTask extends TimerTask {

    private static Logger logger = Logger.getLogger(TimeoutTask.class);

    private String m_message; //for the log if timed out

    public TimeoutTask(String message) {
        m_message = message;
    }

    @Override
    public void run() {
        logger.fatal(m_message);
        // When the timer fires, the whole JVM stops with status -1, not just the association task.
        System.exit(-1);
    }
}
