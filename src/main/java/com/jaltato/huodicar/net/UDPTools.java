/*
 * Queues outgoing byte arrays and sends them to a configured server over UDP from one background
 * thread. connect() builds the remote address from NetDfind, opens a socket on local port 58111 if
 * none exists, and starts the sender thread. sendData() appends payloads to sendQueue under its
 * lock. The sender loop drains the queue into one framed datagram with buildBatch() and sends it.
 * stopSending() ends the loop, waits for the thread, closes the socket and reports state 16, while
 * startSending() reports 17.
 */
package com.jaltato.huodicar.net;

import android.text.TextUtils;
import android.util.Log;

import com.jaltato.huodicar.log.LogUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.LinkedList;

/**
 * UDP连接工具
 */

public class UDPTools {
	private final static String LOG_TAG = "UDPTools";

	private IUDPCallBack callBack;
	
	private byte[] receiveBuffer = new byte[BUFFER_SIZE];
	private final static int BUFFER_SIZE = 1024;
	private DatagramSocket socket;
	private SocketAddress remoteAddress = null;
	private Thread sendThread;
	/**
	 * Loop condition of senderTask, set true before the thread starts and false in stopSending().
	 */
	private boolean running = false;
	public interface IUDPCallBack {
		void onUDPRunState(int state, int lenght);
	}
	/**
	 * Payloads waiting to be sent; the list object is also the lock shared by sendData() and the
	 * sender loop.
	 */
	private LinkedList<byte[]> sendQueue = new LinkedList<byte[]>();




	Runnable senderTask = new Runnable() {

		public void run() {
			while (running) {// 外循环
				// Stays true when the queue was empty, so the loop sleeps 30 ms instead of
				// sending.
				boolean flag = true;
				byte[] text = null;
				synchronized (sendQueue) {
					if (sendQueue.size() > 0) {
						flag = false;
						// buildBatch() removes entries, so it must run while holding the sendQueue
						// lock.
						text = buildBatch();
					}
				}
				try {
					if (socket!=null) {
						if (flag) {
							Thread.sleep(30);//情况1
							continue;
						}
						try {
							LogUtils.info(LOG_TAG, "send length "+ text.length);
							socket.send(new DatagramPacket(text,
									text.length, remoteAddress));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Log.e(LOG_TAG,"senderRun -Runnable-eorro--socket is null");
						Thread.sleep(1000);//情况2
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(LOG_TAG, "senderRun --eorro--" + e.getMessage());
				}
			}
		}
	};
	/**
	 * Upper bound for one batch, compared against a payload's raw length plus the framed bytes
	 * already collected.
	 */
	private static final int MAX_BATCH_SIZE = 65000;

	/**
	 * Scratch list reused by every buildBatch() call, which clears it first.
	 */
	LinkedList<byte[]> pendingPackets = new LinkedList<byte[]>();
	/**
	 * 构造数据包
	 */
	private byte[] buildBatch() {
		pendingPackets.clear();
		int length = 0;
		while (sendQueue.size() > 0) {
			byte[] data = sendQueue.peekFirst();
			// Example: payloads of 40000 and 30000 bytes; the first is framed to 40005, then 30000
			// + 40005 exceeds the limit, so the second waits for the next batch.
			if (data.length + length < MAX_BATCH_SIZE) {
				data = sendQueue.removeFirst();
				int pos = 0;
				// Frame is 0xff, 0xbb, a big-endian 16-bit length, then the payload from index 4,
				// leaving the final byte 0; a 3-byte payload becomes 8 bytes: ff bb 00 03 p0 p1 p2
				// 00.
				byte[] packet = new byte[data.length + 5];
				packet[pos] = (byte) 0xff;
				pos += 1;
				packet[pos] = (byte) 0xbb;
				pos += 1;
				packet[pos] = (byte) ((data.length >> 8) & 0xff);
				pos += 1;
				packet[pos] = (byte) (data.length & 0xff);
				pos += 1;
				packet[pos] = (byte) (0x00);
				// 数据从第4字节开始拷贝，覆盖上面的0x00
				System.arraycopy(data, 0, packet, pos, data.length);
				pendingPackets.addLast(packet);
				length += packet.length;
			} else {
				// An oversized payload ends a non-empty batch here; on the next call, with nothing
				// batched yet, it is removed and dropped.
				if (length != 0) {
					break;
				}
				// 单个数据过大，丢弃后继续处理队列
				LogUtils.i(LOG_TAG, "********protoconlPackage is dataMax*************" + sendQueue.removeFirst().length);
			}
		}
		// Frames are concatenated in queue order into one datagram body.
		if (length > 0) {
			byte[] allData = new byte[length];
			int allLength = 0;
			for (byte[] temp : pendingPackets) {
				System.arraycopy(temp, 0, allData, allLength, temp.length);
				allLength += temp.length;
			}
				if (length != allLength) {
					allData = null;
					LogUtils.i(LOG_TAG,"********protoconlPackage alldata is null*************"
								+ "allLength = " + length + ",copylength = "
								+ allLength);
				}
			return allData;
		} else {
			LogUtils.i(LOG_TAG,"********protoconlPackage tempList is null*************");
		}
		// Reached when nothing was framed, for example when the only queued payload was oversized.
		return null;
	}



	/**
	 * 创建连接
	 */
	public boolean connect() {
		try {
			// Without a server IP, returns false before touching the socket or thread.
			if (TextUtils.isEmpty(NetDfind.serverIp)) {
				LogUtils.i(LOG_TAG, "---CreateLink--eorr--IP is null");
				return false;
			}
			remoteAddress = new InetSocketAddress(NetDfind.serverIp,
					NetDfind.udpPort);
			// The socket is reused across calls; binding the fixed port fails with SocketException
			// if it is taken, and connect() then returns false.
			if (socket==null) {
				socket = new DatagramSocket(58111);
			}
			LogUtils.info(LOG_TAG,"---CreateLink--sendaddress-- = " + remoteAddress);
			startSending();
			return true;
		} catch (SocketException e) {
			e.printStackTrace();
			LogUtils.i(LOG_TAG, "---CreateLink--eorr--" + e.getMessage());
		}
		return false;
	}

	/**
	 * 判断连接状态
	 */
	public boolean isConnected() {
		// Only checks that both fields are set; no traffic is exchanged.
		if (socket != null && remoteAddress != null) {
			return true;
		}
		return false;
	}

	public void writeToFile(byte[] b, int off, int len, String path,
			boolean appendFlag) {
		// Opens path in append or truncate mode and writes len bytes from off; errors are printed,
		// not thrown, and the finally block flushes and closes.
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path, appendFlag);
			fos.write(b, off, len);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 发送数据
	 * 
	 * @param data
	 */
	public void sendData(byte[] data) {
		try {
			if (socket == null) {
				LogUtils.i(LOG_TAG, "---sendUDP--eorr--socket is null");
				return;
			}
			if (remoteAddress != null) {
				synchronized (sendQueue) {
					LogUtils.info(LOG_TAG,"--------add data-------"+ data.length + ",encDataList.size() = "+ sendQueue.size());
					// Past 30 queued entries the whole backlog is discarded and this payload is
					// dropped too; the next call queues again.
					if (sendQueue.size() > 30) { 
						sendQueue.clear();
					}else{
						sendQueue.add(data);
					}

				}
			} else {
				LogUtils.i(LOG_TAG, "----sendUDP---sendaddress is null---");
			}
		} catch (Exception e) {
			LogUtils.i(LOG_TAG, "---eroor---" + e.getMessage());
			e.printStackTrace();
		}
	}

	public void setCallBack(IUDPCallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * 开始发送数据
	 */
	public void startSending() {
		// A second call while a thread exists does nothing; running is set before start() so the
		// loop does not exit at once.
		if (sendThread == null) {
			sendThread = new Thread(senderTask);
			running = true;
			sendThread.start();
			if (callBack != null) {
				callBack.onUDPRunState(17, 0);
			}
		}
	}

	/**
	 * 是否正在发送数据
	 */
	public boolean isStreaming() {
		return running;
	}

	/**
	 * 结束发送数据
	 */
	public void stopSending() {
		LogUtils.info(LOG_TAG, "stopSendUDP");
		// Clearing running first lets the loop exit so join() returns; the socket is closed only
		// after the thread has stopped using it.
		running = false;
		remoteAddress = null;
		if (sendThread != null) {
			try {
				sendThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Clearing the reference lets a later startSending() create a fresh thread.
			sendThread = null;
		}
		if (socket != null) {
			socket.close();
			socket = null;
		}
		if (callBack != null) {
			callBack.onUDPRunState(16, 0);
		}
	}

}
