/*
 * Rebuilds a ResultParcel from a SafeParcel-layout Parcel by reading field headers up to the end
 * offset from validateObjectHeader. ID 2 is a nested ItemInfo read through its CREATOR, and 3 and
 * 4 are strings. Any other ID, including 1, is skipped, and fields that never appear stay null.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ResultParcelCreator implements Parcelable.Creator<ResultParcel> {
    @Override
    public final ResultParcel createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ItemInfo itemInfo = null;
        String todayString = null;
        String debus = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    itemInfo = SafeParcelReader.createParcelable(parcel, header, ItemInfo.CREATOR);
                    break;
                case 3:
                    debus = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    todayString = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // ensureAtEnd throws if reading did not stop exactly at the declared end, so a bad field
        // length fails here instead of yielding a partly read object.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ResultParcel(itemInfo, debus, todayString);
    }

    @Override
    public final ResultParcel[] newArray(int size) {
        return new ResultParcel[size];
    }
}
