package com.calvotro.bp.support.services;

import com.calvotro.bp.support.devices.ConnectedDevice;
import com.calvotro.bp.support.devices.DeviceCentral;
import com.calvotro.bp.support.devices.DeviceCentralDelegate;
import com.calvotro.bp.support.devices.DeviceRegistration;

/**
 * BPMeasureService deals with connecting and interacting with the BP monitor
 */
public class BPMeasureService {

	private DeviceCentral central;
	private DeviceRegistration registration;

	public BPMeasureService(DeviceCentral central, DeviceRegistration registration) {

		this.central = central;
		this.registration = registration;
	}

	/**
	 * A simple method for discovering and connecting to the monitor.
	 * Will not connect if there is no monitor registered.
	 * @param completion This executes once the device lookup has finished, whether a device was found or not
	 * @return True if a registered monitor was present, false otherwise
	 */
	public boolean connectToRegisteredMonitor(final Runnable completion) {
		// Disregard Bluetooth state for now (just crash if BLE fails)
		String address = registration.getAddress();
		if (address == null) {
			// A BP monitor should have been paired
			return false;
		}
		// The delegate is set before the lookup starts so the result can reach it. It stores the
		// device and error on the registration, then runs completion, which reads them back from
		// there.
		central.setDelegate(new DeviceCentralDelegate() {
			@Override
			public void deviceFound(ConnectedDevice device, String errorMessage) {
				registration.setDevice(device);
				registration.setDeviceError(errorMessage);
				completion.run();
			}
		});
		central.getDeviceByAddress(registration.getName(), address);
		// True only means a lookup was started, not that a monitor was found.
		return true;
	}
}
