/*
 * Groups the byte-coded settings of an accelerometer, gyroscope and magnetometer into one holder
 * whose fields are all final. Each setting is a Byte, so any of them may be null, and the codes
 * are kept exactly as given.
 */
package com.welnemex.framework.node.reading;

public class KoreConfigurationInfo {
    private final Accelerometer mAccelConfig;
    private final Gyroscope mGyroConfig;
    private final Magnetometer mMagConfig;

    public KoreConfigurationInfo(final Accelerometer accelConfig, final Gyroscope gyroConfig,final Magnetometer magConfig){
        mAccelConfig = accelConfig;
        mGyroConfig = gyroConfig;
        mMagConfig = magConfig;
    }

    public Accelerometer getAccelerometerConfiguration(){
        return mAccelConfig;
    }

    public Magnetometer getMagnetometerConfiguration(){
        return mMagConfig;
    }

    public Gyroscope getGyroscopeConfiguration(){
        return mGyroConfig;
    }

    public static class Gyroscope{
        public final Byte DataRate,HighPassFilterCutOff,Scale,HighPassMode;

        /**
         * Parameters map in field order: data rate, high-pass cutoff, scale, then high-pass mode.
         */
        public Gyroscope(final Byte dataRate, final Byte highPassFilter, final Byte scale, final Byte highPassMode){
            DataRate = dataRate;
            HighPassFilterCutOff = highPassFilter;
            Scale = scale;
            HighPassMode= highPassMode;
        }
    }

    public static class Magnetometer{
        public final Byte Gain, MinimumDataRate;

        public Magnetometer(final Byte gain, final Byte minDataRate){
            Gain = gain;
            MinimumDataRate = minDataRate;
        }
    }

    public static class Accelerometer {
        public final Byte DataRate,HighPassMode,HighPassFilterCutOff,Scale;

        /**
         * Parameter order differs from the Gyroscope constructor: high-pass mode comes first and
         * data rate third. Mixing up call sites between the two would swap settings without any
         * error.
         */
        public Accelerometer(final Byte highPassMode, final Byte highPassFilter, final Byte dataRate, final Byte scale){
            DataRate = dataRate;
            HighPassMode = highPassMode;
            HighPassFilterCutOff = highPassFilter;
            Scale = scale;
        }
    }
}
