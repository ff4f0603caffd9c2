package tw.com.galtalio.p2pnat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.example.p2pnetlibrary.ConfigInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UDPNetworkTest {
    final BlockingQueue<int[]> events = new LinkedBlockingQueue<int[]>();
    final UDPNetwork network = new UDPNetwork();
    DatagramSocket peer;

    @Before
    public void setUp() throws Exception {
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        peer.setSoTimeout(2000);
        try(DatagramSocket free = new DatagramSocket(0)) {
            ConfigInfo.UDPPORT_LOCAL = free.getLocalPort();
        }
        network.mNetworkCallBack = (iCommand, iErrorCode, dpData, iLength) -> events.add(new int[] { iCommand, iErrorCode, iLength });
        network.StartReceviceServer();
        while(network.m_datagramSocket == null) {
            Thread.sleep(5);
        }
    }

    @After
    public void tearDown() {
        network.StopReceiveServer();
        peer.close();
    }

    void send(byte[] data) throws Exception {
        peer.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), ConfigInfo.UDPPORT_LOCAL));
    }

    byte[] receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        peer.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    void assertEvent(int iCommand, int iLength) throws Exception {
        int[] event = events.poll(2, TimeUnit.SECONDS);
        assertArrayEquals(new int[] { iCommand, 0, iLength }, event);
    }

    @Test
    public void incomingPacketsReachTheCallbackAsTheirCodes() throws Exception {
        send(new byte[] { (byte) 0xA6, 0, 0, 0 });
        assertEvent(P2PNatProcess.RING_ON, 0);
        send(new byte[] { (byte) 0xAB, 0, 0, 4, 7, 0, 0, 0 });
        assertEvent(P2PNatProcess.PICK_UP, 8);
        byte[] audio = new byte[1028];
        audio[0] = 0x61;
        send(audio);
        assertEvent(P2PNatProcess.RECEIVE_AUDIO_DATA, 1028);
        send(new byte[] { P2PNatProcess.HUNG_UP, 0 });
        assertEvent(P2PNatProcess.HUNG_UP, 0);
        send(new byte[] { P2PNatProcess.COMNAD_DATA, 0, 'h', 'i' });
        assertEvent(P2PNatProcess.COMNAD_DATA, 0);
        send(new byte[] { P2PNatProcess.READY_RECEIVE_DATA_ACK, 0, 9, 0, 0, 0 });
        assertEvent(P2PNatProcess.READY_RECEIVE_DATA_ACK, 6);

        // 心跳与未知数据不回调
        send(new byte[] { (byte) 0xAF, 0, 0, 0 });
        send(new byte[] { (byte) 0xEE, 0 });
        send(new byte[] { P2PNatProcess.READY_DIRECT_RECEIVE_DATA, 0 });
        assertEvent(P2PNatProcess.READY_RECEIVE_DATA, 0);
        network.SendVideoOn();
        assertArrayEquals(new byte[] { (byte) 0xA0, 0, 0, 0 }, receive());
        assertEquals(0, events.size());
    }
}
