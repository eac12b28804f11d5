package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class DataParcelCreator implements Parcelable.Creator<DataParcel> {
    @Override
    public final DataParcel createFromParcel(Parcel parcel) {
        int i = SafeParcelReader.validateObjectHeader(parcel);
        String token = null;
        int i10 = 0;
        String password = null;
        byte[] expiration = null;
        while (parcel.dataPosition() < i) {
            int j = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(j)) {
                case 1:
                    i10 = SafeParcelReader.readInt(parcel, j);
                    break;
                case 2:
                    token = SafeParcelReader.createString(parcel, j);
                    break;
                case 3:
                    expiration = SafeParcelReader.createByteArray(parcel, j);
                    break;
                case 4:
                    password = SafeParcelReader.createString(parcel, j);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, j);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, i);
        return new DataParcel(i10, token, expiration, password);
    }

    @Override
    public final DataParcel[] newArray(int size) {
        return new DataParcel[size];
    }
}
