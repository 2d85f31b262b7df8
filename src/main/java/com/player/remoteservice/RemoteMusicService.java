/*
 * Defines a Binder contract for controlling music playback and session state across processes. The
 * Stub base class runs in the service: subclasses implement the methods, and onTransact maps each
 * incoming transaction code to one of them. The nested Proxy runs in the client and turns each
 * method call into a Parcel transaction carrying the interface token and any argument, then reads
 * back the status and result. asInterface picks between the two, and the numeric codes and the
 * order of values in each Parcel must match on both sides.
 */
package com.player.remoteservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method can throw RemoteException, since a call through the Proxy crosses a process boundary
 * and the remote side can fail or die.
 */
public interface RemoteMusicService extends IInterface {
   void togglePlayPause() throws RemoteException;

   void seekTo(int pos) throws RemoteException;

   int getAudioSessionId() throws RemoteException;

   long getSessionStartTime() throws RemoteException;

   void restartSession() throws RemoteException;

   void recountCurrentSong() throws RemoteException;

   boolean isPlaying() throws RemoteException;

   long getPosition() throws RemoteException;

   void playCurrentSong() throws RemoteException;

   void pause() throws RemoteException;

   void play() throws RemoteException;

   long getDuration() throws RemoteException;

   void shutDown() throws RemoteException;

   /**
    * Service-side base class; a subclass supplies the playback methods and this class handles the
    * incoming transactions.
    */
   public abstract static class Stub extends Binder implements RemoteMusicService {
      public Stub() {
         // Registers this object under the descriptor, so queryLocalInterface in the same process
         // returns it directly.
         this.attachInterface(this, "com.neonplayer.remoteservice.RemoteMusicService");
      }

      /**
       * Null in, null out. In the same process the local object is returned and calls are plain
       * Java calls with no Parcel work; otherwise a new Proxy wraps the binder on each call to
       * this method.
       */
      public static RemoteMusicService asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            IInterface iin = obj.queryLocalInterface("com.neonplayer.remoteservice.RemoteMusicService");
            return iin != null && iin instanceof RemoteMusicService ? (RemoteMusicService)iin : new Stub.Proxy(obj);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      /**
       * Dispatches by transaction code; each case checks the token the Proxy wrote, reads
       * arguments in the order they were written, records a no-exception status and then writes
       * any result. Returning true tells Binder the code was handled.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch(code) {
         case 1:
            // enforceInterface throws SecurityException when the Parcel's token does not match
            // this descriptor.
            data.enforceInterface("com.neonplayer.remoteservice.RemoteMusicService");
            int _arg0 = data.readInt();
            this.seekTo(_arg0);
            // The status must come before any result, because the Proxy calls readException before
            // reading values.
            reply.writeNoException();
            return true;
         case 2:
            data.enforceInterface("com.neonplayer.remoteservice.RemoteMusicService");
            boolean _result = this.isPlaying();
            reply.writeNoException();
            // Booleans travel as an int, 1 or 0.
            reply.writeInt(_result?1:0);
            return true;
         case 3:
            data.enforceInterface("com.neonplayer.remoteservice.RemoteMusicService");
            long _result1 = this.getPosition();
            reply.writeNoException();
            // Written with writeLong, so the Proxy must read it with readLong; a width mismatch
            // would misread the reply.
            reply.writeLong(_result1);
            return true;
         case 4:
            data.enforceInterface("com.neonplayer.remoteservice.RemoteMusicService");
            long _result2 = this.getDuration();
            reply.writeNoException();
            reply.writeLong(_result2);
            return true;
         case 5:
            data.enforceInterface("com.neonplayer.remoteservice.RemoteMusicService");
            this.playCurrentSong();
            reply.writeNoException();
            return true;
         case 6:
            data.enforceInterface("com.neonplayer.remoteservice.RemoteMusicService");
            this.play();
            reply.writeNoException();
            return true;
         case 7:
            data.enforceInterface("com.neonplayer.remoteservice.RemoteMusicService");
            this.pause();
            reply.writeNoException();
            return true;
         case 8:
            data.enforceInterface("com.neonplayer.remoteservice.RemoteMusicService");
            this.shutDown();
            reply.writeNoException();
            return true;
         case 9:
            data.enforceInterface("com.neonplayer.remoteservice.RemoteMusicService");
            int _result3 = this.getAudioSessionId();
            reply.writeNoException();
            reply.writeInt(_result3);
            return true;
         case 10:
            data.enforceInterface("com.neonplayer.remoteservice.RemoteMusicService");
            long _result4 = this.getSessionStartTime();
            reply.writeNoException();
            reply.writeLong(_result4);
            return true;
         case 11:
            data.enforceInterface("com.neonplayer.remoteservice.RemoteMusicService");
            this.restartSession();
            reply.writeNoException();
            return true;
         case 12:
            data.enforceInterface("com.neonplayer.remoteservice.RemoteMusicService");
            this.recountCurrentSong();
            reply.writeNoException();
            return true;
         case 13:
            data.enforceInterface("com.neonplayer.remoteservice.RemoteMusicService");
            this.togglePlayPause();
            reply.writeNoException();
            return true;
         // Answers descriptor queries without a token check.
         case INTERFACE_TRANSACTION:
            reply.writeString("com.neonplayer.remoteservice.RemoteMusicService");
            return true;
         // Codes not listed, including Binder's own system codes, go to the base class.
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements RemoteMusicService {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            // Returns the remote binder, not this Proxy, so asInterface elsewhere can wrap it
            // again.
            return this.mRemote;
         }

         public void togglePlayPause() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.neonplayer.remoteservice.RemoteMusicService");
               // Flag 0 makes the call block until the service replies; code 13 must match the
               // togglePlayPause case in onTransact.
               this.mRemote.transact(13, _data, _reply, 0);
               // Rethrows an exception the service recorded in the reply in place of the
               // no-exception status.
               _reply.readException();
            } finally {
               // Recycling in finally returns both Parcels to the pool even when transact or
               // readException throws.
               _reply.recycle();
               _data.recycle();
            }

         }

         public void seekTo(int pos) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.neonplayer.remoteservice.RemoteMusicService");
               // The position goes right after the token, where case 1 reads it with readInt.
               _data.writeInt(pos);
               this.mRemote.transact(1, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public int getAudioSessionId() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            int _result;
            try {
               _data.writeInterfaceToken("com.neonplayer.remoteservice.RemoteMusicService");
               this.mRemote.transact(9, _data, _reply, 0);
               _reply.readException();
               // Read only after readException, since the status comes first in the reply.
               _result = _reply.readInt();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         public long getSessionStartTime() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            long _result;
            try {
               _data.writeInterfaceToken("com.neonplayer.remoteservice.RemoteMusicService");
               // Code 10; the reply carries one long after the status.
               this.mRemote.transact(10, _data, _reply, 0);
               _reply.readException();
               _result = _reply.readLong();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         public void restartSession() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.neonplayer.remoteservice.RemoteMusicService");
               // Void calls read no result; the reply holds only the status.
               this.mRemote.transact(11, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public void recountCurrentSong() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.neonplayer.remoteservice.RemoteMusicService");
               this.mRemote.transact(12, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public boolean isPlaying() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            boolean _result;
            try {
               _data.writeInterfaceToken("com.neonplayer.remoteservice.RemoteMusicService");
               this.mRemote.transact(2, _data, _reply, 0);
               _reply.readException();
               // Any nonzero int counts as true, matching the 1 or 0 the Stub writes.
               _result = 0 != _reply.readInt();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         public long getPosition() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            long _result;
            try {
               _data.writeInterfaceToken("com.neonplayer.remoteservice.RemoteMusicService");
               this.mRemote.transact(3, _data, _reply, 0);
               _reply.readException();
               _result = _reply.readLong();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         public void playCurrentSong() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.neonplayer.remoteservice.RemoteMusicService");
               // Code 5, distinct from play at code 6; both are void and send only the token.
               this.mRemote.transact(5, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public void pause() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.neonplayer.remoteservice.RemoteMusicService");
               this.mRemote.transact(7, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public void play() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.neonplayer.remoteservice.RemoteMusicService");
               this.mRemote.transact(6, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public long getDuration() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            long _result;
            try {
               _data.writeInterfaceToken("com.neonplayer.remoteservice.RemoteMusicService");
               // Code 4 maps to getDuration, while getPosition uses code 3; both replies carry one
               // long after the status.
               this.mRemote.transact(4, _data, _reply, 0);
               _reply.readException();
               _result = _reply.readLong();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         public void shutDown() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.neonplayer.remoteservice.RemoteMusicService");
               // Code 8, sent like the other void calls with only the token and read back with
               // only the status.
               this.mRemote.transact(8, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }
      }
   }
}
