/*
 * Turns video packets pushed in through ReceiveVideoData into decoded bitmaps. Each packet goes to
 * the wrapped UDPInputStream, which rebuilds whole JPEG frames and queues them. readMjpegFrame
 * then polls that queue, takes the oldest frame and decodes it as an RGB_565 Bitmap. It keeps
 * going until a frame decodes or SetClose(true) is called. The volatile m_bClose flag is shared
 * between the thread that reads frames and the thread that closes the stream.
 */
package org.zenrarel.cta.mjpegplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 视频流处理类
 */
public class MjpegInputStream extends DataInputStream {
    private final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 };
    private final byte[] EOF_MARKER = { (byte) 0xFF, (byte) 0xD9 };
    private final String CONTENT_LENGTH = "Content-Length";

    private final static int HEADER_MAX_LENGTH = 100;

    /**
     * Sizes the BufferedInputStream wrapper at 400000 + 100 = 400100 bytes.
     */
    private final static int FRAME_MAX_LENGTH = 400000 + HEADER_MAX_LENGTH;

    private static final int CHUNK_SIZE = 1024;
    private int mContentLength = -1;

    //用来记录缓冲区的大小
    private int fullLength = 0;

    static int m_iReadTimeOut = 5000;

    //多线程处理标记
    AtomicBoolean isRunning = new AtomicBoolean(false);

    //socket
    DatagramSocket m_dsUDPSocket = null;

    int MAX_CACHE_LENGTH = 512 * 1000 * 1024;

    public UDPInputStream m_udpInputStream;

    /**
     * Builds a stream around a new, empty UDPInputStream, so frames arrive only through later
     * ReceiveVideoData calls.
     */
    public static MjpegInputStream read(File file) {
        UDPInputStream udpInputStream = new UDPInputStream();
        return new MjpegInputStream(udpInputStream, file);
    }

    /**
     * Passing true makes a waiting readMjpegFrame return null at its next check, which comes
     * within about 5 ms.
     */
    public void SetClose(boolean bClose) {
        m_bClose = bClose;
    }

    public MjpegInputStream(UDPInputStream in, File file) {
        super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
        m_bClose = false;
        m_udpInputStream = in;
    }

    /**
     * 在数据中查找sequence，返回其结尾之后的位置，找不到返回-1
     */
    private int getEndOfSequence(InputStream in, byte[] byBuffer, byte[] sequence) throws IOException {
        int seqIndex = 0;
        byte c;
        for(int i = 0; i < byBuffer.length; i++) {
            c = byBuffer[i];
            //index in the matching
            if(c == sequence[seqIndex]) {
                seqIndex++;
                if(seqIndex == sequence.length) {
                    return i + 1;
                }
            } else {
                seqIndex = 0;
            }
        }
        return -1;
    }

    /**
     * 在数据中查找sequence，返回其起始位置，找不到返回-1
     */
    private int getStartOfSequence(InputStream in, byte[] byBuffer, byte[] sequence) throws IOException {
        int end = getEndOfSequence(in, byBuffer, sequence);
        // Turns the end position into the start position, e.g. end 3 with a two-byte sequence
        // gives 1.
        return (end < 0) ? (-1) : (end - sequence.length);
    }

    volatile boolean m_bClose = false;

    /**
     * 等待并解码下一帧，关闭时返回null
     */
    public Bitmap readMjpegFrame() throws IOException {
        Bitmap mBitmap = null;
        byte[] buffer;
        BitmapFactory.Options options;
        while(mBitmap == null) {
            if(m_bClose)
                break;

            // available() reports the number of queued whole frames, not bytes, so this waits
            // until at least one complete frame is ready.
            while(m_udpInputStream.available() <= 0) {
                if(m_bClose)
                    break;
                try {
                    Thread.sleep(5);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Checked again because the break inside the wait loop leaves only that inner loop.
            if(m_bClose)
                break;

            // Removes the oldest frame from the queue, so each frame is decoded at most once.
            buffer = m_udpInputStream.readBuffer();
            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            // decodeStream yields null for data it cannot decode, and the outer loop then moves on
            // to the next queued frame.
            mBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(buffer), null, options);
        }

        return mBitmap;
    }

    /**
     * 获取缓冲区的大小
     */
    public int getSize() throws IOException {
        return fullLength;
    }

    /**
     * Called once per received packet; all frame assembly happens in UDPInputStream.
     */
    public void ReceiveVideoData(final byte[] byData, final int iLen) {
        if(m_udpInputStream != null)
            m_udpInputStream.ReceiveVideoData(byData, iLen);
    }
}
