package com.jaltato.huodicar.activitys;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The camera scan screen that IntentIntegrator.setCaptureActivity starts (DeviceMsgActivity,
 * YunBoxActivity, GuideBindingFragment). The library's CaptureActivity decodes and returns the
 * text as the result that IntentIntegrator.parseActivityResult reads.
 */
public class QRcodeSanActivity extends CaptureActivity {
}
