package com.google.android.gms.vision.barcode;

/** Stand-in for Play services' vision Barcode (Play services are not on these machines): a code's text. */
public class Barcode {
    /** The text as the code holds it. */
    public String rawValue;
    /** The text to show; the same as rawValue, as the stand-in reads no structured values. */
    public String displayValue;

    Barcode(String value) {
        rawValue = value;
        displayValue = value;
    }
}
