/*
 * Holds one position fix: latitude and longitude, plus altitude, speed, bearing and accuracy, each
 * with its own has-flag, and a timestamp with a flag marking whether it is real GPS time. The two
 * converting constructors copy every field, flags included, from an ExtLocation or an
 * AAM2LocationInfo. The no-argument constructor leaves coordinates at zero and every has-flag
 * false. Setters for the optional values raise their flag, and the remove methods reset value and
 * flag together, so readers should test the flag before trusting the value.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.common;

import jp.selvedex.ce.aam2.AAM2Kit.AAM2LocationInfo;
import jp.selvedex.mbg.pioneerkit.ExtLocation;

public class cmLocation {
    private double mLatitude =0.000000;
    private double mLongitude =0.000000;
    private boolean mHasAltitude = false;
    private double mAltitude =0.000;
    private boolean mHasSpeed = false;
    private float mSpeed =0.000f;
    private boolean mHasBearing = false;
    private float mBearing =0;
    private long mGpsTime =0l;
    private boolean misRealGpsTime=false;

    private boolean mHasAccuracy = false;
    /**
     * Unset accuracy reads -1 on a new object but 0 after removeAccuracy, so hasAccuracy, not the
     * value, tells whether accuracy is known.
     */
    int mAccuracy=-1;
    public cmLocation(){
    }

    /**
     * Copies each value together with its has-flag as given, so a value whose flag is false is
     * kept as received rather than cleared.
     */
    public cmLocation(ExtLocation receivedPosition){
        mLatitude = receivedPosition.getLatitude();
        mLongitude = receivedPosition.getLongitude();
        mHasAltitude = receivedPosition.hasAltitude();
        mAltitude = receivedPosition.getAltitude();
        mHasSpeed = receivedPosition.hasSpeed();
        mSpeed = receivedPosition.getSpeed();
        mHasBearing = receivedPosition.hasBearing();
        mBearing = receivedPosition.getBearing();

        mGpsTime = receivedPosition.getTime();
        misRealGpsTime = receivedPosition.isRealGpsTime();

        mHasAccuracy = receivedPosition.hasAccuracy();
        mAccuracy = receivedPosition.getAccuracy();
    }
    public cmLocation(AAM2LocationInfo receivedPosition){
        mLatitude = receivedPosition.getLatitude();
        mLongitude = receivedPosition.getLongitude();
        mHasAltitude = receivedPosition.hasAltitude();
        mAltitude = receivedPosition.getAltitude();
        mHasSpeed = receivedPosition.hasSpeed();
        mSpeed = receivedPosition.getSpeed();
        mHasBearing = receivedPosition.hasBearing();
        mBearing = receivedPosition.getBearing();

        mGpsTime = receivedPosition.getTime();
        misRealGpsTime = receivedPosition.isRealGpsTime();

        mHasAccuracy = receivedPosition.hasAccuracy();
        mAccuracy = receivedPosition.getAccuracy();
    }

    public boolean hasAccuracy(){
        return mHasAccuracy;
    }

    public int getAccuracy(){
        return mAccuracy;
    }
    public void setAccuracy(int accuracy){
        mAccuracy = accuracy;
        mHasAccuracy = true;
    }
    public void removeAccuracy(){
        mAccuracy = 0;
        mHasAccuracy = false;
    }

    public double getLatitude(){
        return mLatitude;
    }
    /**
     * Latitude and longitude have no has-flag and no range check; any double is stored as given.
     */
    public void setLatitude(double newLatitude){
        mLatitude = newLatitude;
    }
    public double getLongitude(){
        return mLongitude;
    }
    public void setLongitude(double newLongitude){
        mLongitude = newLongitude;
    }

    public boolean hasAltitude(){
        return mHasAltitude;
    }

    public double getAltitude(){
        return mAltitude;
    }
    public void setAltitude(double newAltitude){
        mAltitude = newAltitude;
        mHasAltitude = true;
    }
    public void removeAltitude(){
        mAltitude = 0;
        mHasAltitude = false;
    }

    public boolean hasSpeed(){
        return mHasSpeed;
    }

    public float getSpeed(){
        return mSpeed;
    }
    public void setSpeed(float newSpeed){
        mSpeed = newSpeed;
        mHasSpeed = true;
    }
    public void removeSpeed(){
        mSpeed = 0;
        mHasSpeed = false;
    }

    public boolean hasBearing(){
        return mHasBearing;
    }

    public float getBearing(){
        return mBearing;
    }
    /**
     * Wraps the angle into [0, 360) by repeated steps of 360 before storing it: -90 becomes 270,
     * and 725 becomes 365 and then 5. A NaN passes both loops and is stored unchanged.
     */
    public void setBearing(float newBearing){
        while (newBearing < 0f)
            newBearing += 360f;
        while (newBearing >= 360f)
            newBearing -= 360f;
        mBearing = newBearing;
        mHasBearing = true;
    }
    public void removeBearing(){
        mBearing = 0;
        mHasBearing = false;
    }

    public long getTime(){
        return mGpsTime;
    }
    /**
     * Changing the time leaves misRealGpsTime untouched; call setRealGpsTime as well if the source
     * of the time changes.
     */
    public void setTime(long newtime){
        this.mGpsTime = newtime;
    }

    /**
     * @return if the real GPS time,return TRUE,if alternate time, return FALSE */
    public boolean isRealGpsTime() {
        return misRealGpsTime;
    }
    public void setRealGpsTime(boolean isRealGpsTime) {
        this.misRealGpsTime = isRealGpsTime;
    }

}
