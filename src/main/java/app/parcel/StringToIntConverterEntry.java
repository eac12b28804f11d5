/*
 * One string-int pair of a StringToIntConverter in parcel form: the version is field 1, the string
 * field 2 and the int field 3, read back by StringToIntConverterEntryCreator.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class StringToIntConverterEntry extends AbstractSafeParcelable {

    public static final Parcelable.Creator<StringToIntConverterEntry> CREATOR = new StringToIntConverterEntryCreator();
    final int version;
    final String stringValue;
    final int intValue;

    /**
     * Used by the creator, which passes whatever version it read, or 0 if the field was absent.
     */
    StringToIntConverterEntry(int version, String stringValue, int intValue) {
        this.version = version;
        this.stringValue = stringValue;
        this.intValue = intValue;
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.version);
        // A null string is left out of the parcel, so reading leaves stringValue null.
        SafeParcelWriter.writeString(parcel, 2, this.stringValue, false);
        SafeParcelWriter.writeInt(parcel, 3, this.intValue);
        SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
    }

    /**
     * Used when a converter is written out; these entries always carry version 1.
     */
    StringToIntConverterEntry(String stringValue, int intValue) {
        this.version = 1;
        this.stringValue = stringValue;
        this.intValue = intValue;
    }
}
