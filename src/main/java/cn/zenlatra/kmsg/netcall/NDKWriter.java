/*
 * Hands outgoing packages to the native layer on one daemon thread through the native sendCmd,
 * sendMsg and sendServerMsg methods, and reports each result to the NDKCallback. sendPacket puts a
 * package into a bounded fair queue and wakes the thread; nextPacket returns the next package, or
 * null once done is set; writePackets switches on mCmd to choose the native call. startup must be
 * called once to begin sending, and shutdown makes the thread send what is still queued and then
 * clear the queue. Each send runs while holding this object's monitor and then updates lastActive.
 */
package cn.zenlatra.kmsg.netcall;

import android.os.Handler;
import android.util.Log;

import cn.zenlatra.kmsg.BaseService;
import cn.zenlatra.kmsg.service.KMessage;
import cn.zenlatra.kmsg.service.ServerMessage;
import cn.zenlatra.kmsg.utils.ZLog;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class NDKWriter {

	private static final String TAG = "NDKWriter";
	/**
	 * Packets waiting to be sent.
	 */
	private final BlockingQueue<NDKPackage> queue = new ArrayBlockingQueue<NDKPackage>(
			500, true);
	/**
	 * Thread to write packets.
	 */
	private Thread writerThread;

	private Thread keepAliveThread;

	BaseService mService;
	
	/**
	 * Passed as the second argument to every native send call.
	 */
	NativeMsgNotify mNotifyObj;

	NDKCallback mCallback;

	private boolean done;

	ZLog _log;
	
	/**
	 * Time in milliseconds of the last handled package; set after each package taken from the
	 * queue, whatever its send result.
	 */
	private long lastActive = System.currentTimeMillis();

	protected NDKWriter(BaseService service,NDKCallback callback,NativeMsgNotify notifyObj) {
		
		this.mService = service;
		
		this.mCallback = callback;
		this.mNotifyObj = notifyObj;
		
			
		_log = ZLog.getDefaultLog(null);

		init();
	}

	protected void init() {
		done = false;

		// The thread passes itself in so the loop stops if writerThread is later replaced by
		// another init call.
		writerThread = new Thread() {
			public void run() {
				writePackets(this);
			}
		};
		writerThread.setName("NDK Packet Writer ");
		writerThread.setDaemon(true);

	}

	public void sendPacket(NDKPackage packet) {
		if (!done) {
			Log.d(TAG, "sendPacket type " + packet.mCmd);
			try {
				// Unlike NDKReader.readPacket, put is called outside the queue monitor; it blocks
				// the caller while 500 packages are queued.
				queue.put(packet);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				return;
			}
			synchronized (queue) {
				// notifyAll needs the queue monitor; this wakes nextPacket if it is waiting.
				queue.notifyAll();
			}
		}
	}

	public void startup() {		
		writerThread.start();
	}

	public void shutdown() {
		// Set before notifying so a waiting nextPacket sees done and returns.
		done = true;
		synchronized (queue) {
			queue.notifyAll();
		}
	}

	void cleanup() {

		// Sends message code 1 to the service's NDK thread handler when one exists, the same
		// message sent when openStream fails.
		Handler h = mService.getNDkThreadHandle();
		if (h != null) {
			h.sendEmptyMessage(1);
		}
	}

	/**
	 * Polls outside the monitor, then rechecks isEmpty under it before waiting. Because sendPacket
	 * notifies only while holding the monitor, a package put between the poll and the check still
	 * wakes this wait. Returns null only when done is set while the queue is empty; interrupts are
	 * ignored.
	 */
	private NDKPackage nextPacket() {
		// Wait until there's a packet or we're done.
		NDKPackage packet = null;
		while (!done && (packet = queue.poll()) == null) {
			try {
				synchronized (queue) {
					if (!done && queue.isEmpty()) {
						queue.wait();
					}
				}
			} catch (InterruptedException ie) {
			}
		}
		return packet;
	}

	/**
	 * Sends queued packets to the native layer until shut down, then sends
	 * whatever is still left in the queue.
	 * 
	 * @param thisThread
	 *            the thread that is writing packets.
	 */
	private void writePackets(Thread thisThread) {
		try {
			openStream();

			// Write out packets from the queue.
			while (!done && (writerThread == thisThread)) {

				NDKPackage packet = nextPacket();

				if (packet != null) {
					// Send packet.
					synchronized (this) {
						Log.d(TAG, "writePackets type " + packet.mCmd);
						// mCmd 1 sends a ControlPackage, 2 a KMessage, 3 a ServerMessage; any
						// other value sends nothing but still updates lastActive.
						switch (packet.mCmd) {
						case 1: // control command

							ControlPackage cPackage = packet.getControlPackage();

							if (cPackage != null) {

								// For control commands MessageWriteToNDK is reported before the
								// native send, using the package's own id as the return id, so it
								// is reported even when the send then fails.
								if (mCallback != null) {
									packet.setNdkRetId(cPackage.getPackageId());
									mCallback.MessageWriteToNDK(packet);
								}
								int pId = sendCmd(cPackage, mNotifyObj);

								if (_log != null) {
									_log.writeLog(TAG, "Write PackateId  "
											+ cPackage.getCmd() + " pid="
											+ pId + " " + cPackage.getCmdParam1()
											+ " " + cPackage.getCmdParam2()
											+ " " + cPackage.getCmdParamValue1()
											+ " "
											+ cPackage.getCmdParamValue2());
								}

								// A returned id that differs from the package's id is only logged;
								// for example pId 7 against package id 9 logs an error but raises
								// no callback, since pId is not negative.
								if (pId != cPackage.getPackageId()) {
									if (_log != null) {
										_log.writeLog(
												TAG,
												"Write PackateId error "
														+ cPackage.getCmd()
														+ " pid=" + pId
														+ " cPID="
														+ cPackage.getPackageId());
									}

									Log.e(TAG,
											"Write PackateId error "
													+ cPackage.getCmd()
													+ " pid=" + pId + " cPID="
													+ cPackage.getPackageId());
								}
								// A negative result is reported through NdkSendCMDErrorCome with
								// code -1 and the command taken from the control package.
								if (pId < 0) {
									int notifyCmd = packet.getControlPackage().getCmd();
									mCallback.NdkSendCMDErrorCome(notifyCmd, packet,
											-1, null, null);
								}

							}
							break;
						case 2: // message
							KMessage msg = packet.getMsg();
							if (msg != null) {
								if (_log != null) {
									_log.writeLog(TAG,"Write SendMessage from:"+msg.getSrcKid()+" to:"+msg.getDesKid()+"\n"+"content:"+msg.getMsgBody());
								}
								// Here the callback is told only after the send: a ret of 0 or
								// more becomes the return id for MessageWriteToNDK, while a
								// negative ret reports NdkSendMessageErrorCome with the message's
								// m_Type.
								int ret =sendMsg(msg, mNotifyObj);
								
								if (mCallback != null) {
									if( ret>= 0) {
										 packet.setNdkRetId(ret);
										 mCallback.MessageWriteToNDK(packet);
									}
									
									else{
										int notifyCmd = packet.getMsg().m_Type;
										mCallback.NdkSendMessageErrorCome(notifyCmd, packet, -1, null, null);
									}
								}
							}
							break;
						case 3: // server message
							ServerMessage  sMsg = packet.getServerMsg();
							if (sMsg != null) {

								if (_log != null) {
									_log.writeLog(TAG, "Write ServerMessage cmd=" + sMsg.getCmd()+ " from:"+sMsg.getSrcKid()+" to:"+sMsg.getDesKid() + "\ncontent:"+ sMsg.getMsgBody());
								}

								// As for control commands, server messages are reported before
								// sending, with their own package id as the return id.
								if (mCallback != null) {
									packet.setNdkRetId(sMsg.getPackageId());
									mCallback.MessageWriteToNDK(packet);
								}
								int pId = sendServerMsg(sMsg, mNotifyObj);

								// A mismatched id is only logged; only a negative pId reports
								// NdkSendServerMessageErrorCome.
								if (pId != sMsg.getPackageId()) {
									if (_log != null) {
										_log.writeLog(TAG, "Write Server PackateId error "
														+ sMsg.getCmd()
														+ " pid=" + pId + " cPID="
														+ sMsg.getPackageId());
									}

									Log.e(TAG, "Write Server PackateId error "
													+ sMsg.getCmd()
													+ " pid=" + pId + " cPID="
													+ sMsg.getPackageId());
								}
								if (pId < 0) {
									int notifyCmd = packet.getServerMsg().getCmd();
									mCallback.NdkSendServerMessageErrorCome(notifyCmd, packet,
											-1, null, null);
								}
							}
							break;
						}
						
						lastActive = System.currentTimeMillis();

					}

				}

			}
			try {
				// Sends each package left after shutdown. Unlike the main loop, every type reports
				// MessageWriteToNDK only after the native call, using the returned id, and reports
				// the type's error callback when that id is negative; mismatched ids are not
				// logged here.
				while (!queue.isEmpty()) {
					NDKPackage packet = queue.remove();
					if (packet != null) {
						// Send packet.
						synchronized (this) {
							switch (packet.mCmd) {
							case 1: // control command
								ControlPackage cPackage = packet
										.getControlPackage();
								if (cPackage != null) {
									int pId = sendCmd(cPackage, mNotifyObj);
									
									if (mCallback != null) {
										if( pId>= 0) {
											 packet.setNdkRetId(pId);
											 mCallback.MessageWriteToNDK(packet);
										}
										
										else{

											int notifyCmd = packet.getControlPackage().getCmd();
											mCallback.NdkSendCMDErrorCome(notifyCmd, packet, -1, null, null);
										}
									}
								}
								break;
							case 2: // message
								KMessage msg = packet.getMsg();
								if (msg != null) {
									int ret = sendMsg(msg, mNotifyObj);
									if (mCallback != null) {
										if( ret>= 0) {
											 packet.setNdkRetId(ret);

											 mCallback.MessageWriteToNDK(packet);
										}
										
										else{
											int notifyCmd = packet.getMsg().m_Type;
											mCallback.NdkSendMessageErrorCome(notifyCmd, packet, -1, null, null);
										}
									}
								}
								break;
								case 3: // server message
									ServerMessage sMsg = packet.getServerMsg();
									if (sMsg != null) {
										int ret = sendServerMsg(sMsg, mNotifyObj);

										if (mCallback != null) {
											if (ret >= 0) {
												packet.setNdkRetId(ret);
												mCallback.MessageWriteToNDK(packet);
											}

											else {
												int notifyCmd = packet.getServerMsg().getCmd();
												mCallback.NdkSendServerMessageErrorCome(notifyCmd, packet, -1, null, null);
											}
										}
									}
									break;
							}
							
							lastActive = System.currentTimeMillis();

						}
					}
				}
			} catch (Exception e) {
				// An exception stops this drain; queue.clear below then discards the remaining
				// packages.
				e.printStackTrace();
			}

			queue.clear();

		} catch (IOException ioe) {
			
			// If openStream throws, nothing is sent and the service handler gets message code 1.
			Handler h = mService.getNDkThreadHandle();
			if (h != null) {
				h.sendEmptyMessage(1);
			}

		}
	}



	/**
	 * Called before writing starts; does nothing here.
	 */
	void openStream() throws IOException {
	}

	/**
	 * writePackets treats a result of 0 or more as the id of the sent package and a negative
	 * result as a failed send.
	 */
	public native int sendCmd(final ControlPackage packet, NativeMsgNotify notifyObj);

	public native int sendMsg(KMessage msg, NativeMsgNotify notifyObj);
	
	public native int sendServerMsg(ServerMessage sMsg, NativeMsgNotify notifyObj);
	
	private native void initNKDWrite();

	public native int sendDataCollectionRequest(int types,int subTypes,long beginTime,long endTime,
			int maxCount,boolean bNewData,int PackageId,String condition);

	
}
