/*
 * Writes each parcelable to a Parcel, rewinds the parcel and rebuilds the object through its
 * CREATOR. It then compares every field it set. If writeToParcel and the CREATOR disagree on field
 * order, these checks fail.
 */
package jp.selvedex.mbg.pioneerkit.common.aidl;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The kit's parcelables cross the binder between launcher and service: what is written is read back in order. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParcelRoundTripTest {

    @Test
    public void deviceSpecSurvivesParcel() {
        ExtDeviceSpecInfoIner in = new ExtDeviceSpecInfoIner();
        // Each field gets a distinct value, so two fields swapped on read would fail an assert.
        in.setExtDeviceID(0x2002);
        in.setPointerNum(2);
        in.setLocationDevice(1);
        in.setRemoteController(3);
        in.setConnectedMode(4);
        in.setCanBusController(5);
        Parcel p = Parcel.obtain();
        in.writeToParcel(p, 0);
        // After writing, the position sits at the end of the data, so without rewinding the
        // CREATOR would read nothing.
        p.setDataPosition(0);
        ExtDeviceSpecInfoIner out = ExtDeviceSpecInfoIner.CREATOR.createFromParcel(p);
        // The parcel goes back to the pool once the object has been rebuilt from it.
        p.recycle();
        assertEquals(0x2002, out.getExtDeviceID());
        assertEquals(2, out.getPointerNum());
        assertEquals(1, out.getLocationDevice());
        assertEquals(3, out.getRemoteController());
        assertEquals(4, out.getConnectedMode());
        assertEquals(5, out.getCanBusController());
    }

    @Test
    public void parkingInfoSurvivesParcel() {
        ExtParkingInfo in = new ExtParkingInfo();
        // These are public fields rather than setters. The distinct values 7 and 3 again catch
        // floors and curFloor being swapped.
        in.floors = 7;
        in.curFloor = 3;
        Parcel p = Parcel.obtain();
        in.writeToParcel(p, 0);
        p.setDataPosition(0);
        ExtParkingInfo out = ExtParkingInfo.CREATOR.createFromParcel(p);
        p.recycle();
        assertEquals(7, out.floors);
        assertEquals(3, out.curFloor);
    }
}
