/*
 * Per-barcode tracker that forwards each new barcode with a non-null display value to the context
 * it was built with. That context must implement BarcodeListener, or the cast in the constructor
 * fails.
 */
package es.dorsatia.android_ayuda.barcode;

import android.content.Context;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.Tracker;

class BarcodeDetectorProcessor extends Tracker<Barcode> {
    public interface BarcodeListener{
        void onBarcodeDetected(Barcode barcode);
    }
    private BarcodeListener listener;

    BarcodeDetectorProcessor (Context context){
        listener = ((BarcodeListener) context);
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        if(item.displayValue!= null){
            listener.onBarcodeDetected(item);
        }
    }
}
