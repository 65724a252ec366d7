/*
 * Checks that Logger prints info lines to standard output and errors, with the exception's
 * message, to standard error, and prints nothing while the static logEnabled flag is off.
 */
package com.cyberio.progressbar;

import static com.cyberio.progressbar.ProgressBarTest.captured;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class LoggerTest {
    private final Runnable logBoth = new Runnable() {
        public void run() {
            Logger.info("Loading");
            Logger.error("Download failed", new Exception("timed out"));
        }
    };

    @After
    public void disable() {
        // The flag is static, so it is reset here for the tests that follow.
        Logger.logEnabled = false;
    }

    @Test
    public void infoGoesToStdoutAndErrorsToStderrOnlyWhileEnabled() {
        Logger.logEnabled = false;
        assertEquals("", captured(false, logBoth) + captured(true, logBoth));
        Logger.logEnabled = true;
        String nl = System.lineSeparator();
        assertEquals("[INFO]: Loading" + nl, captured(false, logBoth));
        assertEquals("[ERROR]: Download failed. timed out" + nl, captured(true, logBoth));
    }
}
