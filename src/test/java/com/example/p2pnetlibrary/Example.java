/*
 * Runs one phone-side call against the server and device whose addresses come from system
 * properties, falling back to ConfigInfo, and logs every callback by constant name. Video packets
 * feed an MjpegInputStream, which a player thread drains while printing frame sizes. The call
 * registers, requests a connection, punches a hole, turns video on, picks up and sends one second
 * of tone. It then waits for HUNG_UP or a timeout and tears down in reverse, closing the stream so
 * the player thread ends before the receiver stops.
 */
package com.example.p2pnetlibrary;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.zenrarel.cta.mjpegplayer.MjpegInputStream;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tw.com.galtalio.p2pnat.NetworkCallback;
import tw.com.galtalio.p2pnat.P2PNatProcess;
import tw.com.galtalio.p2pnat.UDPNetwork;

/**
 * 示例：手机应用的一次通话，在Robolectric下运行
 * mvn -B test -Dtest=Example -Dserver=127.0.0.1 -Dserver.port=9000 -Ddevice=127.0.0.1 -Ddevice.port=9000 -Dlocal.port=9001 -Dwait=10
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    static final int ID = 1001;
    static final int REMOTE_ID = 2002;

    /**
     * Reflection finds the public short constant of P2PNatProcess with this value. A code without
     * a constant prints as its decimal number, so 0xAF prints as 175.
     */
    static String name(int iCommand) throws IllegalAccessException {
        for(Field field : P2PNatProcess.class.getFields()) {
            // The type check skips the String tag field, on which getShort would throw. The null
            // argument works because every field read here is static.
            if(field.getType() == short.class && field.getShort(null) == iCommand) {
                return field.getName();
            }
        }
        return String.valueOf(iCommand);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // Integer.getInteger and Long.getLong return the default when a property is absent or not
        // a number. The device defaults to the server endpoint, so a single host can answer both
        // roles.
        ConfigInfo.STRSERVERIP = System.getProperty("server", ConfigInfo.STRSERVERIP);
        ConfigInfo.UDPPORT = Integer.getInteger("server.port", ConfigInfo.UDPPORT);
        ConfigInfo.UDPPORT_LOCAL = Integer.getInteger("local.port", ConfigInfo.UDPPORT_LOCAL);
        String strDevice = System.getProperty("device", ConfigInfo.STRSERVERIP);
        int iDevicePort = Integer.getInteger("device.port", ConfigInfo.UDPPORT);

        final MjpegInputStream video = MjpegInputStream.read((File) null);
        final CountDownLatch hungUp = new CountDownLatch(1);
        UDPNetwork network = new UDPNetwork();
        network.mNetworkCallBack = new NetworkCallback() {
            @Override
            public void success(int iCommand, int iErrorCode, byte[] dpData, int iLength) {
                // Video returns early and is never logged. Its first 4 bytes are a header, so a
                // 1028-byte packet passes bytes 4 to 1027, which is 1024 bytes, to the decoder.
                if(iCommand == P2PNatProcess.RECEIVE_VIDEO_DATA) {
                    // 去掉4字节报头
                    video.ReceiveVideoData(Arrays.copyOfRange(dpData, 4, iLength), iLength - 4);
                    return;
                }
                try {
                    System.out.println("event " + name(iCommand) + " error=" + iErrorCode + " length=" + iLength);
                } catch(IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Releasing the latch lets the wait below end before its timeout.
                if(iCommand == P2PNatProcess.HUNG_UP) {
                    hungUp.countDown();
                }
            }
        };
        // readMjpegFrame blocks until a frame is complete and returns null once SetClose(true) is
        // called, as closeEndsAWaitingRead checks. That null ends this loop, so the join below can
        // return.
        Thread player = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap frame;
                    while((frame = video.readMjpegFrame()) != null) {
                        System.out.println("frame " + frame.getWidth() + "x" + frame.getHeight());
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        });
        player.start();

        network.StartReceviceServer();
        // 等待接收线程打开端口
        Thread.sleep(300);
        // The call runs in this order: register this ID with the server, ask it to connect to
        // REMOTE_ID, punch a hole to the device, then start video.
        network.ReadyToConnect(ID);
        network.StartRequestConnect(ID, REMOTE_ID);
        network.StartMakeHoleConnect(strDevice, iDevicePort);
        network.SendVideoOn();
        Thread.sleep(1000);

        network.Pickup(ID);
        network.SendAudioOn();
        // 一秒8kHz 16位音频
        byte[] audio = new byte[16000];
        for(int i = 0; i < audio.length; i++) {
            // Each byte is a sample of a 440 Hz sine at 8 kHz with amplitude 100. For i = 5 the
            // angle is about 1.73 rad, sin is 0.988, and the cast gives 98.
            audio[i] = (byte) (100 * Math.sin(i * 2 * Math.PI * 440 / 8000));
        }
        // UDPNetworkTest shows SendAudioData sending 1024-byte chunks, each behind a 4-byte
        // header.
        network.SendAudioData(audio);

        System.out.println("waiting for device events");
        // The wait defaults to 5 seconds. The result of await is ignored, so teardown runs whether
        // HUNG_UP came or not.
        hungUp.await(Long.getLong("wait", 5), TimeUnit.SECONDS);

        network.BreakP2PConnect();
        network.SendVideoOff();
        // Closing the stream is what lets the player thread leave its blocked read.
        video.SetClose(true);
        player.join();
        // 等待发送线程
        Thread.sleep(300);
        network.StopReceiveServer();
    }
}
