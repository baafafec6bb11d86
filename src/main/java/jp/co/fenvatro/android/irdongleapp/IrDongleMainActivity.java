/*
 * Starts and binds IrDongleService, keeps a copy of the per-device status maps it reports, and
 * shows them as rows in an embedded SettingsFragment next to the app's preferences. Status
 * broadcasts drive two refresh paths, both reaching the fragment by its tag: a full device-list
 * rebuild through updateDevices and a one-device progress update through updateDeviceProgress.
 * Tapping a device row, or receiving the select-send starter intent, opens a ChoiceDialogFragment.
 * Its index-to-action map comes back to onItemSelected, which starts receiving, stops a device, or
 * hands off to pickers and the sender or vCard activities. Picker results find their target device
 * through pendingTargets, keyed by request code. Static helpers read the auth password and the
 * integer settings, which are stored as strings.
 */
package jp.co.fenvatro.android.irdongleapp;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IrDongleMainActivity extends Activity implements ChoiceDialogFragment.ItemSelectListener
{
    /**
     * Binder from serviceConnection, set in onServiceConnected and cleared in
     * onServiceDisconnected. It is null until the asynchronous bind completes, which is why
     * onResume, onDestroy and the status receiver check it.
     */
    private IrDongleService.LocalBinder service = null;
    /**
     * Last device status copied from the service: a device key maps to an attribute map whose
     * service_running, name and pending_services entries drive the menu and the device rows.
     * updateDevices replaces the whole content.
     */
    private final Map<String, Map<String , String >> devices = new HashMap<String, Map<String , String >>();
    /**
     * Maps a request code (1 for the file picker, 2 for the contact picker) to the device key the
     * result should go to. An entry is stored only after startActivityForResult returns without
     * throwing, and onActivityResult removes it. A null key is stored as a null value, so the send
     * activity then gets no target extra.
     */
    private final Map<Integer, String> pendingTargets = new HashMap<Integer, String>();

    /**
     * Integer settings that EditTextPreference keeps as strings. onCreate shows each one as its
     * own summary and routes its changes through onPreferenceChange for the integer check; the
     * reset action deletes every one of them.
     */
    private static final String[] numericPreferenceKeys = {
        "detail_int_irdongle_xid_retryMax",
        "detail_int_irdongle_xid_retryInterval",
        "detail_int_irdongle_xid_slotNumberMax",
        "detail_int_irdongle_xid_slotInterval",
        "detail_int_additional_turn_around_time",
        "detail_int_irdongle_rrResendInterval",
        "detail_int_obex_maxPacketSize",
    };

    /**
     * Runs the action picked in a ChoiceDialogFragment. The dialog params carry the device key and
     * an itemMap from list index to action code, built by handleStarterIntent or
     * SettingsFragment.onPreferenceClick. Missing params, a null device key, or an index absent
     * from the map make the call a no-op. So a starter intent without a target device shows the
     * dialog, but selecting an item does nothing.
     */
    @Override
    public void onItemSelected(ChoiceDialogFragment dialog,int requestCode,int which)
    {
        final Bundle params=dialog.getParam();
        if(params==null)return;
        final String deviceKey = params.getString("deviceKey");
        final HashMap<Integer,Integer> itemMap=(HashMap<Integer,Integer>)params.getSerializable("itemMap");
        if(deviceKey==null || itemMap==null || !itemMap.containsKey(which)){
            // something is wrong
            return;
        }
        // 1:停止 11:受信開始 21:ファイル送信 22:連絡先1件送信 23:連絡先送信 24:プロフィール送信
        switch(itemMap.get(which)){
        case 1:
            // If starting or stopping throws IllegalStateException, the failure is logged and the
            // service is asked to sync its devices, the same recovery the menu actions use.
            try {
                stopDevice(deviceKey);
            } catch (IllegalStateException e) {
                Log.w("IrDongleMainActivity", e);
                service.syncDevices();
            }
            break;
        case 21:
            startFilePicker(deviceKey);
            break;
        case 23:
            startVCardGenerator(deviceKey);
            break;
        case 22:
            startPickContact(deviceKey);
            break;
        case 11:
            try {
                startReceiving(deviceKey);
            } catch (IllegalStateException e) {
                Log.w("IrDongleMainActivity", e);
                service.syncDevices();
            }
            break;
        case 24:
            startUserProfileSend(deviceKey);
            break;
        }
    }

    /**
     * Opens the system contact picker with request code 2; onActivityResult forwards the chosen
     * contact to IrDongleVCardGeneratorActivity. deviceKey is null when called from the options
     * menu, and then no target device is attached.
     */
    protected void startPickContact(String deviceKey)
    {
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
        pickContactIntent.setType("vnd.android.cursor.dir/contact");
        try {
            // The target is recorded only after the launch succeeds, so a device without a picker
            // app leaves no entry behind.
            startActivityForResult(pickContactIntent, 2);
            pendingTargets.put(2, deviceKey);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_no_pick_contact, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Launches IrDongleVCardGeneratorActivity directly, without waiting for a result. The target
     * device, when one is given, travels as the SEND_TARGET_DEVICE extra.
     */
    protected void startVCardGenerator(String targetDevice)
    {
        Intent vcardIntent = new Intent(IrDongleMainActivity.this, IrDongleVCardGeneratorActivity.class);
        if(targetDevice != null){
            vcardIntent.putExtra(
                    "SEND_TARGET_DEVICE", targetDevice);
        }
        startActivity(vcardIntent);
    }

    /**
     * Asks for any openable document with request code 1. The result reaches
     * IrDongleSenderActivity through onActivityResult, with the device key held in pendingTargets
     * until then.
     */
    protected void startFilePicker(String deviceKey)
    {
        Intent filePickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        filePickerIntent.setType("*/*");
        filePickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(filePickerIntent, 1);
            pendingTargets.put(1, deviceKey);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_no_file_manager, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same launch as startVCardGenerator, with the user_profile flag set to true.
     */
    protected void startUserProfileSend(String targetDevice){
        Intent vcardIntent = new Intent(IrDongleMainActivity.this, IrDongleVCardGeneratorActivity.class);
        vcardIntent.putExtra("user_profile", true);
        if(targetDevice != null){
            vcardIntent.putExtra(
                    "SEND_TARGET_DEVICE", targetDevice);
        }
        startActivity(vcardIntent);
    }

    /**
     * Copies the entries of devs into devices, then invalidates the options menu so
     * onPrepareOptionsMenu recomputes the enabled items from the new copy. If the settings
     * fragment can be found by its tag, devs is also passed to it.
     */
    public void updateDevices( Map<String, Map<String , String >> devs )
    {
        this.devices.clear();
        this.devices.putAll(devs);

        // メニューのenable/disableのアップデートをする
        invalidateOptionsMenu();
        // 設定Fragmentのリストを更新する
        android.app.FragmentManager fm=getFragmentManager();
        Fragment sf=fm.findFragmentByTag("irdongle_setting_fragment");
        if( sf instanceof SettingsFragment ){
            ((SettingsFragment)sf).updateDeviceList(devs);
        }
    }

    /**
     * Forwards one device's transfer progress to its row. Nothing happens if the settings fragment
     * cannot be found by its tag.
     */
    public void updateDeviceProgress(String deviceName, String deviceAddress, String fileName, boolean isSendMode,int max,int progress)
    {
        android.app.FragmentManager fm=getFragmentManager();
        Fragment sf=fm.findFragmentByTag("irdongle_setting_fragment");
        if( sf instanceof SettingsFragment ){
            ((SettingsFragment)sf).setDeviceProgress(deviceName, deviceAddress, fileName, isSendMode, max, progress);
        }
    }

    /**
     * Turns picker results into send activities. Code 1 is a file from startFilePicker and code 2
     * a contact from startPickContact. Any other code, and any result that is not OK, is ignored;
     * a cancelled pick leaves its pendingTargets entry until the next launch with that code
     * overwrites it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if( requestCode == 1 )
        {
            // 送信ファイル選択
            if( resultCode == Activity.RESULT_OK )
            {
                final Uri uri = intent.getData();
                Intent sendIntent = new Intent(IrDongleMainActivity.this, IrDongleSenderActivity.class);
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setDataAndType(uri, getContentResolver().getType(uri));
                // remove both reads the target and clears it, so a later result without a new
                // launch gets no device.
                String device = pendingTargets.remove(1);
                if(device != null){
                    sendIntent.putExtra("SEND_TARGET_DEVICE", device);
                }
                startActivity(sendIntent);
            }
        }else if(requestCode == 2){
            // 連絡先選択
            if( resultCode == Activity.RESULT_OK )
            {
                Intent vcardIntent = new Intent(IrDongleMainActivity.this, IrDongleVCardGeneratorActivity.class);
                vcardIntent.setData(intent.getData());
                String device = pendingTargets.remove(2);
                if(device != null){
                    vcardIntent.putExtra("SEND_TARGET_DEVICE", device);
                }
                startActivity(vcardIntent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // サービスの起動とバインド
        startService(new Intent(IrDongleMainActivity.this, IrDongleService.class));
        // The service is both started and bound. A started service keeps running after
        // unbindService in onDestroy, while the binding delivers the LocalBinder to
        // serviceConnection.
        bindService(new Intent(IrDongleMainActivity.this, IrDongleService.class), serviceConnection, BIND_AUTO_CREATE);

        // ステータス変更の受信登録
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.fenvatro.android.irdongle.STATUS_CHANGED");
        filter.addAction("jp.co.fenvatro.android.irdongle.ACTION_IRSERVICE_STATUS_UPDATE");
        // Registered here and unregistered in onDestroy, so status broadcasts update the screen
        // for the whole life of the activity, not only while it is in front.
        registerReceiver(statusReceiver, filter);

        //空だったら端末名を設定する
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
        String deviceName=prefs.getString("irdongle_device_name", null);
        // An unset or empty device name is replaced with the device model. onPreferenceChange
        // applies the same fallback to the summary when the user clears the field.
        if( deviceName==null || deviceName.isEmpty() ){
            prefs.edit().putString("irdongle_device_name", Build.MODEL).apply();
        }

        // 設定画面(設定Fragment呼び出し
        android.app.FragmentManager fm=getFragmentManager();
        Fragment sf=fm.findFragmentByTag("irdongle_setting_fragment");
        // On recreation the FragmentManager restores the fragment under its tag, so it is added
        // only when absent. The same tag is how updateDevices and updateDeviceProgress reach it.
        if( sf==null ){
            sf=new SettingsFragment();
            fm.beginTransaction()
                .add(android.R.id.content, sf, "irdongle_setting_fragment")
                .commit();
        }

        // パーミッションチェック Android 13 (API 33)以降
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // This request code 1 belongs to the permission callback and is separate from the
                // activity-result code 1 used for the file picker. onRequestPermissionsResult
                // takes no action on either outcome.
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},1);
            }
        }

        // スタータIntentの処理
        // Only on first creation: a recreated activity gets its choice dialog back from the
        // FragmentManager.
        if(savedInstanceState==null)handleStarterIntent(getIntent());
    }

    /**
     * Handles the ACTION_SELECT_SEND starter intent by offering four send choices in a
     * ChoiceDialogFragment tagged starter. Each item's list index is mapped to its action code
     * right after the item is added, so the map stays correct if items are reordered: profile 24,
     * one contact 22, contacts 23, file 21. Other actions and a null intent are ignored.
     */
    private void handleStarterIntent(Intent i)
    {
        if(i==null)return;
        String action=i.getAction();
        if( "jp.co.fenvatro.android.irdongleapp.ACTION_SELECT_SEND".equals(action) ){
            List<String> items=new ArrayList<String>();
            HashMap<Integer,Integer> itemMap=new HashMap<Integer, Integer>();

            items.add(getString(R.string.starter_item_start_send_profile));
            itemMap.put(items.size()-1, 24);

            items.add(getString(R.string.starter_item_start_send_a_contact));
            itemMap.put(items.size()-1, 22);

            items.add(getString(R.string.starter_item_start_send_contacts));
            itemMap.put(items.size()-1, 23);

            items.add(getString(R.string.starter_item_start_send_file));
            itemMap.put(items.size()-1, 21);

            String[] itemArray=new String[items.size()];
            items.toArray(itemArray);

            ChoiceDialogFragment dialog=ChoiceDialogFragment.newInstance();
            dialog.setItems(itemArray);
            Bundle params=new Bundle();
            // The targetDevice extra may be absent; onItemSelected then ignores the choice.
            params.putString("deviceKey", i.getStringExtra("targetDevice"));
            params.putSerializable("itemMap", itemMap);
            dialog.setParam(params);
            dialog.show(getFragmentManager(), "starter");
        }
    }

    /**
     * Enabled states are set in onPrepareOptionsMenu, which runs again after each
     * invalidateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
	public void onDestroy()
	{
        // Undoes onCreate and onServiceConnected: releaseHold pairs with acquireHold, then the
        // binding and the receiver are dropped before the superclass call.
        if(service!=null)service.releaseHold();
        unbindService(serviceConnection);
        unregisterReceiver(statusReceiver);
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// Handles starter intents that arrive while the activity already exists; onCreate handles
		// only the intent of a fresh creation.
		super.onNewIntent(intent);
		// スタータIntentの処理
		handleStarterIntent(intent);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Scan only resyncs with the service. Actions that touch devices catch
        // IllegalStateException per device and set update, so one syncDevices call runs after the
        // loop. The send items pass a null device key, so no SEND_TARGET_DEVICE extra is attached.
        boolean update = false;
        int id = item.getItemId();

        if (id == R.id.menu_action_scan)
        {
            update = true;
        }else if (id == R.id.menu_action_receive)
        {
            // 「受信」は任意の空いてる端末から1つの端末でのみ受信
            for( String key : devices.keySet() )
            {
                Map<String, String> device = devices.get(key);
                String status = device.get("service_running");
                // Devices with a non-empty service_running value are skipped, while a null or
                // empty value is tried. The first start that does not throw ends the loop, so at
                // most one device starts receiving; each failure moves on to the next device.
                if(status!=null && !status.isEmpty() )continue;
                try {
                    startReceiving( key );
                    break;
                } catch (IllegalStateException e) {
                    Log.w("IrDongleMainActivity", e);
                    update = true;
                }
            }
        }else if (id == R.id.menu_action_send_a_contact)
        {
            startPickContact(null);
        }else if (id == R.id.menu_action_send_contacts)
        {
            startVCardGenerator(null);
        }else if (id == R.id.menu_action_send_file)
        {
            startFilePicker(null);
        }else if (id == R.id.menu_action_send_profile)
        {
            startUserProfileSend(null);
        }else if (id == R.id.menu_action_stop)
        {
            // すべての端末で停止
            for( String key : devices.keySet() )
            {
                try {
                    // Every listed device is asked to stop, whatever its state, and a failure on
                    // one does not keep the others from being tried.
                    stopDevice(key);
                } catch (IllegalStateException e) {
                    Log.w("IrDongleMainActivity", e);
                    update = true;
                }
            }
        }else if( id == R.id.menu_action_view_downloads ){
            // Opens the system list of downloads.
            Intent intent = new Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS);
            startActivity(intent);
        }
        else {
            return super.onOptionsItemSelected(item);
        }

        if(update){
            // 更新(失敗したので再接続など…)
            service.syncDevices();
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Receive needs at least one idle device, the send group needs any device, and stop needs
        // a busy one. For example, one receiving device plus one without a service_running value
        // enables all three, while a single receiving device enables send and stop but not
        // receive.
        boolean state = super.onPrepareOptionsMenu(menu);
        boolean hasIdleDevice = false;
        boolean hasDevice = false;
        boolean hasBusyDevice = false;
        for( Map<String, String> dev : devices.values() )
        {
            final String v = dev.get("service_running");
            // "" is the working state, as in bindState, so it counts as busy along with receiving
            // and sending. With no devices all three stay false.
            if( "receiving".equals(v) || "sending".equals(v) || "".equals(v) )
            {
                hasBusyDevice = true;
            }else{
                hasIdleDevice = true;
            }
            hasDevice = true;
        }
        menu.findItem(R.id.menu_action_receive).setEnabled(hasIdleDevice);
        menu.setGroupEnabled(R.id.menu_group_device_send, hasDevice);
        menu.findItem(R.id.menu_action_stop).setEnabled(hasBusyDevice);
        return state;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults)
    {
        // Only request code 1, the notification permission from onCreate, is examined, and neither
        // outcome changes anything. An empty grantResults array is skipped.
        if (requestCode == 1)
        {
            if (grantResults.length > 0)
            {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // 受け付けられた
                }else{
                    // 許可してもらえなかった場合どうするんだ…。
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // service is null on the first resume because binding completes asynchronously;
        // onServiceConnected does the same refresh then. On later resumes this asks the service to
        // sync, then redraws from its current status.
        if(service!=null){
            // 許可してもらえるかもしれないので更新してみる
            service.syncDevices();
            // デバイス表示を更新する
            updateDevices(service.getDeviceStatus());
        }
    }

    /**
     * Embedded settings screen: a category of device rows rebuilt from the activity's status maps,
     * plus app preferences whose summaries show their current values. It acts as the click
     * listener for device rows, which open the action dialog, and as the change listener for the
     * device name and the integer settings.
     */
    public static class SettingsFragment extends PreferenceFragment
            implements OnPreferenceChangeListener, OnPreferenceClickListener
    {
        /**
         * Sets the summary of pref to the label that matches its value, then a newline and the
         * string summary_format. The value is newValue when a change is pending, otherwise the
         * stored string. For example, with values {a,b} and summaries {A,B}, newValue b gives the
         * summary B followed by the format line.
         */
        private static void updateSummaryWithList(Preference pref,int summary_format,int values,int summaries,Object newValue)
        {
            Context context=pref.getContext();
            String summary="";
            try {
                String[] vs=context.getResources().getStringArray(values);
                String v = (newValue!=null)? newValue.toString() : pref.getSharedPreferences().getString(pref.getKey(), null);
                for( int i=0;i<vs.length;i++) {
                    // values and summaries are parallel arrays: the summary at the index of the
                    // matching value is used. No match, or any failure while reading, leaves the
                    // first summary line empty.
                    if( vs[i].equals(v) ) {
                        summary=context.getResources().getStringArray(summaries)[i];
                        break;
                    }
                }
            } catch (Exception e) {
            }
            pref.setSummary(summary+"\n"+pref.getContext().getString(summary_format));
        }

        /**
         * Row for one device in the devices category. It is not persisted, and its key is the
         * device key from the status map. It remembers the last DeviceState for the action dialog,
         * and keeps the progress settings in a Bundle so they can be applied once the row's view
         * exists.
         */
        protected static class DevicePreference extends Preference
        {
            public DevicePreference(Context context, String key,
                    OnPreferenceClickListener listener)
            {
                super(context);
                setLayoutResource(R.layout.irdongle_preference);
                setWidgetLayoutResource(R.layout.irdongle_preference_widget);
                setKey(key);
                setPersistent(false);
                setSelectable(true);
                setOnPreferenceClickListener(listener);
            }

            /**
             * Set in onCreateView; it stays null until the row has been drawn, and
             * updateProgressBar returns early until then.
             */
            protected ProgressBar progressBar=null;
            /**
             * Last requested progress: a show flag, progress and max, where a negative max means
             * indeterminate. It is applied to the bar when the view is created and each time the
             * state changes.
             */
            final Bundle progressState=new Bundle();

            /**
             * Maps progressState onto the bar: hidden when show is false, indeterminate when max
             * is negative, otherwise determinate. For example, max 0 with progress 0 gives an
             * empty determinate bar, and max -1 gives an indeterminate one.
             */
            protected void updateProgressBar()
            {
                if(progressBar==null)return;

                if(progressState.getBoolean("show",false)){
                    int max=progressState.getInt("max",-1);
                    int progress=progressState.getInt("progress",0);
                    if(max>=0){
                        progressBar.setIndeterminate(false);
                        progressBar.setMax(max);
                        progressBar.setProgress(progress);
                    }else{
                        progressBar.setIndeterminate(true);
                    }
                    progressBar.setVisibility(View.VISIBLE);
                }else{
                    progressBar.setVisibility(View.GONE);
                }
            }

            protected void setProgressState(boolean show,int progress,int total)
            {
                progressState.putBoolean("show", show);
                progressState.putInt("progress", progress);
                progressState.putInt("max", total);
                updateProgressBar();
            }

            /**
             * Shows transfer details in the summary and turns the bar on; the deviceName parameter
             * receives the remote device address from setDeviceProgress. With no remote device the
             * plain sending or receiving text is used, a remote device without a file gives the
             * communicating text, and with a file the progress variant is used only when max is
             * positive. Every format gets the same three arguments.
             */
            public void showProgress(String deviceName, String fileName, boolean isSendMode,int max,int progress)
            {
                // Percentage for the format string. For example, progress 512 of max 2048 gives
                // 25, and max 0 or below gives -1. progress*100 is taken in long so large files do
                // not overflow.
                int p=(max>0)? (int)((long)progress*100/max) : -1;
                int format;
                if(deviceName==null){
                    format=(isSendMode)? R.string.pref_device_summary_sending : R.string.pref_device_summary_receiving;
                }else if(fileName==null){
                    format=R.string.pref_device_summary_communicating_with;
                }else{
                    if(isSendMode){
                        format=(max>0)? R.string.pref_device_summary_sending_file_progress : R.string.pref_device_summary_sending_file;
                    }else{
                        format=(max>0)? R.string.pref_device_summary_receiving_file_progress : R.string.pref_device_summary_receiving_file;
                    }
                }

                setSummary( getContext().getString(format, deviceName, fileName, p) );

                // Receiving with no remote device yet shows an empty determinate bar instead of
                // the incoming max, the same bar bindState sets for RECEIVING.
                if( !isSendMode && deviceName==null ){
                    max=progress=0;
                }
                setProgressState(true, progress, max);
            }

            /**
             * Derives the row's state from service_running: receiving, sending, the empty string
             * for working, and anything else, including a missing value, for waiting. It rebuilds
             * title, summary and icon from that state. The pending-services count is added to the
             * title when it parses to a positive number. The bar is reset: indeterminate while
             * sending, empty determinate while receiving, hidden otherwise.
             */
            public void bindState( Map<String, String> device )
            {
                final DeviceState state;
                final String pserv = device.get("service_running");
                if("receiving".equals(pserv)){
                    state=DeviceState.RECEIVING;
                }else if("sending".equals(pserv)){
                    state=DeviceState.SENDING;
                }else if("".equals(pserv)){
                    state=DeviceState.WORKING;
                }else{
                    state=DeviceState.WAITING;
                }
                this.state=state;

                Context context=getContext();
                String title = context.getString(R.string.pref_device_title,device.get("name"));
                String summary=null;
                int iconId = R.drawable.ic_device_waiting;
                switch (state){
                case WORKING:
                    summary=context.getString(R.string.pref_device_summary_working);
                    title += context.getString(R.string.pref_device_title_suffix_working);
                    break;
                case WAITING:
                    summary = context.getString(R.string.pref_device_summary);
                    break;
                case RECEIVING:
                    summary = context.getString(R.string.pref_device_summary_receiving);
                    title += context.getString(R.string.pref_device_title_suffix_receiving);
                    iconId = R.drawable.ic_device_receiving;
                    break;
                case SENDING:
                    summary=context.getString(R.string.pref_device_summary_sending);
                    title += context.getString(R.string.pref_device_title_suffix_sending);
                    iconId = R.drawable.ic_device_sending;
                    break;
                }
                // A missing or non-numeric pending_services value leaves the title as it is.
                try {
                    int p=Integer.parseInt(device.get("pending_services"));
                    if(p>0){
                        title += context.getString(R.string.pref_device_summary_pending_count, p);
                    }
                } catch (NumberFormatException e) {
                } catch(NullPointerException e){
                }
                setTitle(title);
                setSummary(summary);
                setIcon(iconId);
                setProgressState( state==DeviceState.SENDING||state==DeviceState.RECEIVING , 0, (state==DeviceState.RECEIVING)?0:-1 );
            }

            public enum DeviceState{WAITING,WORKING,RECEIVING,SENDING};
            /**
             * Null only before the first bindState; rows made by updateDeviceList are bound before
             * they are added.
             */
            protected DeviceState state=null;
            public DeviceState getState(){return state;}

            @Override
            protected View onCreateView(ViewGroup parent)
            {
                // The more button forwards its click to the row's click listener, so it opens the
                // same action dialog as tapping the row. The bar is then looked up and given the
                // stored state, because bindState and showProgress may run before the view exists.
                View view=super.onCreateView(parent);
                view.findViewById(R.id.buttonMore).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        try {
                            // The listener is read at click time, and a row without one ignores
                            // the click.
                            getOnPreferenceClickListener().onPreferenceClick(DevicePreference.this);
                        } catch (NullPointerException e) {
                        }
                    }
                });
                progressBar=(ProgressBar)view.findViewById(R.id.progressBar);
                updateProgressBar();
                return view;
            }
        }

        void setDeviceProgress(String deviceName, String deviceAddress, String fileName, boolean isSendMode, int max, int progress)
        {
            // Finds the row whose key is deviceName and passes the remote address as the first
            // argument of showProgress. Unknown keys, and rows that are not device rows, are
            // ignored.
            final PreferenceGroup gp=(PreferenceGroup)findPreference("category_devices");
            Preference p=gp.findPreference(deviceName);
            if(p instanceof DevicePreference)((DevicePreference)p).showProgress(deviceAddress, fileName, isSendMode, max, progress);
        }

        void updateDeviceList(Map<String, Map<String, String>> devs)
        {
            // Brings the device rows in line with devs. An empty map replaces all rows with a
            // no-device placeholder whose tap asks the service to sync, plus an optional second
            // row. Otherwise existing rows are rebound or removed, and keys with no row get new
            // rows.
            final PreferenceGroup gp=(PreferenceGroup)findPreference("category_devices");
            int count=gp.getPreferenceCount();
            if(devs.isEmpty()){
                // Returning early keeps a placeholder that is already shown from being rebuilt on
                // every empty update.
                if(gp.findPreference("no_device")!=null)return;
                gp.removeAll();
                final IrDongleMainActivity context=(IrDongleMainActivity)getActivity();
                final Preference no_device=new Preference(context);
                no_device.setKey("no_device");
                no_device.setTitle(R.string.pref_no_devices_title);
                no_device.setSummary(R.string.pref_no_devices_summary);
                no_device.setPersistent(false);
                no_device.setSelectable(true);
                no_device.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        if(context.service!=null)context.service.syncDevices();
                        return true;
                    }
                });
                gp.addPreference(no_device);
                // The second placeholder row is added only when no_devices_optional_uri is
                // non-empty; tapping it opens a fixed web page in a viewer.
                String optional_uri=getString(R.string.no_devices_optional_uri);
                if(!optional_uri.isEmpty()){
                    final Preference no_device_optional=new Preference(context);
                    no_device_optional.setKey("no_device_optional");
                    no_device_optional.setTitle(R.string.pref_no_devices_title_optional);
                    no_device_optional.setSummary(R.string.pref_no_devices_summary_optional);
                    no_device_optional.setPersistent(false);
                    no_device_optional.setSelectable(true);
                    no_device_optional.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference)
                        {
                            startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.maker.example/develop/ir/price.shtml")) );
                            return true;
                        }
                    });
                    gp.addPreference(no_device_optional);
                }
            }else{
                Set<String> keys = devs.keySet();
                // Walks from the last index down, so removing a row does not shift the rows not
                // yet visited. Rows whose key is in devs are rebound and their key is dropped from
                // keys; everything else, the placeholders included, is removed.
                while( --count>=0 ){
                    Preference p=gp.getPreference(count);
                    if(p instanceof DevicePreference){
                        String k = p.getKey();
                        if(keys.contains(k)){
                            Map<String, String> dev = devs.get(k);
                            ((DevicePreference)p).bindState(dev);
                            keys.remove(k);
                            continue;
                        }
                    }
                    gp.removePreference(p);
                }
                // Only keys without an existing row remain here, so each one gets a new row, bound
                // before it is added.
                for (String key : keys) {
                    Map<String , String > dev = devs.get(key);
                    DevicePreference dp = new DevicePreference(getActivity(), key, this);
                    dp.bindState(dev);
                    gp.addPreference(dp);
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            // Loads the preference XML, then wires each preference's listener and fills its first
            // summary from stored values. At the end the two detail categories are removed unless
            // show_more_preferene is set, a flag the about row toggles.
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_irdongle);
            final Preference irdongle_device_name=findPreference("irdongle_device_name");
            irdongle_device_name.setOnPreferenceChangeListener(this);
            // The summary is filled from storage once here; onPreferenceChange updates it on later
            // edits.
            irdongle_device_name.setSummary(irdongle_device_name.getSharedPreferences().getString(irdongle_device_name.getKey(), null));
            final Context context=getActivity();
            final Preference about=findPreference("about");
            try {
                // Version name for the about summary; if the package lookup fails, the summary is
                // left unchanged.
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                about.setSummary(context.getString(R.string.version_format, info.versionName));
            } catch (PackageManager.NameNotFoundException e) {
            }
            final String about_uri=context.getString(R.string.about_uri);
            // The about row is clickable only when about_uri is non-empty.
            if(!about_uri.isEmpty()){
                about.setSelectable(true);
                about.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    // lt is the time of the first click in the current run and count the number of
                    // clicks in that run; both live as long as this listener.
                    private long lt=0;
                    private int count=0;
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        // 30秒以内に3回押すと詳細設定の表示を切り替える
                        if(count<3){
                            // For example, clicks at t, t+10 s and t+25 s give count 1, 2 and 3
                            // and toggle the setting. A click at t+31 s starts a new run with
                            // count 1 instead, because the window is measured from the first click
                            // and clicks inside it do not move lt. The very first click also
                            // starts a run, since lt starts at 0.
                            long ct=System.currentTimeMillis();
                            if(ct<lt+30000){
                                count++;
                                if(count==3){
                                    // 詳細メニュー出す
                                    SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
                                    // Flips the stored flag. Restarting the activity rebuilds this
                                    // fragment, so its onCreate keeps or removes the detail
                                    // categories to match.
                                    sp.edit().putBoolean("show_more_preferene",!sp.getBoolean("show_more_preferene", false)).apply();
                                    Activity a=getActivity();
                                    a.finish();
                                    a.startActivity( new Intent(a, IrDongleMainActivity.class) );
                                    return true;
                                }
                            }else{
                                count=1;
                                lt=ct;
                            }
                        }
                        // Clicks that do not complete the toggle still open about_uri, and launch
                        // failures are ignored.
                        try {
                            startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(about_uri)));
                        } catch (Exception ex) {
                            // ignore
                        }
                        return true;
                    }
                });
            }
            Preference privacy=findPreference("privacy");
            privacy.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getActivity().getString(R.string.about_privacy_uri))));
                    } catch (Exception ex) {
                        // ignore
                    }
                    return true;
                }
            });
            // パスワードの形式チェック
            Preference auth_password = findPreference("auth_password");
            // Accepts an empty value, exactly four ASCII digits, or the masked forms * and ****.
            // Anything else, including a value that is not a String, is refused with a toast and
            // not stored. The summary only tells whether a password is set.
            auth_password.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference,Object newValue)
                {
                    if(newValue instanceof String==false)return false;
                    String pass=(String)newValue;
                    if( pass.isEmpty() || isFourDigitPassword(pass)||isMaskedPassword(pass) ){
                        preference.setSummary((pass.length()>0)?R.string.setting_auth_password_message:R.string.setting_auth_password_message_default);
                        return true;
                    }
                    Toast.makeText(getActivity(), R.string.error_auth_password_format, Toast.LENGTH_LONG).show();
                    return false;
                }
            });
            // First summary, using the same empty or non-empty split as the change listener.
            auth_password.setSummary( (auth_password.getSharedPreferences().getString("auth_password", "")).isEmpty()
                    ? R.string.setting_auth_password_message_default
                    : R.string.setting_auth_password_message );
            // Discovery Timeout
            Preference detail_discovery_timeout = findPreference("detail_discovery_timeout");
            // The summary comes from updateSummaryWithList with the pending value; the first call
            // passes null so the stored value is used.
            detail_discovery_timeout.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference,Object newValue)
                {
                    // リストの選択
                    updateSummaryWithList(preference, R.string.setting_discovery_timeout_summary, R.array.setting_discovery_timeout_values, R.array.setting_discovery_timeout_keys, newValue);
                    return true;
                }
            });
            updateSummaryWithList(detail_discovery_timeout, R.string.setting_discovery_timeout_summary, R.array.setting_discovery_timeout_values, R.array.setting_discovery_timeout_keys, null);

            {
                Preference detail_image_pixel_max = findPreference("detail_image_pixel_max");
                // Accepts an empty or missing value, or a positive float. A non-positive or
                // unparsable entry deletes the stored key and returns false, so the setting goes
                // back to unset; a parse failure leaves NaN, which also fails v > 0.0. For
                // example, 2.5 shows the megapixel label for 2.5, and 0 or abc removes the key and
                // shows the none label.
                detail_image_pixel_max.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,Object newValue)
                    {
                        float v = Float.NaN;
                        if(newValue!=null && !"".equals(newValue)){
                            try {
                                v=Float.valueOf((String)newValue);
                            } catch (Exception e) {
                                // ignore
                            }
                            if(!(v>0.0)){
                                preference.getEditor().remove(preference.getKey()).apply();
                            }
                        }
                        preference.setSummary(((v > 0.0)?getString(R.string.label_format_megapixel,v):getString(R.string.label_format_megapixel_none))+'\n'+getString(R.string.setting_detail_image_pixel_max_summary));
                        // A removed value is not stored again by the framework.
                        return newValue==null || "".equals(newValue) || v>0.0;
                    }
                });
                // Applies the same parsing to the stored value at load time: a bad stored value is
                // deleted and the none label is shown.
                float v = Float.NaN;
                String newValue = detail_image_pixel_max.getSharedPreferences().getString(detail_image_pixel_max.getKey(), null);
                if(newValue!=null && !"".equals(newValue)){
                    try {
                        v=Float.valueOf(newValue);
                    } catch (Exception e) {
                        // ignore
                    }
                    if(!(v>0.0)){
                        detail_image_pixel_max.getEditor().remove(detail_image_pixel_max.getKey()).apply();
                    }
                }
                detail_image_pixel_max.setSummary(((v > 0.0)?getString(R.string.label_format_megapixel,v):getString(R.string.label_format_megapixel_none))+'\n'+getString(R.string.setting_detail_image_pixel_max_summary));
            }

            // Each integer setting shares the fragment's change listener and shows its stored
            // string as its summary, which is empty when unset.
            for( String prefKey : numericPreferenceKeys){
                Preference p=findPreference(prefKey);
                p.setOnPreferenceChangeListener(this);
                final SharedPreferences sp=p.getSharedPreferences();
                String value;
                if(prefKey.startsWith("detail_int_")){
                    // A value stored under a type other than String makes getString throw
                    // ClassCastException. That value is deleted and the summary is left empty.
                    try {
                        value=sp.getString(prefKey, null);
                    } catch (ClassCastException e) {
                        // 変換失敗
                        value=null;
                        // 設定を消す
                        p.getEditor().remove(prefKey).apply();
                    }
                }else{
                    value=sp.getString(prefKey, null);
                }
                p.setSummary(value);
            }
            Preference detail_reset_parameter=findPreference("detail_reset_parameter");
            // Sets frame logging and every integer setting back to unset and clears their
            // summaries. It then notifies the detail screen's root adapter so its list redraws,
            // and restarts the activity so the screens are rebuilt from the cleared values.
            detail_reset_parameter.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    findPreference("detail_ir_frame_logging").getEditor().remove("detail_ir_frame_logging").apply();
                    for( String key : numericPreferenceKeys){
                        Preference p=findPreference(key);
                        p.getEditor().remove(key).apply();
                        p.setSummary(null);
                    }
                    try {
                        ((BaseAdapter)((PreferenceScreen)findPreference("detail_preference")).getRootAdapter()).notifyDataSetChanged();
                    } catch (ClassCastException e) {
                    }
                    Activity a=getActivity();
                    a.finish();
                    a.startActivity( new Intent(a, IrDongleMainActivity.class) );
                    return true;
                }
            });
            Preference display_settings=findPreference("display_settings");
            display_settings.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
                    return true;
                }
            });

            // 詳細設定の項目は、表示の指定がない限り表示しない
            SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Both detail categories stay hidden until show_more_preferene is true; the about
            // toggle flips it and restarts the activity.
            if(!sp.getBoolean("show_more_preferene", false)){
                PreferenceScreen detailScreen=(PreferenceScreen)findPreference("detail_preference");

                detailScreen.removePreference(findPreference("pref_category_detail_more"));
                detailScreen.removePreference(findPreference("pref_category_detail_parameter"));
            }
        }

        /**
         * Change listener for the device name and the integer settings. For EditTextPreference
         * rows the summary becomes the new text. Integer keys must pass Integer.parseInt unless
         * the text is empty, which clears the setting. For example, 250 is accepted and shown,
         * while 2.5 or abc shows a toast and returns false, so nothing is stored.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            final String key=preference.getKey();
            if( "irdongle_device_name".equals(key) && (newValue==null || newValue.toString().isEmpty()) ){
                // Reassigning newValue changes only the summary; returning true stores the value
                // the framework passed in. The activity's onCreate replaces an empty stored name
                // with the model the next time it is created.
                newValue = Build.MODEL;
            }
            // 文字列設定系のsummaryを再設定
            if(preference instanceof EditTextPreference){
                if(key.startsWith("detail_int_") && !"".equals(newValue)){
                    // 整数値チェック
                    try {
                        Integer.parseInt((String)newValue);
                    } catch (ClassCastException e) {
                        // 変換失敗
                        Toast.makeText(getActivity(), R.string.error_not_acceptable_preference_value, Toast.LENGTH_SHORT).show();
                        return false;
                    } catch(NumberFormatException e){
                        // 変換失敗
                        Toast.makeText(getActivity(), R.string.error_not_acceptable_preference_value, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                preference.setSummary((newValue).toString());
            }
            return true;
        }

        /**
         * Builds the action dialog for a device row from its state. A waiting row offers receive
         * and then the four sends, through the WAITING case continuing into RECEIVING. A receiving
         * row offers the four sends plus stop receiving, and sending and working rows offer only
         * stop. For example, a waiting row maps indexes 0 to 4 to 11, 24, 22, 23 and 21. Rows of
         * other types return false, leaving the click unhandled.
         */
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            if( preference instanceof DevicePreference ){
                IrDongleMainActivity context=(IrDongleMainActivity)getActivity();
                List<String> items=new ArrayList<String>();
                HashMap<Integer,Integer> itemMap=new HashMap<Integer, Integer>();
                switch (((DevicePreference)preference).getState()) {
                case WAITING:
                    items.add(context.getString(R.string.starter_item_start_receive));
                    itemMap.put(items.size()-1, 11);
                case RECEIVING:
                    items.add(context.getString(R.string.starter_item_start_send_profile));
                    itemMap.put(items.size()-1, 24);

                    items.add(context.getString(R.string.starter_item_start_send_a_contact));
                    itemMap.put(items.size()-1, 22);

                    items.add(context.getString(R.string.starter_item_start_send_contacts));
                    itemMap.put(items.size()-1, 23);

                    items.add(context.getString(R.string.starter_item_start_send_file));
                    itemMap.put(items.size()-1, 21);

                    if(((DevicePreference)preference).getState()==DevicePreference.DeviceState.RECEIVING){
                        items.add(context.getString(R.string.starter_item_stop_receive));
                        itemMap.put(items.size()-1, 1);
                    }
                    break;
                case SENDING:
                    items.add(context.getString(R.string.starter_item_stop_send));
                    itemMap.put(items.size()-1, 1);
                    break;
                case WORKING:
                    items.add(context.getString(R.string.starter_item_stop));
                    itemMap.put(items.size()-1, 1);
                    break;
                default:
                    break;
                }
                if(items.size()>0){
                    String[] itemArray=new String[items.size()];
                    items.toArray(itemArray);

                    ChoiceDialogFragment dialog=ChoiceDialogFragment.newInstance();
                    dialog.setItems(itemArray);
                    Bundle params=new Bundle();
                    params.putString("deviceKey", preference.getKey());
                    params.putSerializable("itemMap", itemMap);
                    dialog.setParam(params);
                    dialog.show(context.getFragmentManager(), "starter");
                }
                return true;
            }
            return false;
        }
    }

	/**
	 * Starts the device in receive mode, with the SENDING argument false and an empty level-2
	 * password. An IllegalStateException from the service reaches the caller, and every call site
	 * catches it and then resyncs.
	 */
	protected void startReceiving(String key) {
		Bundle arguments= new Bundle();
		arguments.putBoolean("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.SENDING",false);
		arguments.putString("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.LEVEL2_PASSWORD", "");
		service.startDevice(key, arguments);
	}
	
	/**
	 * Callers catch IllegalStateException here the same way as for startReceiving.
	 */
	protected void stopDevice(String deviceKey) {
        service.stopDevice(deviceKey);
    }

	/**
	 * Handles the two broadcasts registered in onCreate. STATUS_CHANGED re-reads the whole device
	 * map from the service when it is bound. ACTION_IRSERVICE_STATUS_UPDATE carries one device's
	 * transfer and is dropped when it has no name or a state other than sending or receiving. max
	 * defaults to -1 and progress to 0, which gives an indeterminate bar unless the device is
	 * receiving without a remote device.
	 */
	private final BroadcastReceiver statusReceiver=new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            if("jp.co.fenvatro.android.irdongle.STATUS_CHANGED".equals(action)){
                if(service!=null)updateDevices(service.getDeviceStatus());
            }else if("jp.co.fenvatro.android.irdongle.ACTION_IRSERVICE_STATUS_UPDATE".equals(action)){
                String deviceName = intent.getStringExtra("name");
                if(deviceName==null)return;
                boolean sendMode;
                String pserv=intent.getStringExtra("service_running");
                if("sending".equals(pserv)){
                    sendMode=true;
                }else if("receiving".equals(pserv)){
                    sendMode=false;
                }else{
                    // unknown state
                    return;
                }
                String deviceAddress=intent.getStringExtra("jp.co.fenvatro.android.irdongle.extra.REMOTE_DEVICE");
                String fileName=intent.getStringExtra("jp.co.fenvatro.android.irdongle.extra.CURRENT_FILE");
                int progress=intent.getIntExtra("jp.co.fenvatro.android.irdongle.extra.PROGRESS_CURRENT",0);
                int max=intent.getIntExtra("jp.co.fenvatro.android.irdongle.extra.PROGRESS_MAX",-1);
                updateDeviceProgress(deviceName, deviceAddress, fileName, sendMode , max, progress);
            }
        }
    };

    /**
     * On connect the binder is kept, acquireHold is called (paired with releaseHold in onDestroy),
     * and the display is filled from the current status. On disconnect only the reference is
     * cleared.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder _service)
        {
            service = (IrDongleService.LocalBinder)_service;
            service.acquireHold();
            // デバイス表示を更新する
            updateDevices(service.getDeviceStatus());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            service=null;
        }
    };

    /**
     * True only for exactly four characters, each from '0' to '9'; null and other lengths give
     * false. For example, 0420 is true, while 12a4 and 12345 are false.
     */
    public static boolean isFourDigitPassword (String pwd)
    {
        if (pwd==null)
            return false;
        else if (pwd.length()!=4)
            return false;
        for (char c : pwd.toCharArray()) {
            if ( !(c>='0'&&c<='9') )
                return false;
        }
        return true;
    }
    /**
     * True only for * or ****; null gives false.
     */
    public static boolean isMaskedPassword (String pwd)
    {
        return "*".equals(pwd) || "****".equals(pwd);
    }
    /**
     * Reads the stored auth password. A masked placeholder yields null; anything that is not four
     * digits, including the empty default, yields 0000; four digits are returned as stored. For
     * example, 0420 gives 0420 and an unset value gives 0000.
     */
    public static String getAuthPassword (SharedPreferences sp)
    {
        final String pwd = sp.getString("auth_password", "");
        if (isMaskedPassword(pwd))
            return null;
        if (!isFourDigitPassword(pwd))
            return "0000";
        return pwd;
    }
    /**
     * Parses an integer setting stored as a string. A missing key hands null to parseInt, which
     * throws NumberFormatException, and a value that is not a String throws ClassCastException;
     * both return defaultValue. For example, 120 gives 120, while abc or an unset key gives
     * defaultValue.
     */
    public static int getIntPreference (SharedPreferences sp,String key,int defaultValue)
    {
        int ret = 0;
        try {
            String str = sp.getString(key,null);
            ret = Integer.parseInt( str );
        } catch (ClassCastException e) {
            ret = defaultValue;
        } catch (NumberFormatException e) {
            ret = defaultValue;
        } catch(NullPointerException e){
            ret = defaultValue;
        }
        return ret;
    }
}
