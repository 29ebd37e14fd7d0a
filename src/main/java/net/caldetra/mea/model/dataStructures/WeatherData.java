/*
 * Holds one forecast entry as public fields only; there is no logic, validation or default beyond
 * Java's zero and null values.
 */
package net.caldetra.mea.model.dataStructures;

/**
 * One forecast entry of the weather feed.
 */
public class WeatherData {
    public long mTimeStamp;
    public String mTime;
    public String mTemp;
    public double mTempMin;
    public double mTempMax;
    public double mPressure;
    public double mSeaLevel;
    public double mGroundLevel;
    public long mHumidity;
    public long mID;
    public String mShortInfo;
    public String mLongInfo;
    public String mIcon;
    public long mClouds;
    public double mWindSpeed;
    public double mWindDeg;
}
