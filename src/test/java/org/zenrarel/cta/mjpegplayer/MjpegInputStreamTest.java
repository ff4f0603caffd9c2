/*
 * Checks MjpegInputStream against packets built by DoorStandIn.videoPackets from two JPEGs of
 * different sizes, so each decoded frame can be recognised by its dimensions. One test goes
 * through UDPNetwork and a live DoorStandIn socket, one feeds the packets directly with one
 * removed, and one closes the stream during a blocked read. Frames are read on a separate thread
 * through FutureTask, so a hang fails the test on a timeout instead of blocking it.
 */
package org.zenrarel.cta.mjpegplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.example.p2pnetlibrary.ConfigInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DoorStandIn;
import tw.com.galtalio.p2pnat.P2PNatProcess;
import tw.com.galtalio.p2pnat.UDPNetwork;

@RunWith(RobolectricTestRunner.class)
public class MjpegInputStreamTest {
    final MjpegInputStream video = MjpegInputStream.read((File) null);
    final List<byte[]> frames = Arrays.asList(jpeg(160, 120), jpeg(64, 48));

    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for(int x = 0; x < width; x++) {
            for(int y = 0; y < height; y++) {
                // The colour gradient keeps the encoded image from being trivially small.
                bitmap.setPixel(x, y, Color.rgb(x * 7, y * 13, x * y));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    FutureTask<Bitmap> readFrame() {
        // Each call starts one thread for one read; the caller bounds the wait with get's timeout.
        FutureTask<Bitmap> frame = new FutureTask<Bitmap>(video::readMjpegFrame);
        new Thread(frame).start();
        return frame;
    }

    static void assertSize(int width, int height, FutureTask<Bitmap> frame) throws Exception {
        // A read that is still blocked after 5 seconds throws TimeoutException and fails the test.
        Bitmap bitmap = frame.get(5, TimeUnit.SECONDS);
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void videoFromTheDeviceIsDecodedFrameByFrame() throws Exception {
        DoorStandIn device = new DoorStandIn(0, frames);
        // The test binds port 0, records the port the system assigned and releases it, so
        // UDPNetwork can listen there instead of on the fixed default.
        try(DatagramSocket free = new DatagramSocket(0)) {
            ConfigInfo.UDPPORT_LOCAL = free.getLocalPort();
        }
        UDPNetwork network = new UDPNetwork();
        network.mNetworkCallBack = (iCommand, iErrorCode, dpData, iLength) -> {
            if(iCommand == P2PNatProcess.RECEIVE_VIDEO_DATA) {
                // The 4-byte packet header is stripped the same way Example does it.
                video.ReceiveVideoData(Arrays.copyOfRange(dpData, 4, iLength), iLength - 4);
            }
        };
        network.StartReceviceServer();
        // DoorStandIn answers the hole punch with {0x04, 0x00}. It answers video on by sending
        // every packet of its frames, one millisecond apart.
        network.StartMakeHoleConnect("127.0.0.1", device.socket.getLocalPort());
        network.SendVideoOn();
        assertSize(160, 120, readFrame());
        assertSize(64, 48, readFrame());
        network.StopReceiveServer();
        device.close();
    }

    @Test
    public void aFrameWithALostPacketIsDroppedAndTheNextDecoded() throws Exception {
        List<byte[]> packets = new ArrayList<byte[]>(DoorStandIn.videoPackets(frames));
        // Removing packet 1 only damages the first frame if the 160x120 JPEG spans at least two
        // 1024-byte packets. Otherwise the lost packet would belong to the 64x48 frame and the
        // last assertion would fail.
        packets.remove(1);
        for(byte[] packet : packets) {
            video.ReceiveVideoData(Arrays.copyOfRange(packet, 4, packet.length), packet.length - 4);
        }
        // The test expects exactly one dropped frame and available() equal to 1 after all the
        // packets, so the next read yields the intact 64x48 frame.
        assertEquals(1, video.m_udpInputStream.m_iDropCount);
        assertEquals(1, video.m_udpInputStream.available());
        assertSize(64, 48, readFrame());
    }

    @Test
    public void closeEndsAWaitingRead() throws Exception {
        FutureTask<Bitmap> frame = readFrame();
        // With no data fed, the read must still be blocked after 100 ms. SetClose then has to make
        // it return null within 2 seconds.
        Thread.sleep(100);
        assertFalse(frame.isDone());
        video.SetClose(true);
        assertNull(frame.get(2, TimeUnit.SECONDS));
    }
}
