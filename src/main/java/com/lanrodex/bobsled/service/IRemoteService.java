/*
 * Binder interface through which a client registers an IRemoteServiceCallback, unregisters it and
 * asks for the login state. Stub is the service side: onTransact dispatches on the transaction
 * code, checks the interface token, runs the implementation and replies with a no-exception marker
 * and a 0/1 int. Proxy is the client side: each method writes the token and arguments into a
 * Parcel, calls transact synchronously and reads the marker and int back. Both sides must
 * therefore agree on the codes and on field order.
 */
package com.lanrodex.bobsled.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote interface of the service, letting clients register a callback and
 * query the login state.
 */
public interface IRemoteService extends IInterface {
	public static abstract class Stub extends Binder implements IRemoteService {
		private static final String DESCRIPTOR = "com.lanrodex.bobsled.service.IRemoteService";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IRemoteService interface, generating a
		 * proxy if needed.
		 */
		public static IRemoteService asInterface(IBinder obj) {
			// Null in gives null out. queryLocalInterface returns the Stub itself when the binder
			// lives in this process, so calls go straight to it; otherwise a Proxy marshals each
			// call.
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

			if (((iin != null) && iin instanceof IRemoteService)) {
				return ((IRemoteService) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IRemoteService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public boolean registerCallback(
					com.lanrodex.bobsled.service.IRemoteServiceCallback cb)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback travels as a null binder, which asInterface on the service
					// side turns back into null.
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder())
							: (null)));
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data,
							_reply, 0);
					// readException rethrows an exception the service wrote into the reply;
					// otherwise the next int is the result, with nonzero meaning true.
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					// Both parcels come from a pool and are returned in finally, even when
					// transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean unregisterCallback() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data,
							_reply, 0);
					_reply.readException();
					_result = 0 != _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean isLogin() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isLogin, _data, _reply, 0);
					_reply.readException();
					_result = 0 != _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * Codes run consecutively from FIRST_CALL_TRANSACTION; Proxy and onTransact use the same
		 * constants, so renumbering one side alone breaks every call.
		 */
		static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_isLogin = IBinder.FIRST_CALL_TRANSACTION + 2;

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// INTERFACE_TRANSACTION is the framework's descriptor query, answered with DESCRIPTOR.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_registerCallback: {
				// enforceInterface checks the token the proxy wrote with writeInterfaceToken and
				// throws if it names another interface.
				data.enforceInterface(DESCRIPTOR);
				IRemoteServiceCallback _arg0;
				_arg0 = IRemoteServiceCallback.Stub.asInterface(data
						.readStrongBinder());
				boolean _result = registerCallback(_arg0);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}

			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = unregisterCallback();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}

			case TRANSACTION_isLogin: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = isLogin();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			}
			// Codes not handled above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}

	public boolean registerCallback(IRemoteServiceCallback cb)
			throws RemoteException;

	public boolean unregisterCallback() throws RemoteException;
	
	/**
	 * 返回是否已登陆！
	 * @throws RemoteException
	 */
	public boolean isLogin() throws RemoteException;
}
