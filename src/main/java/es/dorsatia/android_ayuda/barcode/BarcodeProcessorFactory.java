/*
 * MultiProcessor factory that builds a new BarcodeDetectorProcessor for each tracked barcode; all
 * of them report back to the same stored context.
 */
package es.dorsatia.android_ayuda.barcode;

import android.content.Context;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;

class BarcodeProcessorFactory implements MultiProcessor.Factory<Barcode> {
    private Context context;

    BarcodeProcessorFactory (Context context){
        this.context = context;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeDetectorProcessor(this.context);
    }
}
