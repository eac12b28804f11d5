/*
 * Rebuilds a StringToIntConverterEntry from a parcel by reading fields 1 to 3 by id up to the
 * object's end offset.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StringToIntConverterEntryCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);

        int version = 0;
        int intValue = 0;
        // Defaults for absent fields: version 0, intValue 0 and a null stringValue.
        String stringValue = null;

        // Field order does not matter, and unknown ids are skipped, so an entry written with extra
        // fields still reads.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    stringValue = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    intValue = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Fails unless the read position lands exactly on the end offset from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new StringToIntConverterEntry(version, stringValue, intValue);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StringToIntConverterEntry[size];
    }
}
