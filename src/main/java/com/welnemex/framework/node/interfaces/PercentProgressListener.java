/*
 * Reports how far a task has progressed, as a percentage value.
 */
package com.welnemex.framework.node.interfaces;

public interface PercentProgressListener {
    void onProgressUpdate(Object task, float percentage);
}
