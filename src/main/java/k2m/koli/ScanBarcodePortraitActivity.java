package k2m.koli;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Used to run Zxing scanner in a portrait mode
 * */
public class ScanBarcodePortraitActivity extends CaptureActivity {


}
