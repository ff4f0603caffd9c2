/*
 * Drives UDPNetwork over loopback. A plain DatagramSocket acts as the remote party, sending raw
 * packets to the library's local port and capturing what the library sends. A DoorStandIn on
 * another port answers hole punches and device settings. Each callback is queued as {command,
 * error code, length}, so tests can assert events in order with a timeout. Each test gets a fresh
 * receive server on a port found free just before, and setUp does not return until its socket
 * exists.
 */
package tw.com.galtalio.p2pnat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.example.p2pnetlibrary.ConfigInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DoorStandIn;

@RunWith(RobolectricTestRunner.class)
public class UDPNetworkTest {
    final BlockingQueue<int[]> events = new LinkedBlockingQueue<int[]>();
    /**
     * Only command, error code and length are recorded; the data bytes are not kept.
     */
    final NetworkCallback callback = (iCommand, iErrorCode, dpData, iLength) -> events.add(new int[] { iCommand, iErrorCode, iLength });
    final UDPNetwork network = new UDPNetwork();
    DatagramSocket peer;
    DoorStandIn device;

    @Before
    public void setUp() throws Exception {
        // The 2-second timeout makes receive() throw instead of hanging when nothing is sent.
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        peer.setSoTimeout(2000);
        // With an empty frame list, a video-on packet sent to this device gets no video back.
        device = new DoorStandIn(0, new ArrayList<byte[]>());
        try(DatagramSocket free = new DatagramSocket(0)) {
            ConfigInfo.UDPPORT_LOCAL = free.getLocalPort();
        }
        network.mNetworkCallBack = callback;
        network.StartReceviceServer();
        // StartReceviceServer returns before the socket exists, so setUp polls the field.
        // Otherwise the first packets a test sends could arrive before anyone is listening.
        while(network.m_datagramSocket == null) {
            Thread.sleep(5);
        }
    }

    @After
    public void tearDown() throws Exception {
        network.StopReceiveServer();
        peer.close();
        device.close();
    }

    /**
     * Each int is truncated to its low byte, so tests can write unsigned values such as 0xE9,
     * which becomes the byte -23.
     */
    static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for(int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    void send(byte[] data) throws Exception {
        peer.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), ConfigInfo.UDPPORT_LOCAL));
    }

    byte[] receive() throws Exception {
        // The 2048-byte buffer is larger than the biggest packet expected here, 1028 bytes of
        // audio.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        peer.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    void assertEvent(int iCommand, int iErrorCode, int iLength) throws Exception {
        // poll returns null after 3 seconds with no event, and comparing null against the expected
        // array fails the test.
        assertArrayEquals(new int[] { iCommand, iErrorCode, iLength }, events.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void incomingPacketsReachTheCallbackAsTheirCodes() throws Exception {
        // The reported length depends on the command. A 4-byte ring, a hang-up and a message all
        // report 0, while a pick-up reports 8, the ack reports 6 and audio or video reports the
        // full 1028.
        send(bytes(0xA6, 0, 0, 0));
        assertEvent(P2PNatProcess.RING_ON, 0, 0);
        // This matches what Pickup(7) sends: the code, then 0, 0, 4, then the ID 7 as a
        // little-endian int from offset 4.
        send(bytes(0xAB, 0, 0, 4, 7, 0, 0, 0));
        assertEvent(P2PNatProcess.PICK_UP, 0, 8);
        byte[] audio = new byte[1028];
        audio[0] = 0x61;
        send(audio);
        assertEvent(P2PNatProcess.RECEIVE_AUDIO_DATA, 0, 1028);
        audio[0] = 0x60;
        send(audio);
        assertEvent(P2PNatProcess.RECEIVE_VIDEO_DATA, 0, 1028);
        send(bytes(0x07, 0));
        assertEvent(P2PNatProcess.HUNG_UP, 0, 0);
        send(bytes(0x0C, 0, 'h', 'i'));
        assertEvent(P2PNatProcess.COMNAD_DATA, 0, 0);
        send(bytes(0x06, 0, 9, 0, 0, 0));
        assertEvent(P2PNatProcess.READY_RECEIVE_DATA_ACK, 0, 6);

        // 心跳与未知数据不回调
        send(bytes(0xAF, 0, 0, 0));
        send(bytes(0xEE, 0));
        // The queue is first in, first out. So an event from the heartbeat or the unknown packet
        // would be polled here first, and the assertion would fail. A 0x05 packet is reported as
        // READY_RECEIVE_DATA with length 0.
        send(bytes(0x05, 0));
        assertEvent(P2PNatProcess.READY_RECEIVE_DATA, 0, 0);
        // SetP2PAddress was never called here, yet peer receives the video-on packet. The test
        // therefore expects the incoming packets to set where session commands are sent.
        network.SendVideoOn();
        assertArrayEquals(bytes(0xA0, 0, 0, 0), receive());
        assertEquals(0, events.size());
    }

    @Test
    public void receiveServerFreesItsPortAndStartsAgain() throws Exception {
        network.StopReceiveServer();
        // Holding the local port makes the next start fail to bind.
        DatagramSocket taken = new DatagramSocket(ConfigInfo.UDPPORT_LOCAL);

        // 端口被占用时接收线程结束，之后可再启动
        network.StartReceviceServer();
        // The join returns only because the receive thread ends after the bind failure.
        network.m_ReceiveThread.join();
        taken.close();
        network.StartReceviceServer();
        // After the failed start, the field still holds a closed socket until the new thread opens
        // its own. The loop polls for up to 400 × 5 ms = 2 s, and a ring must then arrive as
        // usual.
        for(int i = 0; i < 400 && network.m_datagramSocket.isClosed(); i++) {
            Thread.sleep(5);
        }
        send(bytes(0xA6, 0, 0, 0));
        assertEvent(P2PNatProcess.RING_ON, 0, 0);
    }

    @Test
    public void currentAddressIsANonLoopbackIPv4OfThisMachine() throws Exception {
        String strIP = network.GetCurrentIPAddress();
        boolean bAny = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .flatMap(n -> Collections.list(n.getInetAddresses()).stream())
                .anyMatch(a -> a instanceof Inet4Address && !a.isLoopbackAddress());
        // An empty result is expected exactly when this machine has no non-loopback IPv4 address.
        // When one exists, the text and byte forms must name the same address, and that address
        // must belong to a local interface.
        assertEquals(bAny, !strIP.isEmpty());
        if(bAny) {
            InetAddress address = InetAddress.getByName(strIP);
            assertTrue(address instanceof Inet4Address && !address.isLoopbackAddress());
            assertTrue(NetworkInterface.getByInetAddress(address) != null);
            assertArrayEquals(address.getAddress(), network.GetCurrentIPAddressbyte());
        }
        assertEquals(ConfigInfo.UDPPORT_LOCAL, network.GetCurrentPort());
    }

    @Test
    public void rendezvousPacketsReachTheServer() throws Exception {
        // The server port is pointed at peer so the rendezvous packets can be captured. The
        // address comes from ConfigInfo.STRSERVERIP and is assumed to still be its loopback
        // default.
        ConfigInfo.UDPPORT = peer.getLocalPort();
        network.ReadyToConnect(1001);
        // The ID 1001 is 0x03E9, which goes out little-endian as E9 03 00 00 after the two-byte
        // command. In the next packet, 2002 = 0x07D2 follows it as D2 07 00 00.
        assertArrayEquals(bytes(0x01, 0, 0xE9, 0x03, 0, 0), receive());
        network.StartRequestConnect(1001, 2002);
        assertArrayEquals(bytes(0x02, 0, 0xE9, 0x03, 0, 0, 0xD2, 0x07, 0, 0, 1, 0, 0, 0), receive());
    }

    @Test
    public void holePunchEndsWhenTheDeviceIsReady() throws Exception {
        long lStart = System.currentTimeMillis();
        network.StartMakeHoleConnect("127.0.0.1", device.socket.getLocalPort());
        // The call must return within a second because DoorStandIn answers UDP_MAKE_HOLE at once
        // with {0x04, 0x00}. That reply is reported as READY_RECEIVE_DATA with length 2.
        assertTrue(System.currentTimeMillis() - lStart < 1000);
        assertEvent(P2PNatProcess.READY_RECEIVE_DATA, 0, 2);
    }

    @Test
    public void sessionPacketsAndControlsGoToThePeer() throws Exception {
        final List<byte[]> sent = new ArrayList<byte[]>();
        // SendCommand is package-private, so this same-package subclass can record outgoing
        // packets without sending them. With no peer address set, the keep-alive must produce no
        // packet at all.
        UDPNetwork unconnected = new UDPNetwork() {
            @Override
            void SendCommand(byte[] sendData, String strIP, int Port) {
                sent.add(sendData);
            }
        };
        unconnected.ReportLiveTODevice();
        assertEquals(0, sent.size());

        network.SetP2PAddress("127.0.0.1", peer.getLocalPort());
        network.SendMsg("hi");
        assertArrayEquals(bytes(0x0C, 0, 'h', 'i'), receive());
        network.DataReadyToRecieve();
        assertArrayEquals(bytes(0x04, 0), receive());
        network.DataReadyDirectToRecieve();
        assertArrayEquals(bytes(0x05, 0), receive());
        network.SendReadyReceiveDataAck(9);
        // The ID 9 is sent as a four-byte little-endian int after the two-byte command.
        assertArrayEquals(bytes(0x06, 0, 9, 0, 0, 0), receive());
        network.SendVideoOn();
        assertArrayEquals(bytes(0xA0, 0, 0, 0), receive());
        network.SendVideoOff();
        assertArrayEquals(bytes(0xA1, 0, 0, 0), receive());
        network.SendAudioOn();
        assertArrayEquals(bytes(0xA2, 0, 0, 0), receive());
        network.SendAudioOFF();
        assertArrayEquals(bytes(0xA3, 0, 0, 0), receive());
        network.SendRingON();
        assertArrayEquals(bytes(0xA6, 0, 0, 0), receive());
        network.Pickup(7);
        assertArrayEquals(bytes(0xAB, 0, 0, 4, 7, 0, 0, 0), receive());
        network.ReportLiveTODevice();
        assertArrayEquals(bytes(0xAF, 0, 0, 0), receive());
        network.BreakP2PConnect();
        assertArrayEquals(bytes(0x07, 0), receive());
        network.ChangeClientSSID("home");
        // After the code and 0xFF comes the string length as a little-endian 16-bit value, 4 for
        // "home" and 2 for "pw", then the ASCII bytes.
        assertArrayEquals(bytes(0xB2, 0xFF, 4, 0, 'h', 'o', 'm', 'e'), receive());
        network.ChangeClientPassword("pw");
        assertArrayEquals(bytes(0xB3, 0xFF, 2, 0, 'p', 'w'), receive());
    }

    @Test
    public void audioGoesOutIn1024BytePackets() throws Exception {
        byte[] audio = new byte[2560];
        // A fixed seed makes the audio bytes, and therefore any failure, the same on every run.
        new Random(1).nextBytes(audio);
        network.SetP2PAddress("127.0.0.1", peer.getLocalPort());
        network.SendAudioData(audio);
        for(int i = 0; i < 2; i++) {
            byte[] packet = receive();
            // 2560 bytes make two full 1024-byte chunks plus 512 bytes; only the two full chunks
            // are checked. Each packet is a 4-byte header, 0x61, 0, then 1024 as 0x00 0x04
            // little-endian, followed by the matching slice of audio.
            assertEquals(1028, packet.length);
            assertArrayEquals(bytes(0x61, 0, 0, 4), Arrays.copyOf(packet, 4));
            assertArrayEquals(Arrays.copyOfRange(audio, i * 1024, (i + 1) * 1024), Arrays.copyOfRange(packet, 4, 1028));
        }
    }

    @Test
    public void deviceSettingReportsTheAnswerOrItsAbsence() throws Exception {
        DeviceSetting setting = new DeviceSetting(callback);
        setting.ChangeClientSSID("127.0.0.1", device.socket.getLocalPort(), "home");
        // DoorStandIn echoes the SSID code back as {0xB2, 0, 0, 0}, which is reported with error
        // code 0.
        assertEvent(P2PNatProcess.CHANGE_DEVICE_SSID, 0, 0);

        // 无设备回应，2秒超时
        setting.ChangeClientPassword("127.0.0.1", peer.getLocalPort(), "pw");
        assertArrayEquals(bytes(0xB3, 0xFF, 2, 0, 'p', 'w'), receive());
        // Peer reads the packet but never answers. No event may appear within 1.5 seconds, and
        // error code 1 must follow within the next 3 seconds, which brackets the 2-second wait.
        assertNull(events.poll(1500, TimeUnit.MILLISECONDS));
        assertEvent(P2PNatProcess.CHANGE_DEVICE_PASSWORD, 1, 0);
    }
}
