/*
 * Round-trips DataParcel and ResultParcel through a Parcel. roundTrip writes the value, rewinds,
 * and reads it back with the class's CREATOR. A test passes only if the creator reads the fields
 * in the order writeToParcel wrote them.
 */
package parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelCreatorsTest {

    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Reading starts where writing ended unless the position goes back to 0; without this the
        // creator would read past the data.
        parcel.setDataPosition(0);
        T read = creator.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    @Test
    public void dataParcelReadsEachField() {
        DataParcel read = roundTrip(new DataParcel(3, "token", new byte[] {1, 2}, "secret"), DataParcel.CREATOR);
        assertEquals(3, read.version);
        assertEquals("token", read.token);
        assertArrayEquals(new byte[] {1, 2}, read.expiration);
        assertEquals("secret", read.password);
    }

    @Test
    public void resultParcelReadsItsItemAndStrings() {
        ResultParcel read = roundTrip(new ResultParcel(new ItemInfo(), "debus", "hoy"), ResultParcel.CREATOR);
        assertNotNull(read.itemInfo);
        assertEquals("debus", read.debus);
        assertEquals("hoy", read.todayString);
    }
}
