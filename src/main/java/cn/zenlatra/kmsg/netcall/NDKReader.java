/*
 * Moves notify packages from the callers of readPacket to the NDKCallback on one daemon thread, so
 * callbacks run away from the caller's thread and in queue order. Callers put into a bounded fair
 * queue and wake the thread; nextPacket polls the queue and waits on its monitor while it is
 * empty; writePackets dispatches each package by packageType and then calls clear on it. startup
 * must be called once after construction to start the thread. shutdown sets done and wakes the
 * thread, which then dispatches whatever is still queued before clearing the queue.
 */
package cn.zenlatra.kmsg.netcall;

import android.os.Handler;
import android.util.Log;

import cn.zenlatra.kmsg.BaseService;
import cn.zenlatra.kmsg.utils.ZLog;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class NDKReader {

	private static final String TAG = "NDKReader";
	/**
	 * Notify packages waiting to be dispatched to the callback.
	 */
	private final BlockingQueue<NDKNotifyPackage> queue = new ArrayBlockingQueue<NDKNotifyPackage>(500, true);
	/**
	 * Thread that dispatches the queued packages.
	 */
	private Thread readThread;

	BaseService mService;
	
	NDKCallback mCallback;

	/**
	 * Once true, readPacket ignores new packages and the dispatch loop stops waiting and moves on
	 * to draining the queue.
	 */
	private boolean done;
	
	ZLog _log;
	
	protected NDKReader(BaseService service,NDKCallback callback) {
		this.mService = service;
		this.mCallback = callback;
		_log = ZLog.getDefaultLog(null);
		// Only creates the thread; nothing is dispatched until startup is called.
		init();
	}

	protected void init() {
		done = false;

		// The thread passes itself in so the loop can stop when readThread is later pointed at a
		// different thread by another init call.
		readThread = new Thread() {
			public void run() {
				writePackets(this);
			}
		};
		readThread.setName("NDK Packet Reader ");
		// Daemon, so this thread alone does not keep the process alive.
		readThread.setDaemon(true);
	}

	public void readPacket(NDKNotifyPackage packet) {
		// After shutdown the package is ignored: it is neither queued nor cleared.
		if (!done) {
			Log.d(TAG, "readPacket " + packet.toDebugString());
			if(_log!=null){
				 _log.writeLog(TAG, "readPacket "+ packet.toDebugString());
				 _log.writeLog(TAG, "readPacket put in "+queue.size()+" "+done+" ");
			}
			try {
				Log.d(TAG, "readPacket put in "+queue.size());
				synchronized (queue) {
					// put blocks the caller while the queue already holds 500 packages.
					queue.put(packet);
				}
				Log.d(TAG, "readPacket put out");
				
			} catch (InterruptedException ie) {

				ie.printStackTrace();
				return;
			} catch (Exception e) {

				e.printStackTrace();
				return;
			}
			synchronized (queue) {

				// Wakes the dispatcher if it waits in nextPacket; the package is already queued,
				// so its next poll finds it.
				queue.notifyAll();
				Log.d(TAG, "readPacket notifyAll");
			}

		}
	}

	public void startup() {		
		readThread.start();
	}

	public void shutdown() {
		// Set before notifying so a woken dispatcher sees done and leaves its wait loop.
		done = true;
		synchronized (queue) {

			queue.notifyAll();
			if(_log!=null){
				 _log.writeLog(TAG, "queue.notifyAll() shutdown " );
			}
		}
	}

	void cleanup() {

		// Sends message code 1 to the service's NDK thread handler when one exists; writePackets
		// sends the same message if openStream fails.
		Handler h = mService.getNDkThreadHandle();
		if (h != null) {
			h.sendEmptyMessage(1);
		}
		if(_log!=null){
			 _log.writeLog(TAG, "queue.notifyAll() cleanup " );
		}
	}

	/**
	 * Returns the next package, or null only when done is set before one arrives. The poll and the
	 * wait happen under the queue monitor, and readPacket and shutdown notify under it too, so a
	 * wake-up between the poll and the wait is not lost. Interrupts are swallowed and the loop
	 * retries.
	 */
	private NDKNotifyPackage nextPacket() {
		// Wait until there's a packet or we're done.
		NDKNotifyPackage packet = null;
		while (!done && packet == null) {
			try {
				synchronized (queue) {
					if (!done && (packet = queue.poll()) == null) {
						queue.wait();
					}
				}
			} catch (InterruptedException ie) { }
		}
		
		return packet;
	}

	/**
	 * Dispatches queued packages to the callback until shut down, then
	 * dispatches whatever is still left in the queue.
	 * 
	 * @param thisThread
	 *            the thread that is dispatching packets.
	 */
	private void writePackets(Thread thisThread) {
		try {
			openStream();

			// Also ends when readThread no longer refers to this thread.
			while (!done && (readThread == thisThread)) {
				NDKNotifyPackage packet = nextPacket();
				Log.d(TAG, "___________writePackets  "+ (packet != null ? packet.toDebugString() : "null"));
				if(_log!=null){
					 _log.writeLog(TAG, "___________writePackets "+ (packet != null ? packet.toDebugString() : "null"));
				}
				if (packet != null) {
					try {
						// Type 1 is a notify with its command and params; type 2 is a state
						// change, where notifyParam holds the message id and notifyCmd the new
						// state, as NativeMsgNotify.MessageStateChange fills them. Any other type
						// is not dispatched but is still cleared.
						switch (packet.packageType) {
							case 1: // notify
								 if(mCallback!=null) {
									 mCallback.NotifyCome(packet.notifyCmd, packet.cmdPackageId, packet.notifyParam, packet.notifyStr,packet.paramStr2);
								 }
								break;
							case 2: // message state change
								if(mCallback!=null) {
									 mCallback.MessageStateChange(packet.notifyParam, packet.notifyCmd,packet.appId4,packet.cmdPackageId);
								 }
								break;
						}
						// Runs only when the callback returns normally; a callback exception skips
						// clear, is only logged, and the loop continues.
						packet.clear(mService);
					} catch (Exception e) {
						if(_log!=null){
							 _log.writeLog(TAG, "___________writePackets error "+ e.toString());
						}
					}
				}
				if(_log!=null){
					 _log.writeLog(TAG, "___________writePackets deal "+ (packet != null ? packet.toDebugString() : "null"));
				}

			}
			if(_log!=null){
				 _log.writeLog(TAG, "___________writePackets out  "+done + " " +  (readThread == thisThread) + " "+ readThread +" "+thisThread);
			}
			try {
				// Packages queued before done was set are still dispatched here. An exception
				// stops this drain, and queue.clear below discards whatever remains.
				while (!queue.isEmpty()) {
					NDKNotifyPackage packet = queue.remove();
					if(_log!=null){
						 _log.writeLog(TAG, "___________writePackets queue.remove "+ packet.toDebugString());
					}
					if (packet != null) {
						 switch (packet.packageType) {
						 case 1: // notify
								 if(mCallback!=null) {
									 mCallback.NotifyCome(packet.notifyCmd, packet.cmdPackageId, packet.notifyParam, packet.notifyStr,packet.paramStr2);
								 }
								 break;
						 case 2: // message state change
									if(mCallback!=null) {
										 mCallback.MessageStateChange(packet.notifyParam, packet.notifyCmd,packet.appId4,packet.cmdPackageId);
									 }
									break;
						 }						
						
						packet.clear(mService);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(_log!=null){
					 _log.writeLog(TAG, "___________writePackets error "+ e.toString());
				}
			}
			if(_log!=null){
				 _log.writeLog(TAG, "___________writePackets end"  );
			}
		
			queue.clear();
			
		} catch (IOException ioe) {
			if(_log!=null){
				 _log.writeLog(TAG, "___________writePackets error e "+ ioe.toString());
			}
			Handler h = mService.getNDkThreadHandle();
			if (h != null) {
				h.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Called before dispatching starts; does nothing here.
	 */
	void openStream() throws IOException {

	}
	


}
