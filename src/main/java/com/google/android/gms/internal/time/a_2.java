/*
 * Declares an empty final class that holds no fields or methods.
 */
package com.google.android.gms.internal.time;

public final class a_2 {
}
