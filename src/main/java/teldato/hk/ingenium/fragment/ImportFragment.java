package teldato.hk.ingenium.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import teldato.hk.ingenium.activity.CaptureActivityAnyOrientation;
import teldato.hk.ingenium.model.ImportManager;

/**
 * Fragment twin of ImportActivity: base for screens that import from a scanned QR code. Subclasses
 * call startQRScanner and override importFinished to react to the download outcome.
 */
public abstract class ImportFragment extends Fragment {

    public void startQRScanner(){
        // forSupportFragment routes the scan result back to this fragment's onActivityResult.
        final IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
        integrator.setOrientationLocked(true);
        integrator.setPrompt(null);
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only the scanner is started for a result from here; its contents are null when the scan
        // is cancelled, so nothing is imported then.
        final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result.getContents() != null) {
            ImportManager.getInstance().setListener(new ImportManager.ImportResultListener() {
                @Override public void importFinished(boolean isSucceed) {
                    ImportFragment.this.importFinished(isSucceed);
                }
            });
            ImportManager.getInstance().downloadFile(result.getContents());
        }
    }

    protected void importFinished(boolean isSucceed) {}
}
