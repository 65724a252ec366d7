/*
 * Lets ProgressBar signal completion: done() runs on each progress call of 100 or more.
 */
package com.cyberio.progressbar;

public interface Callback {
    void done();
}
