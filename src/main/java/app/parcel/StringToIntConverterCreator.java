/*
 * Reads a StringToIntConverter back from a parcel. Field 1 is the version and field 2 a typed list
 * of entries, each built by StringToIntConverterEntry.CREATOR; both go to the package-private
 * constructor.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StringToIntConverterCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);

        int version = 0;
        ArrayList entries = null;

        // Reads by field id up to the end offset from the header, so field order does not matter
        // and unknown ids are skipped; an absent field leaves version 0 or entries null.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    entries = SafeParcelReader.createTypedList(parcel, header, StringToIntConverterEntry.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Fails unless the read position lands exactly on the header's end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new StringToIntConverter(version, entries);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StringToIntConverter[size];
    }
}
