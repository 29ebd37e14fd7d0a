/*
 * Holds a region ID and whether its tracking is for entering or leaving, and reports the kind as a
 * lowercase word.
 */
package net.caldetra.mea.entity;

public class BeaconTracking {

    private String mRegionID;
    private Type mTrackingType;

    public BeaconTracking(String regionID, Type trackingType){
        mRegionID = regionID;
        mTrackingType = trackingType;
    }

    public String getRegionID() {
        return mRegionID;
    }

    public void setRegionID(String regionID) {
        this.mRegionID = regionID;
    }

    /**
     * ENTER gives "enter" and LEAVE gives "leave". If the type is null, the equals call throws
     * NullPointerException.
     */
    public String getTrackingType() {
        if(mTrackingType.equals(Type.ENTER)){
            return "enter";
        }else if(mTrackingType.equals(Type.LEAVE)){
            return "leave";
        }
        return "";
    }

    public void setTrackingType(Type trackingType) {
        this.mTrackingType = trackingType;
    }

    public enum Type{
        ENTER,
        LEAVE;
    }
}
