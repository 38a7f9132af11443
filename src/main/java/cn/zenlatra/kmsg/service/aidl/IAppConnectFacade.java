/*
 * Declares the binder interface that lets a client open a message connection and start login in
 * another process. Stub runs on the service side: onTransact reads each request parcel, calls the
 * matching abstract method and writes the reply. Proxy runs on the client side: it packs the
 * arguments in the same order, calls transact and unpacks the result. asInterface chooses between
 * the two, and both sides rely on the shared DESCRIPTOR and TRANSACTION_ codes.
 */
package cn.zenlatra.kmsg.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.zenlatra.kmsg.service.RegServiceObject;

public interface IAppConnectFacade extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements
			IAppConnectFacade {
		private static final String DESCRIPTOR = "cn.zenlatra.kmsg.service.aidl.IAppConnectFacade";

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
			// can find it within the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IAppConnectFacade
		 * interface, generating a proxy if needed.
		 */
		public static IAppConnectFacade asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A non-null local interface means the service lives in this process, so its object is
			// returned directly and no parceling takes place.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IAppConnectFacade))) {
				return ((IAppConnectFacade) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query with the interface name.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_createConnection: {
				// Rejects the call unless the caller wrote the same interface token as DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				RegServiceObject _arg0;
				// A leading int flags whether a RegServiceObject follows: 0 means null, any other
				// value means a parcelled object.
				if ((0 != data.readInt())) {
					_arg0 = RegServiceObject.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				IKMsgConnectionListener _arg1;
				// The listener arrives as a raw binder and is wrapped so that callbacks reach the
				// caller's process.
				_arg1 = IKMsgConnectionListener.Stub
						.asInterface(data.readStrongBinder());
				IKMsgConnection _result = this.createConnection(_arg0, _arg1);
				reply.writeNoException();
				// A null connection is sent as a null binder, and the client's asInterface then
				// turns it back into null.
				reply.writeStrongBinder((((_result != null)) ? (_result
						.asBinder()) : (null)));
				return true;
			}
			case TRANSACTION_LoginAsync: {
				data.enforceInterface(DESCRIPTOR);
				this.LoginAsync();
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_LoginWithWaitTime: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				this.LoginWithWaitTime(_arg0);
				reply.writeNoException();
				return true;
			}

			}
			// Codes not handled here, such as those for other framework calls, go to Binder's
			// default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IAppConnectFacade {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public IKMsgConnection createConnection(RegServiceObject regObj,
					IKMsgConnectionListener listen) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				IKMsgConnection _result;
				try {
					// The token must match the one checked by enforceInterface in Stub.onTransact.
					_data.writeInterfaceToken(DESCRIPTOR);
					// Writes 1 before the object or a lone 0 for null, the same flag that
					// onTransact reads back.
					if ((regObj != null)) {
						_data.writeInt(1);
						regObj.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeStrongBinder((((listen != null)) ? (listen
							.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_createConnection, _data,
							_reply, 0);
					// Rethrows any exception reported by the remote side before the result is
					// read.
					_reply.readException();
					_result = IKMsgConnection.Stub
							.asInterface(_reply.readStrongBinder());
				} finally {
					// Both parcels are recycled even if transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void LoginAsync() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_LoginAsync, _data, _reply,
							0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void LoginWithWaitTime(int time) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(time);
					mRemote.transact(Stub.TRANSACTION_LoginWithWaitTime,
							_data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION, and client and service must agree on them
		 * for each call to reach the right case.
		 */
		static final int TRANSACTION_createConnection = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_LoginAsync = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_LoginWithWaitTime = (IBinder.FIRST_CALL_TRANSACTION + 2);
	}

	public IKMsgConnection createConnection(RegServiceObject regObj,
			IKMsgConnectionListener listen) throws RemoteException;

	public void LoginAsync() throws RemoteException;

	public void LoginWithWaitTime(int time) throws RemoteException;
}
