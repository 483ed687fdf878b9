/*
 * Handles BRSP events from a Bluetooth LE serial link and drives a line-based text protocol with
 * the measuring device. When the link becomes ready it sends "$ME=?". It answers complete "$E=",
 * "$DT=" and "$VE=" lines with an "&" echo. It collects a "$ME=" reply, which may arrive over
 * several chunks, until a "!" ends it. Results and status are shared through static fields on
 * MbkNative, which also sends the data and holds the disconnect flag. While
 * MbkNative.measureProccessRunning is set, connection changes are only logged.
 */
package cz.pelvonix;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.welrilia.Brsp;
import com.welrilia.BrspCallback;

import java.lang.reflect.Method;

public class MbkBrspCallback extends BrspCallback
{

    /**
     * Set on every send by sendBrspString, so it holds the Brsp most recently written to.
     */
    public static Brsp brspForDelay;
    public static byte[] dataForDelay;

    /**
     * Protocol state, one of three values. It starts as "nodata", becomes "reading" after a "$ME="
     * line, and becomes "result" once a terminated reply has been stored. After "result", only a
     * new "$ME=" line makes later lines count as payload again.
     */
    private String meassureStatus = "nodata";
    /**
     * Payload collected after the "$ME=" prefix, built up chunk by chunk until the "!" terminator
     * arrives.
     */
    String meassureString = "";
    private boolean _wasREADY = false;

    private int step = 1;

    /**
     * Lines of the most recently received chunk, split on carriage return.
     */
    private String[] _buffer = {};


    @Override
    public void onConnectionStateChanged(Brsp brsp) {

        if (MbkNative.measureProccessRunning) {
           MbkLog.d("MMM", "###SIMUL onConnectionStateChanged ");
        }
        else { //reálné měření
            int cs = brsp.getConnectionState();

            // A connection counts only when the status on MbkNative._brsp is GATT_SUCCESS; the
            // status on the brsp argument is just logged.
            if (cs == BluetoothGatt.STATE_CONNECTED && MbkNative._brsp.Status == BluetoothGatt.GATT_SUCCESS)
            {
                MbkLog.d("MMM", "GATT = STATE_CONNECTED status =  " + brsp.Status);
                MbkNative.SetMeasureProccessRunning();
            } else if (cs == BluetoothGatt.STATE_DISCONNECTED) {
                MbkLog.d("MMM", "GATT = STATE_DISCONNECTED status = " + brsp.Status);
                // Closes the GATT on disconnect so the client is released.
                BluetoothGatt gatt = brsp.getGatt();
                gatt.close();
            } else if (cs == BluetoothGatt.STATE_CONNECTING) {
                 MbkLog.d("MMM", "GATT = STATE_CONNECTING status = " + brsp.Status);
            } else if (cs == BluetoothGatt.STATE_DISCONNECTING) {
                MbkLog.d("MMM", "GATT = STATE_DISCONNECTING status = " + brsp.Status);
            } else {
                // Any state value other than the four GATT constants clears the running flag.
                MbkNative.ClearMeasureProccessRunning();
                MbkLog.d("MMM", "GATT = STATE = jiny stav = cs=" + cs);
                MbkLog.d("MMM", "GATT = STATE = jiny stav = bs=" + brsp.Status);
            }
        }
    }

    @Override
    public void onBrspStateChanged(Brsp brsp) {

        int state = brsp.getBrspState();

        // State 1 sends the measurement request; its "$ME=" reply is handled by onDataReceived.
        if (state == 1) { // BRSP_STATE_READY
            MbkLog.d("MMM", "BRSP : BRSP_STATE_READY");
            sendBrspString(brsp, "$ME=?");
        }
        if (state == 0) { // BRSP_STATE_NOT_READY
            // Clearing the shared result when the link is not ready keeps an earlier measurement
            // from being read.
            MbkNative.MeassureString = "";
            MbkNative.MeassureStatus = "nodata";
            MbkLog.d("MMM", "BRSP : BRSP_STATE_NOT_READY");
            return;
        }

        if (state == 2) { // BRSP_STATE_COMMAND
            MbkLog.d("MMM", "ERROR !!!!!!!!!!!!!!! - BRSP : BRSP_MODE_COMMAND");
            return;
        }

        // This tests the same value as the ready branch, so this log line also runs whenever the
        // state is ready.
        if (state == 1) { // BRSP_MODE_DATA
            MbkLog.d("MMM", "BRSP : BRSP_MODE_DATA");
        }

    }

    @Override
    public void onDataReceived(Brsp brsp) {
        // Stays empty when readBytes returns null. Splitting "" yields a single empty line, which
        // appends nothing while reading and is otherwise logged as unexpected data.
        String bytesString = "";
        byte[] bytes = brsp.readBytes();
        if(bytes!=null){
            // Decodes the bytes with the platform default charset.
            bytesString = new String(bytes);
            MbkLog.d("MMM", "GET DATA:" + bytesString);
        }
        else {
            MbkLog.d("MMM", "Error - onDataReceived  :  bytes == null");
        }

        // A line may be split across chunks, and the reading branches join the pieces. For
        // example, "$ME=12" followed by "34!" gives "12" and then "1234".
        _buffer = bytesString.split("\r");

        for (int i = 0; i < _buffer.length; i++) {
            bytesString = _buffer[i];

            // These three replies are recognised only when the "!" terminator is in the same line.
            // Each one is answered by echoing its prefix with "&".
            if (bytesString.startsWith("$E=") && bytesString.endsWith("!"))
            {
                MbkNative.MeassureStatus = "nodata";
                MbkNative.MeassureString = "";
                Log.d("welrilia", "sending accept");
                sendBrspString(brsp, "$E=&"); //prijmi dalsi zpravu
            }
            else
            if (bytesString.startsWith("$DT=") && bytesString.endsWith("!"))
            {
                Log.d("welrilia", "get device type info");
                sendBrspString(brsp, "$DT=&");
            }
            else
            if (bytesString.startsWith("$VE=") && bytesString.endsWith("!"))
            {
                Log.d("welrilia", "get device version");
                sendBrspString(brsp, "$VE=&");
            }
            else
            if (bytesString.startsWith("$ME="))
            {
                MbkLog.d("MMM", "MEASURE START");
                meassureStatus = "reading";
                MbkNative.MeassureStatus = "reading";
                MbkNative.MeassureString = "";
                meassureString = bytesString.substring(4);
                Log.d("welrilia", "meassureString=" + meassureString);
            }
            else
            if(meassureStatus.equals("reading")&& bytesString.indexOf("!")<0) {
                Log.d("welrilia", "get result");
                meassureString += bytesString;
                Log.d("welrilia", "meassureString=" + meassureString);
            }
            else
            if (meassureStatus.equals("reading")&& bytesString.indexOf("!")>=0)
            {
                // When MeassureEnabled is false, the local status stays "reading", so later lines
                // keep being appended to meassureString.
                if (MbkNative.MeassureEnabled) { //create meas only if user requested
                    meassureString += bytesString.substring(0, bytesString.indexOf("!"));
                    MbkLog.d("MMM", "MEASURE END : "  + meassureString);
                    meassureStatus = "result";
                    MbkNative.MeassureString = meassureString;
                    MbkNative.MeassureStatus = meassureStatus;
                }
                // The acknowledgement, the "$D=1-5Q?" command and the disconnect flag are all sent
                // whether or not the result was stored.
                sendBrspString(brsp, "$ME=&"); //prijmi dalsi zpravu
                sendBrspString(brsp, "$D=1-5Q?");

                requestDisconect(brsp);
            } else {
                 // Reached by any line that fits no branch, including every non-"$ME=" line while
                 // the status is "nodata" or "result".
                 MbkLog.d("MMM", "###!!!! >> UNEXPECTED DATA ERROR");
                 MbkLog.d("MMM", bytesString);
            }
        }
    }

    private void sendBrspString(Brsp brsp, String text) {
        // Appends the "\r" terminator, the same separator used to split incoming data. getBytes
        // uses the default charset.
        text += "\r";
        brspForDelay = brsp;
        byte[] data = text.getBytes();
        MbkLog.d("MMM", "sendBrspString TO BUFF = " + new String(data));
        MbkNative.sendData(brsp, data);
    }

    private void requestDisconect(Brsp brsp) {
        // Does not disconnect by itself; it only raises MbkNative.canDisconect.
        MbkNative.canDisconect = true;
    }

    @Override
	public void onError(Brsp brsp, Exception e) {
		MbkLog.d("MMM", "onError:" + e.getMessage()+" thread id:");
	}

	@Override
	public void onBrspModeChanged(Brsp brsp) {
		super.onBrspModeChanged(brsp);
	}

	@Override
	public void onSendingStateChanged(Brsp brsp)
	{
	}

	@Override
	public void onRssiUpdate(Brsp brsp) {
	}


    private void pairDevice(BluetoothDevice device) {
        try {
            // Calls BluetoothDevice.createBond through reflection. Any failure is printed and
            // swallowed.
            Method m = device.getClass().getMethod("createBond",(Class[]) null);
            m.invoke(device,(Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unpairDevice(BluetoothDevice device) {
        try {
            // Calls removeBond through reflection, with the same handling of failures as
            // pairDevice.
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String arrStr (byte[] arr){
        String str = "";
        for (int i=0; i<arr.length;i++){
            str+=(char)arr[i];
        }
        return str;
    }
 }
