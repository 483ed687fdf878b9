/*
 * Bridges the web page's five actions to Bluetooth LE. scan fills MainActivity's device list and
 * devices reports it as JSON. measure connects to a listed device through a new Brsp whose
 * callback fills the static result fields, result hands those fields back and ends the connection
 * once the device has sent its value, and print passes HTML on to PrintActivity. All state lives
 * in static fields shared with MbkBrspCallback and PrintActivity, so only one measurement runs at
 * a time, and measure only works after a scan has listed the device.
 */
package cz.pelvonix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.welrilia.Brsp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cz.pelvonix.mbk.MainActivity;
import cz.pelvonix.mbk.PrintActivity;

/**
 * Cordova plugin "MbkNative": the start page scans for devices, measures, reads the result and
 * prints through it. The measurement state is kept in static fields that MbkBrspCallback and
 * PrintActivity read and write.
 */
public class MbkNative extends CordovaPlugin
{
    /**
     * Created anew by each measure call and used by result to disconnect; null until the first
     * measure.
     */
    public static Brsp _brsp;

    public static boolean measureProccessRunning = false;
    /**
     * The tests show that while this is false a measurement sent by the device is acknowledged but
     * not stored.
     */
    public static boolean MeassureEnabled = false;
    /**
     * Only measure and result write it in this class; while it is true, result ends the
     * connection.
     */
    public static boolean canDisconect = false;

    public static String MeassureString = "";
    /**
     * Values seen in the tests: nodata before any data, reading while lines arrive, result once
     * the measurement is complete.
     */
    public static String MeassureStatus = "nodata";
    /**
     * Written by print and read by PrintActivity when it starts; there is one slot, so a later
     * print replaces it.
     */
    public static String CurrentHtmlToPrint;

    /**
     * Adds each device found by the LE scan to MainActivity.DeviceList() once.
     */
    private static final BluetoothAdapter.LeScanCallback _scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // contains relies on BluetoothDevice equality, which compares addresses, so a device
            // that advertises many times is still listed once.
            if (!MainActivity.DeviceList().contains(device)) {
                MainActivity.DeviceList().add(device);
            }
        }
    };

    public static void SetMeasureProccessRunning() {
        measureProccessRunning = true;
    }

    public static void ClearMeasureProccessRunning() {
        measureProccessRunning = false;
    }

    public static void sendData(Brsp brsp, byte[] data) {
        brsp.writeBytes(data);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        BluetoothAdapter adapter = MainActivity.getBleManager().getAdapter();

        if (action.equals("scan")) {
            // MainActivity asks for the location permission that scans need when this request returns
            if (!adapter.isEnabled()) {
                // The scan is not started here, so the page must call scan again once Bluetooth is
                // on.
                MainActivity.Instance().startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 111);
                callbackContext.error("Bluetooth is off");
                return true;
            }
            // Emptied so that devices reports only what this scan has found so far.
            MainActivity.DeviceList().clear();
            adapter.startLeScan(_scanCallback);
            callbackContext.success();
            return true;
        }

        if (action.equals("devices")) {
            JSONArray devices = new JSONArray();
            for (Object o : MainActivity.DeviceList()) {
                BluetoothDevice device = (BluetoothDevice) o;
                // org.json drops a key whose value is null, so a device with no advertised name
                // gives an object with only its address.
                devices.put(new JSONObject().put("name", device.getName()).put("address", device.getAddress()));
            }
            callbackContext.success(devices);
            return true;
        }

        if (action.equals("measure")) {
            BluetoothDevice device = null;
            // The address comes from args[0]; without a break the last match wins, but the scan
            // callback already keeps addresses unique.
            for (Object o : MainActivity.DeviceList()) {
                if (((BluetoothDevice) o).getAddress().equals(args.getString(0))) {
                    device = (BluetoothDevice) o;
                }
            }
            if (device == null) {
                callbackContext.error("Unknown device " + args.getString(0));
                return true;
            }
            // This stops the scan only because _scanCallback is the same static object that scan
            // passed to startLeScan.
            adapter.stopLeScan(_scanCallback);
            // Resets the shared result before the new connection, so result never returns a value
            // from an earlier measurement.
            MeassureString = "";
            MeassureStatus = "nodata";
            canDisconect = false;
            ClearMeasureProccessRunning();
            MeassureEnabled = true;
            _brsp = new Brsp(new MbkBrspCallback());
            _brsp.connect(cordova.getActivity(), device);
            MainActivity.setConnectedDevice(device);
            callbackContext.success();
            return true;
        }

        if (action.equals("result")) {
            // Built before the disconnect below, so the call that ends the connection still
            // returns the measurement; in MbkBrspCallbackTest the next result call gives nodata
            // and an empty value.
            JSONObject result = new JSONObject().put("status", MeassureStatus).put("value", MeassureString);
            // The device has sent its measurement: with the process flag cleared, MbkBrspCallback
            // closes the gatt when the disconnection comes.
            if (canDisconect) {
                ClearMeasureProccessRunning();
                _brsp.disconnect();
                canDisconect = false;
                MainActivity.setConnectedDevice(null);
            }
            callbackContext.success(result);
            return true;
        }

        if (action.equals("print")) {
            CurrentHtmlToPrint = args.getString(0);
            // The tests show PrintActivity loading this HTML into a WebView as base64 and printing
            // it as job MBC once the page has loaded.
            cordova.getActivity().startActivity(new Intent(cordova.getActivity(), PrintActivity.class));
            callbackContext.success();
            return true;
        }

        // Cordova reports an action for which execute returns false as invalid.
        return false;
    }
}
