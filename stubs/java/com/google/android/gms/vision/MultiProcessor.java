package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Stand-in for Play services' vision MultiProcessor (Play services are not on these machines): one tracker per
 * item id, made by the factory and told of its item when the id first shows; a tracker is dropped once its id is
 * missing from a frame.
 */
public class MultiProcessor<T> implements Detector.Processor<T> {
    private final Factory<T> factory;
    private SparseArray<Tracker<T>> trackers = new SparseArray<>();

    private MultiProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    @Override
    public void receiveDetections(SparseArray<T> detections) {
        SparseArray<Tracker<T>> seen = new SparseArray<>();
        for (int i = 0; i < detections.size(); i++) {
            int id = detections.keyAt(i);
            T item = detections.valueAt(i);
            Tracker<T> tracker = trackers.get(id);
            if (tracker == null) {
                tracker = factory.create(item);
                tracker.onNewItem(id, item);
            }
            seen.put(id, tracker);
        }
        trackers = seen;
    }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    public static class Builder<T> {
        private final Factory<T> factory;

        public Builder(Factory<T> factory) {
            this.factory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(factory);
        }
    }
}
