/*
 * Replaces the scanner library's default screen with the activity_capture layout and returns that
 * layout's zxing_barcode_scanner view as the scanner to drive.
 */
package teldato.hk.ingenium.activity;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import teldato.hk.ingenium.R;

public class CaptureActivityAnyOrientation extends CaptureActivity {
    @Override
    protected CompoundBarcodeView initializeContent() {
        setContentView(R.layout.activity_capture);
        return (CompoundBarcodeView)findViewById(R.id.zxing_barcode_scanner);
    }
}
