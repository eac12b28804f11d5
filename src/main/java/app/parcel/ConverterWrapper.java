/*
 * Parcelable holder for a field converter. wrap accepts only a StringToIntConverter and stores it
 * with version 1. writeToParcel writes the version as field 1 and the converter as field 2, and
 * ConverterWrapperCreator reads them back through the package-private constructor. getConverter
 * hands the converter back out.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.response.FastJsonResponse;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ConverterWrapper extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ConverterWrapper> CREATOR = new ConverterWrapperCreator();
    final int version;
    private final StringToIntConverter converter;

    /**
     * Used when reading from a parcel. converter is null if field 2 was absent, and getConverter
     * then throws.
     */
    ConverterWrapper(int version, StringToIntConverter converter) {
        this.version = version;
        this.converter = converter;
    }

    private ConverterWrapper(StringToIntConverter converter) {
        this.version = 1;
        this.converter = converter;
    }

    public final FastJsonResponse.FieldConverter getConverter() {
        if (this.converter != null) {
            return this.converter;
        }
        throw new IllegalStateException("There was no converter wrapped in this ConverterWrapper.");
    }

    public final void writeToParcel(Parcel dest, int flags) {
        int dataPosition = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.version);
        // With the last argument false, a null converter is left out of the parcel rather than
        // written as null, so reading leaves it null.
        SafeParcelWriter.writeParcelable(dest, 2, this.converter, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, dataPosition);
    }

    /**
     * Any other converter type, including null, is rejected with IllegalArgumentException, because
     * instanceof is false for both.
     */
    public static ConverterWrapper wrap(FastJsonResponse.FieldConverter converter) {
        if (converter instanceof StringToIntConverter) {
            return new ConverterWrapper((StringToIntConverter) converter);
        }
        throw new IllegalArgumentException("Unsupported safe parcelable field converter class.");
    }
}
