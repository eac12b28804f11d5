/*
 * Rebuilds a DataParcel from a Parcel in SafeParcel layout. validateObjectHeader gives the end
 * offset, then each field header is read and dispatched by ID until that offset: 1 is the version,
 * 2 the token, 3 the expiration bytes and 4 the password. Unknown IDs are skipped, and fields that
 * never appear stay null or 0.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class DataParcelCreator implements Parcelable.Creator<DataParcel> {
    @Override
    public final DataParcel createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String token = null;
        int version = 0;
        String password = null;
        byte[] expiration = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    token = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    expiration = SafeParcelReader.createByteArray(parcel, header);
                    break;
                case 4:
                    password = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // ensureAtEnd throws if reading did not stop exactly at the declared end, so a bad field
        // length fails here.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new DataParcel(version, token, expiration, password);
    }

    @Override
    public final DataParcel[] newArray(int size) {
        return new DataParcel[size];
    }
}
