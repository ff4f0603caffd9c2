/*
 * Sends device setting commands as UDP datagrams and reports each result through NetworkCallback.
 * Each Change method first appends a command code to m_listCommand. It then builds a packet of two
 * command bytes, a length byte, a zero byte and the ASCII text, and hands it to SendCommand.
 * SendCommand starts a thread that sends through the shared socket and waits up to 2 seconds for
 * any reply. Results are reported with the oldest queued code, in order, with error code 0 when a
 * reply arrives and 1 otherwise.
 */
package tw.com.galtalio.p2pnat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 设备设置模块，通过UDP发送设置命令
 */
public class DeviceSetting {
    /**
     * Created by the constructor on a local port the system chooses; it stays null if creation
     * failed, and WriteData then sends nothing.
     */
    DatagramSocket m_datagramSocket;

    public NetworkCallback mNetworkCallBack;

    /**
     * 保存命令
     */
    List<Short> m_listCommand = Collections.synchronizedList(new ArrayList<Short>());

    public DeviceSetting(NetworkCallback NetworkCallBack) {
        mNetworkCallBack = NetworkCallBack;

        // 自动监听本机端口，用于监听其他client回应
        try {
            m_datagramSocket = new DatagramSocket();
        } catch(SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that sender threads do not interleave on the shared socket; the host is
     * looked up again on each call, and errors are only printed.
     */
    synchronized void WriteData(byte[] sendData, String strIP, int Port) {
        try {
            InetAddress serverAddr = InetAddress.getByName(strIP);
            DatagramPacket dp = new DatagramPacket(sendData, sendData.length, serverAddr, Port);

            try {
                if(m_datagramSocket != null) {
                    m_datagramSocket.send(dp);
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        } catch(UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public void ChangeClientSSID(String strIPAddress, int iPort, String strClientID) {
        m_listCommand.add(P2PNatProcess.CHANGE_DEVICE_SSID);
        // Sized as the 4 header bytes plus one byte per character, which matches US-ASCII encoding
        // at one byte per character.
        ByteBuffer b = ByteBuffer.allocate(4 + strClientID.length());
        b.order(ByteOrder.LITTLE_ENDIAN);

        // 控制指令
        b.put((byte)0xB2);
        b.put((byte)0xFF);

        // 长度
        b.put((byte)strClientID.length());
        b.put((byte)0x00);

        try {
            // 参数
            byte[] valuesAscii = strClientID.getBytes("US-ASCII");
            b.put(valuesAscii);

            // For "abc" the packet is 4 + 3 = 7 bytes, filling the whole backing array.
            SendCommand(b.array(), strIPAddress, iPort);
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void ChangeClientPassword(String strIPAddress, int iPort, String strPassword) {
        // 控制指令
        m_listCommand.add(P2PNatProcess.CHANGE_DEVICE_PASSWORD);
        ByteBuffer b = ByteBuffer.allocate(4 + strPassword.length());
        b.order(ByteOrder.LITTLE_ENDIAN);

        b.put((byte)0xB3);
        b.put((byte)0xFF);

        // 长度
        b.put((byte)strPassword.length());
        b.put((byte)0x00);

        try {
            // 参数
            byte[] valuesAscii = strPassword.getBytes("US-ASCII");
            b.put(valuesAscii);

            SendCommand(b.array(), strIPAddress, iPort);
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the send and the wait for a reply off the calling thread; the callback is invoked on
     * that new thread.
     */
    void SendCommand(final byte[] sendData, final String strIP, final int Port) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                WriteData(sendData, strIP, Port);
                // 等待响应
                byte[] receiveData = new byte[10];
                DatagramPacket dpReceive = new DatagramPacket(receiveData, receiveData.length);

                try {
                    Arrays.fill(receiveData, (byte)0);
                    // A timeout throws SocketTimeoutException, which is an IOException, so no
                    // reply within 2000 ms is reported as error code 1.
                    m_datagramSocket.setSoTimeout(2000);
                    m_datagramSocket.receive(dpReceive);
                    // Any reply of up to 10 bytes counts as success; its content is not examined,
                    // and the callback gets null data.
                    mNetworkCallBack.success(m_listCommand.remove(0), 0, null, 0);
                } catch(IOException e) {
                    e.printStackTrace();
                    // Still removes the oldest code, so the queued codes stay matched to the order
                    // of callbacks.
                    mNetworkCallBack.success(m_listCommand.remove(0), 1, null, 0);
                }
            }
        }).start();
    }
}
