package com.welnemex.framework.node.reading;

import java.util.Date;

/**
 * A reading that knows when it was taken and an int code for where that time came from.
 */
public interface TimeStampReading {
    Date getTimeStamp();

    int getTimeStampSource();
}
