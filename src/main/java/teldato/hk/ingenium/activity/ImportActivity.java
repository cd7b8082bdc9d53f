/*
 * Starts a QR code scan with the scanner's own capture activity. When a scan comes back with
 * contents, it passes those contents to the shared ImportManager to download. The outcome is
 * reported through importFinished, which subclasses override because the default does nothing.
 */
package teldato.hk.ingenium.activity;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import teldato.hk.ingenium.model.ImportManager;

public abstract class ImportActivity extends Activity {

    public void startQRScanner(){
        final IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
        integrator.setOrientationLocked(true);
        integrator.setPrompt(null);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // The result is null when it does not come from the scanner, and its contents are null
        // when the scan is cancelled, so nothing is imported then.
        final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null && result.getContents() != null) {
            // The listener is installed before downloadFile is called, so a completion reported by
            // the download reaches this activity's importFinished.
            ImportManager.getInstance().setListener(new ImportManager.ImportResultListener() {
                @Override public void importFinished(boolean isSucceed) {
                    ImportActivity.this.importFinished(isSucceed);
                }
            });
            ImportManager.getInstance().downloadFile(result.getContents());
        }
    }

    protected void importFinished(boolean isSucceed) {}
}
