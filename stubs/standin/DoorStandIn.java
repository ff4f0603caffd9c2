/*
 * Stand-in for the Wi-Fi door device and the rendezvous server, which can't be had here.
 * It listens on one UDP port of this machine, prints each datagram it gets, decoded, and
 * answers only where the library waits for an answer: the hole punch with READY_RECEIVE_DATA,
 * video on with its JPEG files as video packets, the Wi-Fi SSID and password with an
 * acknowledgement. Start: java -cp target/test-classes standin.DoorStandIn PORT [JPEG ...]
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class DoorStandIn extends Thread {
    public final DatagramSocket socket;
    final List<byte[]> frames;

    public DoorStandIn(int port, List<byte[]> frames) throws SocketException {
        socket = new DatagramSocket(port);
        this.frames = frames;
        start();
    }

    public static void main(String[] args) throws IOException {
        List<byte[]> frames = new ArrayList<byte[]>();
        for(int i = 1; i < args.length; i++) {
            frames.add(Files.readAllBytes(Paths.get(args[i])));
        }
        new DoorStandIn(Integer.parseInt(args[0]), frames);
        System.out.println("door stand-in on UDP port " + args[0] + " with " + frames.size() + " frames");
    }

    public void close() throws InterruptedException {
        socket.close();
        join();
    }

    /**
     * Video packets: [0x60, 0x00, 1028 LE], 1024 bytes of the frame (zero-padded), packet number LE, frame number LE.
     */
    public static List<byte[]> videoPackets(List<byte[]> frames) {
        List<byte[]> packets = new ArrayList<byte[]>();
        short packetNumber = 0;
        for(short frame = 0; frame < frames.size(); frame++) {
            byte[] jpeg = frames.get(frame);
            for(int offset = 0; offset < jpeg.length; offset += 1024) {
                ByteBuffer packet = ByteBuffer.allocate(1032).order(ByteOrder.LITTLE_ENDIAN);
                packet.put((byte) 0x60).put((byte) 0x00).putShort((short) 1028);
                packet.put(jpeg, offset, Math.min(1024, jpeg.length - offset));
                packet.position(1028);
                packet.putShort(packetNumber++).putShort(frame);
                packets.add(packet.array());
            }
        }
        return packets;
    }

    void reply(SocketAddress to, byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length, to));
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        while(!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                SocketAddress from = packet.getSocketAddress();
                ByteBuffer data = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
                String text;
                switch(buffer[0] & 0xFF) {
                    case 0x01: text = "READY_TO_CONNECT id=" + data.getInt(2); break;
                    case 0x02: text = "REQUEST_CONNECT id=" + data.getInt(2) + " remote id=" + data.getInt(6); break;
                    case 0x03:
                        text = "UDP_MAKE_HOLE";
                        reply(from, new byte[] { 0x04, 0x00 });
                        break;
                    case 0x04: text = "READY_RECEIVE_DATA"; break;
                    case 0x05: text = "READY_DIRECT_RECEIVE_DATA"; break;
                    case 0x06: text = "READY_RECEIVE_DATA_ACK id=" + data.getInt(2); break;
                    case 0x07: text = "HUNG_UP"; break;
                    case 0x0C: text = "COMMAND_DATA " + new String(buffer, 2, packet.getLength() - 2, StandardCharsets.US_ASCII); break;
                    case 0x61: text = "AUDIO length=" + data.getShort(2); break;
                    case 0xA0:
                        text = "VIDEO_ON";
                        for(byte[] video : videoPackets(frames)) {
                            reply(from, video);
                            Thread.sleep(1);
                        }
                        break;
                    case 0xA1: text = "VIDEO_OFF"; break;
                    case 0xA2: text = "AUDIO_ON"; break;
                    case 0xA3: text = "AUDIO_OFF"; break;
                    case 0xA6: text = "RING_ON"; break;
                    case 0xAB: text = "PICK_UP id=" + data.getInt(4); break;
                    case 0xAF: text = "KEEP_ALIVE"; break;
                    case 0xB2:
                    case 0xB3:
                        text = ((buffer[0] & 0xFF) == 0xB2 ? "SSID " : "PASSWORD ") + new String(buffer, 4, buffer[2] & 0xFF, StandardCharsets.US_ASCII);
                        reply(from, new byte[] { buffer[0], 0x00, 0x00, 0x00 });
                        break;
                    default: text = "UNKNOWN " + packet.getLength() + " bytes"; break;
                }
                System.out.println("stand-in: " + from + " " + text);
            } catch(IOException | InterruptedException e) {
                if(!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }
}
