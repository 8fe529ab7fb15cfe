package com.cybelio.etech.sarkar_207ml.bluetooth.aem;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the AEM printer SDK's device (a device's SDK, not to be had here). It goes through
 * Android's own Bluetooth API: the paired printers are the adapter's bonded devices, and the link
 * is an RFCOMM socket on the serial-port profile. Discovery and pairing are left to the system,
 * so IAemScrybe.onDiscoveryComplete is never called.
 */
public class AEMScrybeDevice {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket socket;

    public AEMScrybeDevice(IAemScrybe scrybe) {
    }

    private static Set<BluetoothDevice> bondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? Collections.<BluetoothDevice>emptySet() : adapter.getBondedDevices();
    }

    private BluetoothDevice bondedDevice(String name) {
        for (BluetoothDevice device : bondedDevices()) {
            if (name.equals(device.getName())) {
                return device;
            }
        }
        return null;
    }

    public String pairPrinter(String name) {
        return bondedDevice(name) != null ? "Already Paired" : "Not Found";
    }

    public ArrayList<String> getPairedPrinters() {
        ArrayList<String> names = new ArrayList<>();
        for (BluetoothDevice device : bondedDevices()) {
            names.add(device.getName());
        }
        return names;
    }

    // connect()'s IOException goes to the caller unchanged.
    public void connectToPrinter(String name) throws IOException {
        BluetoothDevice device = bondedDevice(name);
        if (device == null) {
            throw new IOException(name + " is not paired");
        }
        BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        newSocket.connect();
        socket = newSocket;
    }

    public boolean BtConnStatus() {
        return socket != null && socket.isConnected();
    }

    public CardReader getCardReader(IAemCardScanner scanner) throws IOException {
        return new CardReader(socket.getInputStream(), scanner);
    }

    public AEMPrinter getAemPrinter() throws IOException {
        return new AEMPrinter(socket.getOutputStream());
    }

    public void disConnectPrinter() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
