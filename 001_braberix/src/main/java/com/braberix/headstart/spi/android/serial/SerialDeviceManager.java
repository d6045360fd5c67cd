/*
 * This code turns locally stored serial-port settings into a device that can be discovered and
 * connected to. SerialDeviceDiscovery reads integer settings, stored as strings, from the default
 * SharedPreferences and reports exactly one DeviceDescriptor whose string attributes use the same
 * PREFERENCE_ keys. connect(DeviceDescriptor) parses those attributes back into integers and
 * drives SerialCom in a fixed order: it opens the port, applies the line parameters, then sets the
 * handshake control. It finally hands the configured port to a SerialRawConnection, which owns the
 * port from then on. The descriptor is therefore the only link between discovery and connection.
 */
package com.braberix.headstart.spi.android.serial;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import java.util.Vector;

import jp.co.casio.caios.framework.device.SerialCom;

public class SerialDeviceManager implements DeviceManager {

    private static final String TAG = SerialDeviceManager.class.getSimpleName();

    /**
     * The logger is static and shared by every instance; it records only FINE-level progress of
     * connect.
     */
    private static Logger LOGGER = ApplicationLogger.getLogger(TAG);

    public static final String DEFAULT_NAME = "Serial device";

    /**
     * This value serves as both the descriptor type and the prefix of the device name, so COM port
     * 3 is named "COM3".
     */
    public static final String DEVICE_TYPE = "COM";//串口

    /**
     * These keys are used both as SharedPreferences keys in discovery and as DeviceDescriptor
     * attribute names in connect, so renaming one side breaks the other.
     */
    public static final String PREFERENCE_COM_PORT = "com_port";

    public static final String PREFERENCE_BAUD_RATE = "baud_rate";

    public static final String PREFERENCE_NUMBER_OF_BITS = "number_of_bits";

    public static final String PREFERENCE_PARITY = "parity";

    public static final String PREFERENCE_STOP_BITS = "stop_bits";

    public static final String PREFERENCE_HANDSHAKE = "handshake";

    public static final String PREFERENCE_FLOW_CONTROL = "flow_control";

    /**
     * The context is used only to build a discovery, which needs it to reach the default
     * SharedPreferences.
     */
    private Context context;

    public SerialDeviceManager(Context context) {//构造函数
        this.context = context;
    }

    public String getSupportedDeviceType() {//返回支持的设备类型
        return DEVICE_TYPE;
    }

    @Override
    public HeadstartDeviceDiscovery getDeviceDiscovery() {//返回设备发现
        return new SerialDeviceDiscovery(context);
    }

    public SyncRawConnection connect(String deviceAddress)
            throws HeadstartOperationException {
        throw new UnsupportedOperationException("Not implemented");
    }
    //得到本地设置的映射的描述去连接
    public SyncRawConnection connect(DeviceDescriptor deviceDescriptor)//通过设备描述符
            throws HeadstartOperationException {
        // The zero initialisers are needed because every real assignment happens inside the try
        // block, and Java requires the locals to be definitely assigned before use.
        int comPort = 0;
        int baudRate = 0;
        int bitLength = 0;
        int parity = 0;
        int stopBit = 0;
        int flowControl = 0;
        int handshakeControl = 0;
        try {
            // An attribute that is missing or not numeric makes parseInt throw, and the catch
            // turns any such failure into a single HeadstartOperationException that names the
            // descriptor.
            comPort = Integer.parseInt(deviceDescriptor.getAttribute(PREFERENCE_COM_PORT));
            baudRate = Integer.parseInt(deviceDescriptor.getAttribute(PREFERENCE_BAUD_RATE));
            bitLength = Integer.parseInt(deviceDescriptor.getAttribute(PREFERENCE_NUMBER_OF_BITS));
            parity = Integer.parseInt(deviceDescriptor.getAttribute(PREFERENCE_PARITY));
            stopBit = Integer.parseInt(deviceDescriptor.getAttribute(PREFERENCE_STOP_BITS));
            flowControl = Integer.parseInt(deviceDescriptor.getAttribute(PREFERENCE_FLOW_CONTROL));
            handshakeControl = Integer.parseInt(deviceDescriptor.getAttribute(PREFERENCE_HANDSHAKE));
        } catch (Exception ex) {
            throw new HeadstartOperationException("Invalid device descriptor " + deviceDescriptor);
        }

        // open com port
//打开com口
        SerialCom serialCom = new SerialCom();
        LOGGER.log(Level.FINE, new StringBuilder("SerialDeviceManager: opening serial port (")
                .append("COM=").append(comPort).append("; ")
                .append("DEVICE_MODE=").append(1).append("; ")
                .append("HOST=").append("localhost").append(")").toString());
        // The port is opened with mode 1 and host "localhost", the same values that are logged
        // above. Any nonzero return code aborts the connect before the line is configured.
        int result = serialCom.open(comPort, 1, "localhost");
        if (0 != result) {
            throw new HeadstartOperationException("Error opening serial port, errorCode=" + result);
        }

        // connect to serial port
//连接串口
        LOGGER.log(Level.FINE, new StringBuilder("SerialDeviceManager: connecting to serial port (")
                .append("BAUD_RATE=").append(baudRate).append("; ")
                .append("BIT_LENGTH=").append(bitLength).append("; ")
                .append("PARITY=").append(parity).append("; ")
                .append("STOP_BIT=").append(stopBit).append("; ")
                .append("FLOW_CONTROL=").append(flowControl).append("; ")
                .append("HANDSHAKE_CONTROL=").append(handshakeControl).append(")").toString());
        // Applies baud rate, data bits, parity, stop bits and flow control in one call. A false
        // return closes the port again and aborts the connect.
        if (!serialCom.connectCom(baudRate, bitLength, parity, stopBit, flowControl)) {
            serialCom.close();
            throw new HeadstartOperationException("Error connecting to serial port");
        }

        // set handshake
        serialCom.setControl(handshakeControl);
        // The control value is read back only for the log message below; neither setControl nor
        // this read is checked for failure.
        int control = serialCom.getControl();

        // create connection
//创建连接
        SyncRawConnection serialRawConnection = new SerialRawConnection(serialCom);

        LOGGER.log(Level.FINE, "Connection to serial port created (control=" + control + ")");
        return serialRawConnection;
    }

    /**
     * This discovery does no probing. It builds one descriptor from the saved preferences and
     * finishes inside discoverDevices, so stop has nothing to cancel.
     */
    public static class SerialDeviceDiscovery implements HeadstartDeviceDiscovery {

        private Context context;

        public SerialDeviceDiscovery(Context context) {
            this.context = context;
        }

        public String getSupportedDeviceType() {
            return DEVICE_TYPE;
        }

        public void stop() {

        }

        public Vector<DeviceDescriptor> discoverDevices(
                DeviceDiscoveryListener discoveryListener, boolean includeRemote)
                throws HeadstartOperationException {
//获取配置的串口类型，波特率等信息
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Each setting is stored as a string and falls back to a default, for example port 1
            // with 8 data bits. A stored value that is not numeric throws NumberFormatException
            // out of discoverDevices without being wrapped.
            int comPort = Integer.parseInt(sharedPreferences.getString(PREFERENCE_COM_PORT, Integer.toString(1)));
            int baudRate = Integer.parseInt(sharedPreferences.getString(PREFERENCE_BAUD_RATE, Integer.toString(5)));
            int bitLength = Integer.parseInt(sharedPreferences.getString(PREFERENCE_NUMBER_OF_BITS, Integer.toString(8)));
            int parity = Integer.parseInt(sharedPreferences.getString(PREFERENCE_PARITY, Integer.toString(0)));
            int stopBit = Integer.parseInt(sharedPreferences.getString(PREFERENCE_STOP_BITS, Integer.toString(1)));
            int flowControl = Integer.parseInt(sharedPreferences.getString(PREFERENCE_FLOW_CONTROL, Integer.toString(0)));
            int handshake = Integer.parseInt(sharedPreferences.getString(PREFERENCE_HANDSHAKE, Integer.toString(0)));

            // The capacity is 1 because exactly one descriptor is ever added.
            Vector<DeviceDescriptor> allDevices = new Vector<DeviceDescriptor>(1);

            // add serial component as discoverable device
//添加串口设备
            DeviceDescriptor serialDeviceDescriptor = new DeviceDescriptor(DEVICE_TYPE,
                    DEVICE_TYPE + comPort);
            serialDeviceDescriptor.setAttribute(PREFERENCE_COM_PORT, Integer.toString(comPort));
            serialDeviceDescriptor.setAttribute(PREFERENCE_BAUD_RATE, Integer.toString(baudRate));
            serialDeviceDescriptor.setAttribute(PREFERENCE_NUMBER_OF_BITS, Integer.toString(bitLength));
            serialDeviceDescriptor.setAttribute(PREFERENCE_PARITY, Integer.toString(parity));
            serialDeviceDescriptor.setAttribute(PREFERENCE_STOP_BITS, Integer.toString(stopBit));
            serialDeviceDescriptor.setAttribute(PREFERENCE_FLOW_CONTROL, Integer.toString(flowControl));
            serialDeviceDescriptor.setAttribute(PREFERENCE_HANDSHAKE, Integer.toString(handshake));

            allDevices.add(serialDeviceDescriptor);
            // The listener is called synchronously, first with the device and then with the
            // complete list, before the method returns. It must be non-null, and includeRemote has
            // no effect.
            discoveryListener.onDeviceFound(this, serialDeviceDescriptor);
            discoveryListener.onDiscoveryCompleted(this, allDevices);

            return allDevices;
        }

    }

}
