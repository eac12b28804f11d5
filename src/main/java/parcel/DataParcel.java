/*
 * Holds four values and writes them in the SafeParcel format: an object header, fields 1 to 4,
 * then finishObjectHeader closes the header with the written length. Reading back goes through the
 * shared CREATOR.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The parcel DataParcelCreator reads: a version, a token, an expiration and a password.
 */
public final class DataParcel extends AbstractSafeParcelable {

    public static final Parcelable.Creator<DataParcel> CREATOR = new DataParcelCreator();
    final int version;
    final String token;
    final byte[] expiration;
    final String password;

    DataParcel(int version, String token, byte[] expiration, String password) {
        this.version = version;
        this.token = token;
        this.expiration = expiration;
        this.password = password;
    }

    /**
     * Field ids 1 to 4 must match the ids read by DataParcelCreator.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, version);
        // With the last argument false, a null value leaves the field out of the parcel instead of
        // writing a null marker, so the reader must accept it missing.
        SafeParcelWriter.writeString(dest, 2, token, false);
        SafeParcelWriter.writeByteArray(dest, 3, expiration, false);
        SafeParcelWriter.writeString(dest, 4, password, false);
        SafeParcelWriter.finishObjectHeader(dest, header);
    }
}
