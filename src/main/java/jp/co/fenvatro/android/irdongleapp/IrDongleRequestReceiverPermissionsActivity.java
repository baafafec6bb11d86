/*
 * Makes sure WRITE_EXTERNAL_STORAGE is granted on API 23 to 29 before starting IrDongleService on
 * a device, then finishes. If the permission is already held, or the platform is outside that
 * range, the transfer starts at once. Otherwise the permission is requested and
 * onRequestPermissionsResult decides what happens. A start means starting the service, binding it,
 * passing the deviceName extra and an argument bundle to startDevice, and then unbinding.
 */
package jp.co.fenvatro.android.irdongleapp;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

public class IrDongleRequestReceiverPermissionsActivity extends Activity{
	
	/**
	 * Request code that onRequestPermissionsResult matches on.
	 */
	public static final int REQUEST_EXTERNALSTORAGE = 1;

	private void startIrTransfer(){
		bindIrService(false);
	}
	
	/**
	 * With withoutGrant true, the WITHOUT_GRANT flag is added to the argument bundle. With false,
	 * that key is left out entirely.
	 */
	private void bindIrService(boolean withoutGrant) {
		// Started as well as bound, so the service keeps running after the unbind in
		// onServiceConnected.
		startService(new Intent(this,IrDongleService.class) );
		// Bound through the application context: this activity finishes at once, and a binding
		// of a destroyed activity is dropped before it connects.
		getApplicationContext().bindService(
			new Intent(this,IrDongleService.class), new ServiceConnection(){

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					final Bundle argument = new Bundle();
					// False in both start paths.
					argument.putBoolean("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.SENDING", false);
					argument.putString("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.LEVEL2_PASSWORD", "");
					if (withoutGrant) {
						argument.putBoolean("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.WITHOUT_GRANT", true);
					}
					((IrDongleService.LocalBinder)service).startDevice( 
						IrDongleRequestReceiverPermissionsActivity.this.getIntent().getStringExtra("deviceName"),
						argument);
					// The connection is used once. It is unbound right after the handoff, and the
					// started service outlives the unbind.
					IrDongleRequestReceiverPermissionsActivity.this.getApplicationContext().unbindService(this);
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {}
				
			}
			,Service.BIND_AUTO_CREATE
		);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final int sdk = Build.VERSION.SDK_INT ;
		// Checking the upper bound first keeps checkSelfPermission from being called below API 23,
		// where it does not exist.
		if (
			Build.VERSION_CODES.M <= sdk && sdk <= Build.VERSION_CODES.Q
			&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
		){
			if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				Toast.makeText(this,R.string.message_needs_storage_permission, Toast.LENGTH_LONG).show();
			}
			// The activity finishes once the permission result arrives.
			requestPermissions(
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNALSTORAGE);
		}else{
			startIrTransfer();
			this.finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if( requestCode == REQUEST_EXTERNALSTORAGE) {
			// An empty result array, as happens when the request is cancelled, counts as denied.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				startIrTransfer();
			}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				bindIrService(true);
			}else{
				Toast.makeText(this,R.string.error_needs_write_storage_permission, Toast.LENGTH_LONG).show();
			}
			// Finishes after every result for this request, whichever branch ran.
			this.finish();
		}
	}
}
