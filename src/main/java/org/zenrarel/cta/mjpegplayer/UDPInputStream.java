/*
 * Rebuilds JPEG frames from fixed 1028-byte UDP packets, each holding 1024 payload bytes and a
 * 4-byte trailer. The trailer carries a 16-bit packet number and a 16-bit frame number, each low
 * byte first. ReceiveVideoData acts as a small state machine. While idle it waits for a payload
 * that begins a frame and copies it into frameData. It then appends each packet whose number
 * follows the previous one, until the end-of-image marker appears, and queues the finished frame
 * in m_listBuffer. readBuffer pops frames from the front of that queue under the same lock, and
 * any sequence gap or oversized frame is dropped and counted in m_iDropCount.
 */
package org.zenrarel.cta.mjpegplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 继承InputStream重写UDP读取接口
 */
public class UDPInputStream extends InputStream {

    /**
     * Assembly area for one frame; a frame that would go past 512000 bytes is discarded.
     */
    byte[] frameData = new byte[512000];

    int packSize = 0;

    int packIdx = 0;

    int value;

    int m_iPacketNum = 0;

    int m_iFrameNum = 0;

    Thread m_ReceiveThread;

    boolean m_bThreadStart = false;

    /**
     * FIFO of completed frames, one byte stream per frame; AddToBuffer adds at the end and
     * readBuffer takes from the front.
     */
    List<ByteArrayOutputStream> m_listBuffer = new ArrayList<ByteArrayOutputStream>();

    /**
     * Counts frames given up because of a packet-number gap or because they were too large.
     */
    public int m_iDropCount = 0;

    @Override
    public void close() throws IOException {
        packSize = 0;
        packIdx = 0;
    }

    @Override
    public int available() throws IOException {
        return m_listBuffer.size();
    }

    public UDPInputStream() {
    }

    @Override
    public int read() throws IOException {
        return 0;
    }

    /**
     * Returns the oldest complete frame and removes it, or null when the queue is empty.
     */
    public byte[] readBuffer() throws IOException {
        synchronized(m_listBuffer) {
            if(m_listBuffer.size() > 0) {
                ByteArrayOutputStream byArrayOutputStream = m_listBuffer.get(0);
                m_listBuffer.remove(0);
                byte[] byArray = byArrayOutputStream.toByteArray();
                byArrayOutputStream.close();
                return byArray;
            }

            return null;
        }
    }

    /**
     * Copies one whole queued frame into buff starting at off, whatever len is, so buff must have
     * room for it; returns its length, or 0 when nothing is queued.
     */
    public int read(byte[] buff, int off, int len) throws IOException {
        if(m_listBuffer.size() > 0) {
            ByteArrayOutputStream byArrayOutputStream = m_listBuffer.get(0);
            m_listBuffer.remove(0);
            byte[] byBuffer = byArrayOutputStream.toByteArray();
            System.arraycopy(byBuffer, 0, buff, off, byBuffer.length);
            return byBuffer.length;
        }
        return 0;
    }

    /**
     * 通过特定的Sequence，来执行找到Buff对应的位置
     *
     * @param byChunk
     * @param sequence
     * @return
     * @throws IOException
     */
    private int getStartOfSequence(byte[] byChunk, byte[] sequence) throws IOException {
        int seqIndex = 0;
        //在源数据上找到当前的行
        int iChunkSize = 256;
        for(int j = 0; j < CHUNK_SIZE; j += iChunkSize) {
            if(byChunk[j] == sequence[seqIndex] && byChunk[j + 1] == sequence[seqIndex + 1])
                return j + 2;

            seqIndex = 0;
        }
        return -1;
    }

    /**
     * Scans only the 1024 payload bytes, so the trailer is never matched; a marker at bytes 500
     * and 501 gives 502.
     */
    private int getEndOfSequence(byte[] byChunk, byte[] sequence) throws IOException {
        int seqIndex = 0;
        //在源数据上找到当前的行
        byte c;
        for(int j = 0; j < CHUNK_SIZE; j++) {
            c = byChunk[j];
            //index in the matching
            if(c == sequence[seqIndex]) {
                seqIndex++;
                if(seqIndex == sequence.length) {
                    return j + 1;
                }
            } else {
                seqIndex = 0;
            }
        }
        return -1;
    }

    private final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 };

    private final byte[] EOF_MARKER = { (byte) 0xFF, (byte) 0xD9 };

    /**
     * Copies the first iBufferCounter bytes into a new stream, so frameData can be reused for the
     * next frame.
     */
    void AddToBuffer(byte[] byData, int iBufferCounter) {
        synchronized(m_listBuffer) {
            ByteArrayOutputStream byArrayOutputStream = new ByteArrayOutputStream();
            byArrayOutputStream.write(byData, 0, iBufferCounter);
            m_listBuffer.add(byArrayOutputStream);
        }
    }

    public void mark(int readlimit) {
        return;
    }
    public void reset() throws IOException {
        throw new IOException("Marks are not supported by UDPInputStream.");
    }
    public boolean markSupported() {
        return false;
    }

    private static final int PACKET_BUFFER_SIZE = 1028;

    /**
     * 1028 − 4 = 1024 payload bytes, with the trailer excluded.
     */
    private static final int CHUNK_SIZE = PACKET_BUFFER_SIZE - 4;

    /**
     * bIsHeader is true while a frame is being assembled, and iBufferCounter is then the number of
     * its bytes held in frameData.
     */
    boolean bIsHeader = false;
    int iBufferCounter = 0;
    public void ReceiveVideoData(final byte[] byPacket, final int iLen) {
        try {
            if(!bIsHeader) {
                int iStartByte = getStartOfSequence(byPacket, SOI_MARKER);
                if(-1 != iStartByte) {
                    // Steps back from the position after the marker to the marker itself, so the
                    // frame starts with it.
                    iStartByte -= 2;
                    bIsHeader = true;

                    // 从0开始copy buff
                    iBufferCounter = 0;

                    // Copies from the marker to the payload end; a marker at offset 256 gives 1024
                    // − 256 = 768 bytes.
                    System.arraycopy(byPacket, iStartByte, frameData, 0, CHUNK_SIZE - iStartByte);
                    iBufferCounter += CHUNK_SIZE - iStartByte;

                    // 获取报头
                    m_iPacketNum = 256 * (byPacket[PACKET_BUFFER_SIZE - 3] & 0xFF) + (byPacket[PACKET_BUFFER_SIZE - 4] & 0xFF);
                    // Trailer bytes 1026 and 1027 form the frame number, low byte first, e.g. 0x05
                    // then 0x01 gives 256 × 1 + 5 = 261.
                    m_iFrameNum = 256 * (byPacket[PACKET_BUFFER_SIZE - 1] & 0xFF) + (byPacket[PACKET_BUFFER_SIZE - 2] & 0xFF);
                }
            } else if(bIsHeader) {
                int iPacketNum = 256 * (byPacket[PACKET_BUFFER_SIZE - 3] & 0xFF) + (byPacket[PACKET_BUFFER_SIZE - 4] & 0xFF);
                int iFrameNum = 256 * (byPacket[PACKET_BUFFER_SIZE - 1] & 0xFF) + (byPacket[PACKET_BUFFER_SIZE - 2] & 0xFF);
                // A packet continues the current frame only when it has the same frame number and
                // the next packet number.
                if(m_iFrameNum == iFrameNum && m_iPacketNum + 1 == iPacketNum) {
                    // 首先就要验证是否帧的结尾部分
                    int iEndByte = getEndOfSequence(byPacket, EOF_MARKER);
                    if(-1 != iEndByte) {
                        // The frame is queued only if the final piece still fits in frameData;
                        // either way the state returns to idle.
                        if(iBufferCounter + iEndByte <= frameData.length) {
                            // 添加到buffer中去
                            System.arraycopy(byPacket, 0, frameData, iBufferCounter, iEndByte);
                            iBufferCounter += iEndByte;
                            AddToBuffer(frameData, iBufferCounter);
                        } else {
                            m_iDropCount++;
                        }
                        iBufferCounter = 0;
                        bIsHeader = false;
                    } else if(iBufferCounter + CHUNK_SIZE <= frameData.length) {
                        // 如果是帧中间数据；增加长度保存数据
                        System.arraycopy(byPacket, 0, frameData, iBufferCounter, CHUNK_SIZE);
                        // A middle packet adds its full 1024 payload bytes.
                        iBufferCounter += CHUNK_SIZE;
                    } else {
                        // A frame that outgrows frameData is abandoned, and assembly waits for the
                        // next frame start.
                        m_iDropCount++;
                        iBufferCounter = 0;
                        bIsHeader = false;
                    }

                    m_iPacketNum = iPacketNum;
                } else if(m_iPacketNum + 1 == iPacketNum) {
                    // 如果是帧的最后
                    int iEndByte = getEndOfSequence(byPacket, EOF_MARKER);
                    // The packet number still follows but the frame number has changed. This
                    // packet may end the current frame and also begin the next one, so the end
                    // marker is handled first and the start marker is searched for afterwards.
                    if(-1 != iEndByte) {
                        if(iBufferCounter + iEndByte <= frameData.length) {
                            // 添加到buffer中去
                            System.arraycopy(byPacket, 0, frameData, iBufferCounter, iEndByte);
                            iBufferCounter += iEndByte;
                            AddToBuffer(frameData, iBufferCounter);
                        } else {
                            m_iDropCount++;
                        }
                        iBufferCounter = 0;
                        bIsHeader = false;
                    }

                    // 找出下一帧的开头
                    int iStartByte = getStartOfSequence(byPacket, SOI_MARKER);
                    // When a start marker is found, any unfinished frame is replaced, and new
                    // packet and frame numbers are taken from this packet.
                    if(-1 != iStartByte) {
                        iStartByte -= 2;
                        iBufferCounter = 0;
                        System.arraycopy(byPacket, iStartByte, frameData, 0, CHUNK_SIZE - iStartByte);
                        iBufferCounter += CHUNK_SIZE - iStartByte;

                        // 获取报头
                        m_iPacketNum = 256 * (byPacket[PACKET_BUFFER_SIZE - 3] & 0xFF) + (byPacket[PACKET_BUFFER_SIZE - 4] & 0xFF);
                        m_iFrameNum = 256 * (byPacket[PACKET_BUFFER_SIZE - 1] & 0xFF) + (byPacket[PACKET_BUFFER_SIZE - 2] & 0xFF);
                        bIsHeader = true;
                    }
                } else {
                    // 丢包总数
                    m_iDropCount++;

                    // On any other gap the partial frame is thrown away, and only a later frame
                    // start resumes assembly.
                    iBufferCounter = 0;
                    bIsHeader = false;
                }
            }

        } catch(IOException e) {
            e.printStackTrace();
        }
    }
}
