/*
 * Two-way map between strings and ints that serves as a FastJsonResponse field converter. put
 * fills a HashMap and a SparseArray together; zac maps a string to its int and zad maps an int
 * back, each falling back to the "gms_unknown" entry. Only the string-to-int side is written to a
 * parcel, as a list of entries. The package-private constructor replays that list through put to
 * rebuild both maps.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.android.gms.common.server.response.FastJsonResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class StringToIntConverter extends AbstractSafeParcelable implements FastJsonResponse.FieldConverter<String, Integer> {

    public static final Parcelable.Creator<StringToIntConverter> CREATOR = new StringToIntConverterCreator();
    final int version;
    private final HashMap stringToIntMap;
    private final SparseArray intToStringMap;

    public StringToIntConverter() {
        this.version = 1;
        this.stringToIntMap = new HashMap();
        this.intToStringMap = new SparseArray();
    }

    /**
     * On duplicates, a repeated key overwrites its int while the old int still maps back to the
     * key. Example: put("a",1) then put("a",2) leaves "a"→2, with 1→"a" and 2→"a"; two keys
     * sharing one int leave that int pointing at the later key. Returns this for chaining.
     */
    public StringToIntConverter put(String key, int value) {
        this.stringToIntMap.put(key, value);
        this.intToStringMap.put(value, key);
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int dataPosition = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.version);
        // Entries follow HashMap iteration order, so the parcelled order is unspecified; the
        // reverse map is not written because reading rebuilds it.
        ArrayList entries = new ArrayList();
        for (String next : (Set<String>) this.stringToIntMap.keySet()) {
            entries.add(new StringToIntConverterEntry(next, ((Integer) this.stringToIntMap.get(next)).intValue()));
        }
        SafeParcelWriter.writeTypedList(dest, 2, entries, false);
        SafeParcelWriter.finishObjectHeader(dest, dataPosition);
    }

    // Field type ids of FastJsonResponse: a String (7) goes in, an Integer (0) comes out.
    @Override
    public final int zaa() {
        return 7;
    }

    @Override
    public final int zab() {
        return 0;
    }

    /**
     * Example: with "gms_unknown"→0 and "x"→1, input 1 gives "x" and 5 gives "gms_unknown";
     * without a "gms_unknown" key, 5 gives null.
     */
    @Override
    public final Object zad(Object obj) {
        int intValue = ((Integer) obj).intValue();
        String str = (String) this.intToStringMap.get(intValue);
        if (str != null || !this.stringToIntMap.containsKey("gms_unknown")) {
            return str;
        }
        return "gms_unknown";
    }

    /**
     * An unknown string maps to the int stored for "gms_unknown", or to null if that key is
     * absent.
     */
    @Override
    public final Object zac(Object obj) {
        Integer num = (Integer) this.stringToIntMap.get((String) obj);
        return num == null ? (Integer) this.stringToIntMap.get("gms_unknown") : num;
    }

    /**
     * Replays the parcelled entries through put, so both maps come from the single list.
     */
    StringToIntConverter(int version, ArrayList entries) {
        this.version = version;
        this.stringToIntMap = new HashMap();
        this.intToStringMap = new SparseArray();
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            StringToIntConverterEntry entry = (StringToIntConverterEntry) entries.get(i);
            put(entry.stringValue, entry.intValue);
        }
    }
}
