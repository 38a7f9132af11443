/*
 * Binder-side entry point for connection requests; each incoming call is handed to the BaseService
 * given at construction, and the facade keeps no other state of its own.
 */
package cn.zenlatra.kmsg.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import cn.zenlatra.kmsg.BaseService;
import cn.zenlatra.kmsg.service.aidl.IAppConnectFacade;
import cn.zenlatra.kmsg.service.aidl.IAppConnectionListener;
import cn.zenlatra.kmsg.service.aidl.IKMsgConnection;
import cn.zenlatra.kmsg.service.aidl.IKMsgConnectionListener;

/**
 * Binder facade that forwards the application's connection requests to the
 * BaseService.
 */
public class AppConnectFacade extends IAppConnectFacade.Stub
{

	private final BaseService service;

	private final RemoteCallbackList<IAppConnectionListener> mRemoteConnListeners = new RemoteCallbackList<IAppConnectionListener>();

	public AppConnectFacade(BaseService svr)
	{
		this.service = svr;
	}

	@Override
	public IKMsgConnection createConnection(RegServiceObject svrObj,
			IKMsgConnectionListener listener) throws RemoteException
	{
		// The returned connection object and any RemoteException come straight from
		// BaseService.createConnection.
		return service.createConnection(svrObj, listener);
	}

	@Override
	public void LoginAsync() {
		service.Connect();
	}

	@Override
	public void LoginWithWaitTime(int millisec) {
		// Passes the wait time in milliseconds through to ReConnect unchanged.
		service.ReConnect(millisec);
	}
}
