/*
 * Empty subclass of the barcode library's capture activity, so the app has its own scanner
 * activity class.
 */
package ru.zalrimex.market;

import com.journeyapps.barcodescanner.CaptureActivity;

public final class QrCaptureActivity extends CaptureActivity {
}
