/*
 * Holds the framework's fixed version numbers, 1.6.0 here, behind static getters, plus the log tag
 * used by framework classes.
 */
package com.welnemex;

/**
 * Provides all information pertaining to the Node API versioning scheme.
 */
public class APIVersion
{
    private static final int    majorVersion        = 1;
    private static final int    minorVersion        = 6;
    private static final int    build               = 0;

    /**
     * The Bluetooth receiver logs under this tag.
     */
    public static final String  LOGGING_TAG         = "Node.Android.Framework";

    public static int getMajorversion()
    {
        return majorVersion;
    }

    public static int getMinorversion()
    {
        return minorVersion;
    }

    public static int getBuild()
    {
        return build;
    }
}
