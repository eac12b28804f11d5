package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelUtils;

public final class StringToIntConverterEntryCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelUtils.readObjectHeader(parcel);

        int version = 0;
        int intValue = 0;
        String stringValue = null;

        while (parcel.dataPosition() < end) {
            int header = ParcelUtils.readHeader(parcel);
            switch (ParcelUtils.getFieldId(header)) {
                case 1:
                    version = ParcelUtils.readInt(parcel, header);
                    break;
                case 2:
                    stringValue = ParcelUtils.readString(parcel, header);
                    break;
                case 3:
                    intValue = ParcelUtils.readInt(parcel, header);
                    break;
                default:
                    ParcelUtils.skipField(parcel, header);
                    break;
            }
        }
        ParcelUtils.ensureAtEnd(parcel, end);
        return new StringToIntConverterEntry(version, stringValue, intValue);
    }

    @Override
    public final Object[] newArray(int i) {
        return new StringToIntConverterEntry[i];
    }
}
