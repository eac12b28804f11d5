package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Stand-in for Play services' vision Detector (Play services are not on these machines): finds items in a frame
 * by their id, and hands the items of each frame it receives to its processor.
 */
public abstract class Detector<T> {
    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    /** The stand-in detectors need no download, so they always work. */
    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void receiveFrame(Frame frame) {
        if (processor != null) processor.receiveDetections(detect(frame));
    }

    public interface Processor<T> {
        void receiveDetections(SparseArray<T> detections);
    }
}
