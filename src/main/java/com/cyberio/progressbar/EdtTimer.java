package com.cyberio.progressbar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Runs the task on the event dispatch thread every period milliseconds, from construction on.
 */
class EdtTimer extends Timer {
    /**
     * Starts itself on construction. The first run comes one period later, and runs repeat until
     * stop() is called.
     */
    EdtTimer(final Runnable task, int period) {
        super(period, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                task.run();
            }
        });
        start();
    }
}
