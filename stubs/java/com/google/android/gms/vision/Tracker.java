package com.google.android.gms.vision;

/** Stand-in for Play services' vision Tracker (Play services are not on these machines): told of each new item. */
public class Tracker<T> {
    public void onNewItem(int id, T item) {
    }
}
