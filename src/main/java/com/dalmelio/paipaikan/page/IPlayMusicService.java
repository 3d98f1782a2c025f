// Java form of the AIDL interface IPlayMusicService, as the aidl tool generates it.
package com.dalmelio.paipaikan.page;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls to a music-playing service across a Binder: the service implements these methods in a Stub
 * subclass, and clients get an instance from Stub.asInterface.
 */
public interface IPlayMusicService extends IInterface {
	/**
	 * Service side: Binder delivers each incoming call to onTransact, which reads the arguments,
	 * calls the matching method on this object and writes the result into the reply.
	 */
	public static abstract class Stub extends Binder implements IPlayMusicService {
		/**
		 * Every Proxy call writes this token first and onTransact checks it, so the client and the
		 * service must use the same string or every call is refused.
		 */
		private static final String DESCRIPTOR = "com.dalmelio.paipaikan.page.IPlayMusicService";
		/**
		 * Codes run upward from FIRST_CALL_TRANSACTION in declaration order. Both sides must agree
		 * on each number, and the range test in onTransact assumes getMusicsJarr is the lowest
		 * code and pause the highest.
		 */
		static final int TRANSACTION_getMusicsJarr = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getCurrPlayIndex = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_play = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_initMusics = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_setPlayModal = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_isPlaying = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_getCurrentPosition = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_getDuration = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_seekTo = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 11;

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
			// can find it when the caller is in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IPlayMusicService asInterface(IBinder obj) {
			// A null binder gives null rather than a Proxy around nothing.
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// In the same process the Stub itself is returned, so calls are plain method calls
			// with no parcels; from another process the binder is wrapped in a Proxy.
			if (iin instanceof IPlayMusicService) {
				return (IPlayMusicService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Answers the Binder query for the interface name with DESCRIPTOR.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes this interface does not define are left to Binder's own handling.
			if (code < TRANSACTION_getMusicsJarr || code > TRANSACTION_pause) {
				return super.onTransact(code, data, reply, flags);
			}
			// Reads the token the Proxy wrote first; a token for another interface makes this
			// throw SecurityException before any method runs.
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
			case TRANSACTION_getMusicsJarr: {
				String _result = getMusicsJarr();
				// The reply always holds the no-exception header before the result, because the
				// Proxy reads it with readException first and the value second.
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getCurrPlayIndex: {
				int _result = getCurrPlayIndex();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_play: {
				boolean _result = play(data.readInt());
				reply.writeNoException();
				// Booleans travel as an int, 1 for true and 0 for false; the Proxy reads any
				// non-zero value as true.
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_initMusics: {
				// The string is read and passed on unchanged; a null written by the Proxy arrives
				// as null.
				boolean _result = initMusics(data.readString());
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_setPlayModal: {
				boolean _result = setPlayModal(data.readInt());
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_start: {
				boolean _result = start();
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_isPlaying: {
				boolean _result = isPlaying();
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_getCurrentPosition: {
				int _result = getCurrentPosition();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getDuration: {
				int _result = getDuration();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_seekTo: {
				boolean _result = seekTo(data.readInt());
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_stop: {
				boolean _result = stop();
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_pause: {
				boolean _result = pause();
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client side: each method writes the token and its arguments in the order onTransact
		 * reads them, makes a blocking transact call with flags 0, and reads the reply in the
		 * order onTransact wrote it.
		 */
		private static class Proxy implements IPlayMusicService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				// Returns the remote binder, not this object, so asInterface on it builds a new
				// Proxy again.
				return mRemote;
			}

			@Override
			public String getMusicsJarr() throws RemoteException {
				// Parcels come from a shared pool and are returned to it in finally, also when
				// transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getMusicsJarr, _data, _reply, 0);
					// Rethrows an exception the service reported in the reply header; a failing
					// binder makes transact itself throw RemoteException.
					_reply.readException();
					return _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int getCurrPlayIndex() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getCurrPlayIndex, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean play(int index) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The index follows the token, matching the single readInt in the
					// TRANSACTION_play case.
					_data.writeInt(index);
					mRemote.transact(TRANSACTION_play, _data, _reply, 0);
					_reply.readException();
					// The reply holds the int written for the boolean: 0 means false, anything
					// else true.
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean initMusics(String musicJarrStr) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Sent with writeString, so the service's readString gets the same text, or
					// null.
					_data.writeString(musicJarrStr);
					mRemote.transact(TRANSACTION_initMusics, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean setPlayModal(int modal) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// modal travels as a plain int; its allowed values are up to the service and
					// are not checked here.
					_data.writeInt(modal);
					mRemote.transact(TRANSACTION_setPlayModal, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean start() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_start, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isPlaying() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_isPlaying, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int getCurrentPosition() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getCurrentPosition, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int getDuration() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getDuration, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean seekTo(int seek) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// seek is passed as it is; the Proxy does not check it against getDuration.
					_data.writeInt(seek);
					mRemote.transact(TRANSACTION_seekTo, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean stop() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_stop, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean pause() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_pause, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	/**
	 * Each method throws RemoteException when called through a Proxy and the binder call fails;
	 * called on a local Stub, it runs directly on the caller's thread.
	 */
	public String getMusicsJarr() throws RemoteException;
	public int getCurrPlayIndex() throws RemoteException;
	public boolean play(int index) throws RemoteException;
	public boolean initMusics(String musicJarrStr) throws RemoteException;
	public boolean setPlayModal(int modal) throws RemoteException;
	public boolean start() throws RemoteException;
	public boolean isPlaying() throws RemoteException;
	public int getCurrentPosition() throws RemoteException;
	public int getDuration() throws RemoteException;
	public boolean seekTo(int seek) throws RemoteException;
	public boolean stop() throws RemoteException;
	public boolean pause() throws RemoteException;
}
