/*
 * Holds the short command codes used in packets and callbacks, plus a helper that builds a short
 * from little-endian bytes. The codes from 0x60 upward are only ever passed to callbacks, never
 * sent.
 */
package tw.com.galtalio.p2pnat;

/**
 * P2P命令码
 */
public class P2PNatProcess {
    public static final String P2P_PORCESS_TAG = "P2PNatProcess";

    // 服务器及P2P命令，小端序发送
    public static final short READY_TO_CONNECT = 0x01;
    public static final short REQUEST_CONNECT = 0x02;
    public static final short UDP_MAKE_HOLE = 0x03;
    public static final short READY_RECEIVE_DATA = 0x04;
    public static final short READY_DIRECT_RECEIVE_DATA = 0x05;
    public static final short READY_RECEIVE_DATA_ACK = 0x06;
    public static final short HUNG_UP = 0x07;
    public static final short COMNAD_DATA = 0x0C;

    // 设备数据，只用于回调
    public static final short RECEIVE_VIDEO_DATA = 0x60;
    public static final short RECEIVE_AUDIO_DATA = 0x61;
    public static final short RING_ON = 0xA6;
    public static final short PICK_UP = 0xAB;
    public static final short CHANGE_DEVICE_SSID = 0xB2;
    public static final short CHANGE_DEVICE_PASSWORD = 0xB3;

    /**
     * 小端序字节转short
     */
    static short bytesToShort(byte[] data, int offset, int length) {
        int value = 0;
        // Walks from the last byte back to the first, so each earlier byte ends up lower. For
        // example, bytes {0x0C, 0x00} at offset 0 with length 2 give 0x000C. With a length above
        // 2, the cast keeps only the low 16 bits.
        for(int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return (short) value;
    }
}
