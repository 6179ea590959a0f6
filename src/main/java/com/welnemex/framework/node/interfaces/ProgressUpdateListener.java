/*
 * Reports when a task finishes, whether it succeeded, and any progress messages.
 */
package com.welnemex.framework.node.interfaces;

public interface ProgressUpdateListener {
    void onTaskFinished(Object task, boolean success);

    void onProgressUpdated(String message);
}
