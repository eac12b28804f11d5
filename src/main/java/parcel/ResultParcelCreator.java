package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import f1.b_2;

public final class ResultParcelCreator implements Parcelable.Creator<ResultParcel> {
    @Override
    public final ResultParcel createFromParcel(Parcel parcel) {
        int i = b_2.N(parcel);
        ItemInfo itemInfo = null;
        String todayString = null;
        String debus = null;
        while (parcel.dataPosition() < i) {
            int dataString = b_2.E(parcel);
            switch (b_2.w(dataString)) {
                case 2:
                    itemInfo = b_2.p(parcel, dataString, ItemInfo.CREATOR);
                    break;
                case 3:
                    debus = b_2.q(parcel, dataString);
                    break;
                case 4:
                    todayString = b_2.q(parcel, dataString);
                    break;
                default:
                    b_2.M(parcel, dataString);
            }
        }
        b_2.v(parcel, i);
        return new ResultParcel(itemInfo, debus, todayString);
    }

    @Override
    public final ResultParcel[] newArray(int size) {
        return new ResultParcel[size];
    }
}
