/*
 * Binder interface the service uses to push four notifications to a registered client: logging in,
 * login failed, login succeeded and network dropped. Proxy sends each one as a transaction that
 * carries only the interface token. Stub's onTransact checks the token and calls the matching
 * method. Transaction codes run consecutively from FIRST_CALL_TRANSACTION in declaration order,
 * and both sides must use the same numbering.
 */
package com.lanrodex.bobsled.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface used by IRemoteService to send one-way notifications of
 * login and network state back to its clients.
 */
public interface IRemoteServiceCallback extends IInterface {
	public static abstract class Stub extends Binder implements
			IRemoteServiceCallback {
		private static final String DESCRIPTOR = "com.lanrodex.bobsled.service.IRemoteServiceCallback";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IRemoteServiceCallback interface,
		 * generating a proxy if needed.
		 */
		public static IRemoteServiceCallback asInterface(IBinder obj) {
			// Returns the local Stub directly when the binder is in this process, otherwise wraps
			// it in a Proxy; null in gives null out.
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && iin instanceof IRemoteServiceCallback)) {
				return ((IRemoteServiceCallback) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IRemoteServiceCallback {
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
			public void setLogging() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// FLAG_ONEWAY with a null reply parcel makes transact return without waiting
					// for the client to run the callback, and nothing the client throws comes back
					// to the caller.
					mRemote.transact(Stub.TRANSACTION_setLogging, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					// The pooled request parcel is returned in finally, even if transact throws.
					_data.recycle();
				}
			}

			@Override
			public void setLoginFailed() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_setLoginFailed, _data,
							null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void setLoginSuccess() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_setLoginSuccess, _data,
							null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void setNetWorkDropped() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_setNetWorkDropped, _data,
							null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}

		static final int TRANSACTION_setLogging = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_setLoginFailed = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_setLoginSuccess = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_setNetWorkDropped = IBinder.FIRST_CALL_TRANSACTION + 3;

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// No case writes to reply, because the proxy sends these calls one-way with no reply
			// parcel.
			case TRANSACTION_setLogging: {
				data.enforceInterface(DESCRIPTOR);
				this.setLogging();
				return true;
			}
			case TRANSACTION_setLoginFailed: {
				data.enforceInterface(DESCRIPTOR);
				this.setLoginFailed();
				return true;
			}
			case TRANSACTION_setLoginSuccess: {
				data.enforceInterface(DESCRIPTOR);
				this.setLoginSuccess();
				return true;
			}
			case TRANSACTION_setNetWorkDropped: {
				data.enforceInterface(DESCRIPTOR);
				this.setNetWorkDropped();
				return true;
			}
			}
			// Codes not handled above go to Binder's default onTransact.
			return super.onTransact(code, data, reply, flags);
		}
	}

	public void setLogging() throws RemoteException;

	public void setLoginFailed() throws RemoteException;

	public void setLoginSuccess() throws RemoteException;

	public void setNetWorkDropped() throws RemoteException;
}
