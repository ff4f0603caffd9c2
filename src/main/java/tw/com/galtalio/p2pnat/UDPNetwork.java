/*
 * Sends and receives UDP datagrams for a peer-to-peer session over one socket bound to the local
 * port. The receive thread started by StartReceviceServer opens that socket, and every send shares
 * it. Each outgoing command is packed little-endian into a ByteBuffer and passed to SendCommand,
 * which writes it on a new thread through the synchronized WriteData. Incoming packets go to
 * ProcessCommand, which reports them to mNetworkCallBack and may update the peer address or the
 * m_bDataReceive flag that ends hole punching. StartReceviceServer must run first, because
 * WriteData skips sending while the socket is null, and mNetworkCallBack must be set before
 * packets arrive.
 */
package tw.com.galtalio.p2pnat;

import android.util.Log;

import com.example.p2pnetlibrary.ConfigInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class UDPNetwork {
	public NetworkCallback mNetworkCallBack;
	/**
	 * Stops a second receive thread from starting; clearing it is what ends the receive loop.
	 */
	boolean m_bThreadStart = false;
	Thread m_ReceiveThread;
	DatagramSocket m_datagramSocket;
	/**
	 * Peer address, set by SetP2PAddress, by StartMakeHoleConnect, or from the sender of a
	 * READY_DIRECT_RECEIVE_DATA packet.
	 */
	String m_strP2PServerAddress;
	int m_iP2PPort;
	/**
	 * Written by the receive thread and read by the StartMakeHoleConnect loop on another thread;
	 * volatile makes the write visible to that loop.
	 */
	volatile boolean m_bDataReceive;
	boolean m_bDataReceiveAck;
	
	public UDPNetwork() {

	}
	
	public String GetCurrentIPAddress() {
		return NetworkUtils.getIPAddress(true);
	}
	
	public byte[] GetCurrentIPAddressbyte() {
		byte[] bytes = null;
		try {
			// Returns null if the address lookup fails.
			bytes = InetAddress.getByName(GetCurrentIPAddress()).getAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return bytes;
	}
	
	public int GetCurrentPort() {
		return ConfigInfo.UDPPORT_LOCAL;
	}
	
	public void StopReceiveServer()		{
		if(m_bThreadStart==true) {
			// The flag is cleared before the socket is closed. Closing makes the blocked receive()
			// throw, the loop then sees the flag is false and exits, so join() can return.
			m_bThreadStart = false;
			if(m_datagramSocket != null) {
				m_datagramSocket.close();
			}
			
			try {
				m_ReceiveThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void SetP2PAddress(String strIP, int iPort) {
		m_strP2PServerAddress = strIP;
		m_iP2PPort = iPort;
	}
	
	public void BreakP2PConnect() {
		ByteBuffer b = ByteBuffer.allocate(2);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(P2PNatProcess.HUNG_UP);
		SendCommand(b.array(), m_strP2PServerAddress, m_iP2PPort);
	}
	
	public void DataReadyToRecieve () {
		ByteBuffer b = ByteBuffer.allocate(2);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(P2PNatProcess.READY_RECEIVE_DATA);
		SendCommand(b.array(), m_strP2PServerAddress, m_iP2PPort);	
	}
	
	public void DataReadyDirectToRecieve() {
		ByteBuffer b = ByteBuffer.allocate(2);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(P2PNatProcess.READY_DIRECT_RECEIVE_DATA);
		SendCommand(b.array(), m_strP2PServerAddress, m_iP2PPort);	
	}	
	
	public void StartRequestConnect(int iID, int iRemoteID) {
		// 14 bytes: a 2-byte command followed by three 4-byte ints. It goes to the configured
		// server, not to the peer.
		ByteBuffer b = ByteBuffer.allocate(14);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(P2PNatProcess.REQUEST_CONNECT);
		b.putInt(iID);
		b.putInt(iRemoteID);
		b.putInt(1);
		SendCommand(b.array(),ConfigInfo.STRSERVERIP, ConfigInfo.UDPPORT);	
	}
	
	public void ReadyToConnect(int iID) {
		ByteBuffer b = ByteBuffer.allocate(6);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(P2PNatProcess.READY_TO_CONNECT);
		b.putInt(iID);
		SendCommand(b.array(),ConfigInfo.STRSERVERIP, ConfigInfo.UDPPORT);		
	}
	
	public void SendMsg(String strMsg) {

		// The buffer is sized from the default-charset encoding, the same encoding written on the
		// next lines, so the message fills it exactly after the 2-byte command.
		ByteBuffer b = ByteBuffer.allocate(strMsg.getBytes().length + 2);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(P2PNatProcess.COMNAD_DATA);
		b.put(strMsg.getBytes());
		SendCommand(b.array(), m_strP2PServerAddress, m_iP2PPort);
	}

	/**
	 * Blocks the caller while sending up to 10 probes 200 ms apart, about 2 seconds at most. It
	 * stops early once ProcessCommand sees READY_RECEIVE_DATA and sets m_bDataReceive.
	 */
	public void StartMakeHoleConnect(String strIP, int Port) {
		ByteBuffer b = ByteBuffer.allocate(2);
		m_strP2PServerAddress = strIP;
		m_iP2PPort = Port;
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(P2PNatProcess.UDP_MAKE_HOLE);
		m_bDataReceive = false;
		
		for(int i = 0; i < 10; i++) {
			if (m_bDataReceive == false) {
				SendCommand(b.array(), strIP, Port);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else {
				break;
			}
		}
	}	
	
	void SendCommand(byte[] sendData,final String strIP, final int Port) {
		// Each send runs on its own thread, so callers never wait on the address lookup or the
		// socket. The order in which separate sends leave is therefore not fixed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				WriteData(sendData,strIP, Port);
			}
		}).start();			
	}
	
	/**
	 * Synchronized so the send threads use the shared socket one at a time. Lookup and send errors
	 * are printed and the packet is dropped.
	 */
	synchronized void WriteData(byte[] sendData,String strIP, int Port) {
		try {
			InetAddress serverAddr = InetAddress.getByName(strIP);
			DatagramPacket dp = new DatagramPacket(sendData, sendData.length, serverAddr, Port);
			try {
				if(m_datagramSocket != null)  {
					m_datagramSocket.send(dp);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	public void StartReceviceServer() {
		if (m_bThreadStart == true )
		{
			return;
		}
		m_bThreadStart = true;
		 m_ReceiveThread = new Thread(new Runnable() {
		
		@Override
		public void run() {
				try {
					// 1048 bytes holds a 1028-byte audio frame; longer datagrams are cut to the
					// buffer size.
					byte[] receiveData = new byte[1048];
					DatagramPacket dpReceive = new DatagramPacket(receiveData, receiveData.length);
					m_datagramSocket = new DatagramSocket(ConfigInfo.UDPPORT_LOCAL);
					while(m_bThreadStart == true) {
						try {
							// Clears bytes left over from a longer earlier packet, since callbacks
							// receive the whole array together with the length.
							Arrays.fill(receiveData, (byte)0);
							m_datagramSocket.receive(dpReceive);
							ProcessCommand(receiveData, dpReceive.getLength(),dpReceive.getAddress().getHostAddress(),dpReceive.getPort() );
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Reached only after StopReceiveServer clears the flag.
					m_datagramSocket.close();
						
				} catch (SocketException e) {
					e.printStackTrace();
					// A failed bind resets the flag so StartReceviceServer can be tried again.
					m_bThreadStart = false;
				}
			}
		});
		m_ReceiveThread.start();
		
	}
	
	void StartSendData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Sends 1000 fixed 7-byte packets, one every 500 ms, about 8 minutes in all.
				for(int i = 0; i < 1000; i++)  {
					byte[] byData = 	{0x0c, 0x00, 0x11,  0x12, 0x13, 0x14, 0x15};
					WriteData(byData, m_strP2PServerAddress, m_iP2PPort);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();	
		
	}
	
	public void SendReadyReceiveDataAck(int iID) {
		ByteBuffer b = ByteBuffer.allocate(6);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(P2PNatProcess.READY_RECEIVE_DATA_ACK);
		b.putInt(iID);
		SendCommand(b.array(), m_strP2PServerAddress, m_iP2PPort);
	}
	
	// Device UDP command packets
	public void SendVideoOn() {
		// Device commands use a 4-byte header whose first byte is the command code; ProcessCommand
		// matches incoming device packets by that byte.
		ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0xA0); 
		b.put((byte) 0x00); 
		b.put((byte) 0x00); 
		b.put((byte) 0x00);
		SendCommand(b.array(), m_strP2PServerAddress, m_iP2PPort);
	}
	
	public void SendVideoOff() {
		ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0xA1); 
		b.put((byte) 0x00); 
		b.put((byte) 0x00); 
		b.put((byte) 0x00);
		SendCommand(b.array(), m_strP2PServerAddress, m_iP2PPort);
	}
	
	public void ChangeClientSSID(String strClientID) {
		// Layout: code, 0xFF, length byte, zero, then the ASCII text. US-ASCII gives one byte per
		// char, so "abc" makes 7 bytes. The length byte keeps only the low 8 bits of the count.
		ByteBuffer b = ByteBuffer.allocate(4 + strClientID.length());
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0xB2); 
		b.put((byte) 0xFF); 
		b.put((byte) strClientID.length()); 
		b.put((byte) 0x00);
		try {
			byte[] valuesAscii = strClientID.getBytes("US-ASCII");
			b.put(valuesAscii);
			SendCommand(b.array(), m_strP2PServerAddress, m_iP2PPort);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public void ChangeClientPassword(String strPassword) {
		ByteBuffer b = ByteBuffer.allocate(4 + strPassword.length());
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0xB3); 
		b.put((byte) 0xFF); 
		b.put((byte) strPassword.length()); 
		b.put((byte) 0x00);
		try {
			byte[] valuesAscii = strPassword.getBytes("US-ASCII");
			b.put(valuesAscii);
			SendCommand(b.array(), m_strP2PServerAddress, m_iP2PPort);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}	
	
	public void SendAudioData(byte[] byData) {
		// Sends only whole 1024-byte frames: for 2500 bytes, iLen is 2 and the last 452 bytes are
		// not sent. Each 1028-byte frame is 0x61, 0, the length 1024 as a little-endian short,
		// then the payload. A 30 ms pause follows each frame, blocking the caller.
		int iLen = byData.length/1024;
		int i;
		for(i = 0; i < iLen; i++) {
			
			ByteBuffer b = ByteBuffer.allocate(1028);
			b.order(ByteOrder.LITTLE_ENDIAN);
			b.put((byte) 0x61); 
			b.put((byte) 0x00); 
			short Value = 1024;
			b.putShort(Value); 
			b.put(byData, i*1024, Value);
			SendCommand(b.array(), m_strP2PServerAddress, m_iP2PPort);
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void Pickup(int iID) {
		// Layout: code 0xAB, two zeros, 4 as the payload length, then the 4-byte ID.
		ByteBuffer b = ByteBuffer.allocate(8);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0xAB);
		b.put((byte) 0x00);
		b.put((byte) 0x00);
		b.put((byte) 0x04);
		b.putInt(iID);
		SendCommand(b.array(), m_strP2PServerAddress, m_iP2PPort);
	}
 	
	public void SendAudioOn() {
		ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0xA2); 
		b.put((byte) 0x00); 
		b.put((byte) 0x00); 
		b.put((byte) 0x00);
		SendCommand(b.array(), m_strP2PServerAddress, m_iP2PPort);
	}
		
	
	
	public void SendAudioOFF() {
		ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0xA3); 
		b.put((byte) 0x00); 
		b.put((byte) 0x00); 
		b.put((byte) 0x00);
		SendCommand(b.array(), m_strP2PServerAddress, m_iP2PPort);
	}
	
	public void SendRingON() {
		ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0xA6);
		b.put((byte) 0x00);
		b.put((byte) 0x00);
		b.put((byte) 0x00);
		SendCommand(b.array(), m_strP2PServerAddress, m_iP2PPort);
	}	
	
	
	public void ReportLiveTODevice() {
		ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0xAF); 
		b.put((byte) 0x00); 
		b.put((byte) 0x00); 
		b.put((byte) 0x00);
		// Nothing is sent until a peer port is known; the packet is built either way.
		if(m_iP2PPort == 0) {
			return;
		}
		SendCommand(b.array(), m_strP2PServerAddress, m_iP2PPort);
	}	

	 void ProcessCommand(byte[] byData, int iLen, String strIP, int iPort) {
		// The first two bytes are checked against the protocol commands first. Device packets are
		// matched by their first byte only when no protocol command matched, so the order of the
		// branches decides how overlapping values are read.
		short sCommand = P2PNatProcess.bytesToShort(byData, 0, 2);
		Log.d(P2PNatProcess.P2P_PORCESS_TAG, "Ready Receive Data IP=" + strIP + "   Port=" + iPort+" DateLen =" +iLen);
		if(sCommand == P2PNatProcess.READY_RECEIVE_DATA) {
			// Set before the callback so the hole-punch loop stops sending as soon as possible.
			m_bDataReceive = true;
			
			mNetworkCallBack.success(P2PNatProcess.READY_RECEIVE_DATA, 0, byData, iLen);
		}else if(sCommand == P2PNatProcess.COMNAD_DATA) {
			Log.d(P2PNatProcess.P2P_PORCESS_TAG, "Command Data Receive!");
			// Only the event is reported; the payload is not passed on.
			mNetworkCallBack.success(P2PNatProcess.COMNAD_DATA, 0, null, 0);
		}else if(sCommand == P2PNatProcess.READY_RECEIVE_DATA_ACK) {
			mNetworkCallBack.success(P2PNatProcess.READY_RECEIVE_DATA_ACK, 0, byData, iLen );
		}
		else if(sCommand == P2PNatProcess.READY_DIRECT_RECEIVE_DATA) {
			// Takes the sender as the peer so later sends go back to the address and port the
			// packet came from. The event is reported to the callback as READY_RECEIVE_DATA.
			m_strP2PServerAddress = strIP;
			m_iP2PPort = iPort;
			mNetworkCallBack.success(P2PNatProcess.READY_RECEIVE_DATA, 0, null, 0);
		}else if(sCommand == P2PNatProcess.HUNG_UP) {
			mNetworkCallBack.success(P2PNatProcess.HUNG_UP, 0, null, 0);
		}
		else if(byData[0] == (byte )0xA6) {
			mNetworkCallBack.success(P2PNatProcess.RING_ON, 0, null, 0);
		}
		else if(byData[0] == (byte )0x60) {
			mNetworkCallBack.success(P2PNatProcess.RECEIVE_VIDEO_DATA,  0, byData, iLen);
		}
		else if(byData[0] == (byte )0x61) {
			Log.d(ConfigInfo.P2P_DEBUG_TAG, "Audio Data RECEIVE Data!");
			mNetworkCallBack.success(P2PNatProcess.RECEIVE_AUDIO_DATA,  0, byData, iLen);
		}
		else if(byData[0] == (byte )0xAB) {
			mNetworkCallBack.success(P2PNatProcess.PICK_UP,  0, byData, iLen);
		}else if(byData[0] == (byte)0xAF) {
			// keep-alive packet, nothing to do
		}
		else {
			Log.d(ConfigInfo.P2P_DEBUG_TAG, "UnKnow UDP RECEIVE Data!");
		}
	}
}
