/*
 * Recognises two USB serial adapters by vendor and product ID. It wraps a permitted adapter in an
 * infrared device driver that sits on a Pl2303Device serial layer. findCompatibleDevices returns
 * the matching attached devices as plain objects. createIrSerialDevice then turns one of them into
 * an IrSerialDevice, and it needs USB permission for that device to have been granted first.
 */
package jp.co.fenvatro.android.irseriallib;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.irda.device.Bu92001knDevice;
import app.irda.device.Toim5232Device;
import app.serial.Pl2303Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.fenvatro.android.irda.device.ir.IrSerialDevice;

public class IrSerialDeviceManager {
	private IrSerialDeviceManager() {
	}

	static {
		// 既定でHXチップとして扱う。
		Pl2303Device.setHxChipDefault(true);
	}
	protected static boolean isSerialDeviceA(UsbDevice usbDevice) {
		return (usbDevice.getVendorId() == 0x0822 && usbDevice.getProductId() == 0x8014);
	}
	protected static boolean isSerialDeviceB(UsbDevice usbDevice) {
		return (usbDevice.getVendorId() == 0x0822 && usbDevice.getProductId() == 0x8012);
	}

	/**
	 * 指定したデバイスがサポートできるならデバイスクラスを返す。 （USBデバイスでない場合、返さない)
	 */
	public static IrSerialDevice createIrSerialDevice(Context context, Object usbDevice) {
		if (usbDevice instanceof UsbDevice) {
			UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			if (manager != null) {
				UsbDevice device = (UsbDevice) usbDevice;
				// 認可が取れないとアクセスできないので、取れない場合は作れない。
				if (!manager.hasPermission(device)) {
					// Returns null rather than asking for permission, so the caller must get
					// permission through UsbManager and then call again.
					return null;
				}

				// Both IDs share one vendor ID. Product 0x8012 gets the Toim5232Device wrapper and
				// 0x8014 gets Bu92001knDevice, both over the same serial layer.
				if (isSerialDeviceB(device)) {
					return new Toim5232Device(new Pl2303Device(manager, device));
				} else if (isSerialDeviceA(device)) {
					return new Bu92001knDevice(new Pl2303Device(manager, device));
				}
			}
		}
		// Null also covers an argument that is not a UsbDevice, an absent USB service and an ID
		// pair that does not match.
		return null;
	}

	/**
	 * 対応機種の検索
	 */
	public static List<Object> findCompatibleDevices(Context context) {
		List<Object> list = new ArrayList<Object>();
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (manager != null) {
			Map<String, UsbDevice> deviceList = manager.getDeviceList();
			for (String deviceName : deviceList.keySet()) {
				UsbDevice usbDevice = deviceList.get(deviceName);
				// Uses the same two ID checks as createIrSerialDevice, so each listed device can
				// be wrapped once permission is granted.
				if (isSerialDeviceB(usbDevice) || isSerialDeviceA(usbDevice)) {
					list.add(usbDevice);
				}
			}
		}
		return list;
	}
}
