/*
 * Writes an ItemInfo and two strings under ids 2 to 4, all inside one object header whose length
 * finishObjectHeader fills in; CREATOR reads them back.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The parcel ResultParcelCreator reads: an ItemInfo and two strings.
 */
public final class ResultParcel extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ResultParcel> CREATOR = new ResultParcelCreator();
    final ItemInfo itemInfo;
    final String debus;
    final String todayString;

    ResultParcel(ItemInfo itemInfo, String debus, String todayString) {
        this.itemInfo = itemInfo;
        this.debus = debus;
        this.todayString = todayString;
    }

    /**
     * Field ids 2 to 4 must match the ids read by ResultParcelCreator.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(dest);
        // The ItemInfo is nested as its own object, written by its writeToParcel with the same
        // flags; it carries no fields.
        SafeParcelWriter.writeParcelable(dest, 2, itemInfo, flags, false);
        SafeParcelWriter.writeString(dest, 3, debus, false);
        SafeParcelWriter.writeString(dest, 4, todayString, false);
        SafeParcelWriter.finishObjectHeader(dest, header);
    }
}
