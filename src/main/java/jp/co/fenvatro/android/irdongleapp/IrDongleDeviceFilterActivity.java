/*
 * Relays a USB device from the launching intent to IrDongleService and then finishes without
 * showing anything. On API 17 and later it starts nothing.
 */
package jp.co.fenvatro.android.irdongleapp;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

public class IrDongleDeviceFilterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Only older platforms forward the attached device to the service from here.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
			Intent requestIntent = this.getIntent();
			
			Intent intent = new Intent(this,IrDongleService.class);
			
			// Guards against a missing launch intent. Without a device extra, the service is still
			// started, just with no device attached.
			final Parcelable usbDevice = requestIntent != null ?
					requestIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE) : null;
			
			if(usbDevice != null){
				intent.putExtra(UsbManager.EXTRA_DEVICE, usbDevice);
			}
			
			this.startService(intent);
		}
		
		// Runs on every platform version, so the activity never stays on screen.
		this.finish();
	}
}
