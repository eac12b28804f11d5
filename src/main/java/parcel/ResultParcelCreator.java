package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ResultParcelCreator implements Parcelable.Creator<ResultParcel> {
    @Override
    public final ResultParcel createFromParcel(Parcel parcel) {
        int i = SafeParcelReader.validateObjectHeader(parcel);
        ItemInfo itemInfo = null;
        String todayString = null;
        String debus = null;
        while (parcel.dataPosition() < i) {
            int dataString = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(dataString)) {
                case 2:
                    itemInfo = SafeParcelReader.createParcelable(parcel, dataString, ItemInfo.CREATOR);
                    break;
                case 3:
                    debus = SafeParcelReader.createString(parcel, dataString);
                    break;
                case 4:
                    todayString = SafeParcelReader.createString(parcel, dataString);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, dataString);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, i);
        return new ResultParcel(itemInfo, debus, todayString);
    }

    @Override
    public final ResultParcel[] newArray(int size) {
        return new ResultParcel[size];
    }
}
