package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import f1.b_2;

public final class DataParcelCreator implements Parcelable.Creator<DataParcel> {
    @Override
    public final DataParcel createFromParcel(Parcel parcel) {
        int i = b_2.N(parcel);
        String token = null;
        int i10 = 0;
        String password = null;
        byte[] expiration = null;
        while (parcel.dataPosition() < i) {
            int j = b_2.E(parcel);
            switch (b_2.w(j)) {
                case 1:
                    i10 = b_2.G(parcel, j);
                    break;
                case 2:
                    token = b_2.q(parcel, j);
                    break;
                case 3:
                    expiration = b_2.g(parcel, j);
                    break;
                case 4:
                    password = b_2.q(parcel, j);
                    break;
                default:
                    b_2.M(parcel, j);
            }
        }
        b_2.v(parcel, i);
        return new DataParcel(i10, token, expiration, password);
    }

    @Override
    public final DataParcel[] newArray(int size) {
        return new DataParcel[size];
    }
}
