/*
 * Rebuilds a ConverterWrapper from the parcel layout that ConverterWrapper.writeToParcel produces,
 * reading fields by id until the object's end offset.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConverterWrapperCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);

        int version = 0;
        StringToIntConverter stringToIntConverter = null;

        // Fields may arrive in any order, and unknown ids are skipped. Absent fields keep their
        // defaults: version 0 and a null converter, on which getConverter later throws.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    stringToIntConverter = SafeParcelReader.createParcelable(parcel, header, StringToIntConverter.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Checks that reading stopped exactly at the end offset recorded in the header, and fails
        // on a mismatch.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ConverterWrapper(version, stringToIntConverter);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConverterWrapper[size];
    }
}
