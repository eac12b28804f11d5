/*
 * Tests StringToIntConverter in both directions, zac from string to int and zad from int to
 * string. It covers a parcel round trip through ConverterWrapper, the fallback to the gms_unknown
 * entry and the wrapper's refusal of any other converter.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import com.google.android.gms.common.server.response.FastJsonResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringToIntConverterTest {

    @Test
    public void wrappedConverterSurvivesAParcel() {
        ConverterWrapper wrapper = ConverterWrapper.wrap(new StringToIntConverter().put("uno", 1).put("dos", 2));
        Parcel parcel = Parcel.obtain();
        wrapper.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is reset to 0 before the CREATOR reads the
        // same bytes back.
        parcel.setDataPosition(0);
        FastJsonResponse.FieldConverter read = ConverterWrapper.CREATOR.createFromParcel(parcel).getConverter();
        parcel.recycle();

        assertEquals(2, read.zac("dos"));
        assertEquals("uno", read.zad(1));
        assertNull(read.zad(3));
    }

    @Test
    public void unknownValuesFallBackToGmsUnknownWhenPut() {
        StringToIntConverter converter = new StringToIntConverter().put("a", 1).put("gms_unknown", 0);
        assertEquals(0, converter.zac("zzz"));
        // With gms_unknown mapped to 0, the unknown string "zzz" gives 0 and the unknown int 7
        // gives that key back.
        assertEquals("gms_unknown", converter.zad(7));
    }

    @Test
    public void onlyStringToIntConvertersAreWrapped() {
        FastJsonResponse.FieldConverter other = new com.google.android.gms.common.server.converter.StringToIntConverter();
        assertThrows(IllegalArgumentException.class, () -> ConverterWrapper.wrap(other));
        assertThrows(IllegalStateException.class, () -> new ConverterWrapper(1, null).getConverter());
    }
}
