/*
 * Defines a Binder IPC contract for a service that runs a transaction from a Bundle, changes
 * configuration from a Bundle, and exchanges string data keyed by integer ids. The caller gets an
 * implementation from Stub.asInterface. Across processes that is a Proxy, which marshals the
 * arguments into a Parcel and sends them with a synchronous transact. In the service process,
 * Stub.onTransact unmarshals the arguments in the same order, calls the abstract method, and
 * writes a no-exception header followed by the result. The field order and codes of each
 * transaction form a wire format shared by both sides, so changing one side alone breaks calls.
 */
package com.selnebex.uniterm.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IUnitermService extends android.os.IInterface
{
  /**
   * Each proxy call writes this string as its interface token, and onTransact checks it with
   * enforceInterface, so both processes must use the identical value.
   */
  String DESCRIPTOR = "com.selnebex.uniterm.service.IUnitermService";

  public android.os.Bundle runTrans(android.os.Bundle reqBundle) throws android.os.RemoteException;

  public boolean modifyConfig(android.os.Bundle bundle) throws android.os.RemoteException;

  public String fetchBulkData(int dataId) throws android.os.RemoteException;

  public int getBulkDataId() throws android.os.RemoteException;

  public void pushBulkData(int bulkDataId, String value) throws android.os.RemoteException;

  public android.os.Bundle sendBulkDataRequest(int dataId, android.os.Bundle bundle, String format) throws android.os.RemoteException;

  // Parcelables are written with a leading presence flag (1 = present, 0 = null).
  public static class _Parcel {
    /**
     * Any nonzero flag means an object follows. A zero flag returns null without reading further
     * from the parcel.
     */
    private static <T> T readTypedObject(Parcel in, Parcelable.Creator<T> c) {
      if (in.readInt() != 0) {
        return c.createFromParcel(in);
      }
      return null;
    }

    /**
     * The flags go straight to writeToParcel. Stub passes PARCELABLE_WRITE_RETURN_VALUE when
     * writing replies, while Proxy passes 0 when writing arguments.
     */
    private static <T extends Parcelable> void writeTypedObject(Parcel out, T value, int parcelableFlags) {
      if (value != null) {
        out.writeInt(1);
        value.writeToParcel(out, parcelableFlags);
      } else {
        out.writeInt(0);
      }
    }
  }

  abstract class Stub extends Binder implements IUnitermService
  {
    /**
     * These codes are part of the wire protocol, and 1 equals FIRST_CALL_TRANSACTION. Renumbering
     * or reordering them makes an older peer dispatch to the wrong method.
     */
    static final int TRANSACTION_runTrans = 1;
    static final int TRANSACTION_modifyConfig = 2;
    static final int TRANSACTION_fetchBulkData = 3;
    static final int TRANSACTION_getBulkDataId = 4;
    static final int TRANSACTION_pushBulkData = 5;
    static final int TRANSACTION_sendBulkDataRequest = 6;

    public Stub()
    {
      // Registering this object under DESCRIPTOR lets queryLocalInterface in the same process find
      // it, which is what allows asInterface to skip parceling.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder yields null. A binder living in this process yields the stub itself, so calls
     * become plain Java calls. Any other binder is wrapped in a Proxy.
     */
    public static IUnitermService asInterface(android.os.IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof IUnitermService) {
        return (IUnitermService) iin;
      }
      return new Proxy(obj);
    }

    @Override public android.os.IBinder asBinder()
    {
      return this;
    }

    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      // Only user call codes carry an interface token. System codes such as INTERFACE_TRANSACTION
      // carry none, so the token is checked only inside the user range.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      switch (code) {
        case TRANSACTION_runTrans:
        {
          // The request Bundle is null whenever the caller passed null, because the presence flag
          // was 0.
          Bundle bundle = runTrans(_Parcel.readTypedObject(data, Bundle.CREATOR));
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, bundle, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_modifyConfig:
        {
          boolean result = modifyConfig(_Parcel.readTypedObject(data, Bundle.CREATOR));
          reply.writeNoException();
          // The boolean is sent as 1 or 0, and the proxy reads any nonzero value as true.
          reply.writeInt(result ? 1 : 0);
          return true;
        }
        case TRANSACTION_fetchBulkData:
        {
          int dataId = data.readInt();
          String jsonData = fetchBulkData(dataId);
          reply.writeNoException();
          reply.writeString(jsonData);
          return true;
        }
        case TRANSACTION_getBulkDataId:
        {
          int newDataId = getBulkDataId();
          reply.writeNoException();
          reply.writeInt(newDataId);
          return true;
        }
        case TRANSACTION_pushBulkData:
        {
          int dataId = data.readInt();
          String jsonData = data.readString();
          pushBulkData(dataId, jsonData);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_sendBulkDataRequest:
        {
          // The read order here (id, then Bundle, then string) must match the write order in
          // Proxy.sendBulkDataRequest, otherwise the bytes are read as the wrong fields.
          int dataId = data.readInt();
          Bundle bundle = _Parcel.readTypedObject(data, Bundle.CREATOR);
          String jsonData = data.readString();
          bundle = sendBulkDataRequest(dataId, bundle, jsonData);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, bundle, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // This answers a descriptor query with the name alone and writes no exception header.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
      }
      // Codes not handled above are passed on to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IUnitermService
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      @Override
      public Bundle runTrans(Bundle reqBundle) throws RemoteException {
        // Both parcels come from a pool and are recycled in finally, even when transact or
        // readException throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        android.os.Bundle resBundle;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _Parcel.writeTypedObject(_data, reqBundle, 0);
          mRemote.transact(Stub.TRANSACTION_runTrans, _data, _reply, 0);
          // The reply begins with the header written by writeNoException. readException consumes
          // it and rethrows any exception the service recorded, so it has to run before the result
          // is read.
          _reply.readException();
          resBundle = _Parcel.readTypedObject(_reply, Bundle.CREATOR);
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return resBundle;
      }

      @Override
      public boolean modifyConfig(Bundle bundle) throws RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _Parcel.writeTypedObject(_data, bundle, 0);
          mRemote.transact(Stub.TRANSACTION_modifyConfig, _data, _reply, 0);
          _reply.readException();
          // The return happens inside try, and the finally block still recycles both parcels
          // before the value reaches the caller.
          return _reply.readInt() != 0;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public String fetchBulkData(int dataId) throws RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(dataId);
          mRemote.transact(Stub.TRANSACTION_fetchBulkData, _data, _reply, 0);
          _reply.readException();
          result = _reply.readString();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return result;
      }

      @Override
      public int getBulkDataId() throws RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int dataId;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // This is the same constant as Stub.TRANSACTION_getBulkDataId, since Proxy is nested in
          // Stub. No arguments follow the token.
          mRemote.transact(TRANSACTION_getBulkDataId, _data, _reply, 0);
          _reply.readException();
          dataId = _reply.readInt();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return dataId;
      }

      @Override
      public void pushBulkData(int dataId, String jsonData) throws RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(dataId);
          _data.writeString(jsonData);
          // The reply holds only the exception header, yet readException is still needed so that a
          // failure in the service surfaces to the caller.
          mRemote.transact(Stub.TRANSACTION_pushBulkData, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public Bundle sendBulkDataRequest(int dataId, Bundle reqBundle, String jsonData) throws RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        android.os.Bundle resBundle;
        try {
          // These writes must mirror the read order in Stub.onTransact for this code.
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(dataId);
          _Parcel.writeTypedObject(_data, reqBundle, 0);
          _data.writeString(jsonData);
          mRemote.transact(Stub.TRANSACTION_sendBulkDataRequest, _data, _reply, 0);
          _reply.readException();
          resBundle = _Parcel.readTypedObject(_reply, Bundle.CREATOR);
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return resBundle;
      }
    }
  }

  // No-op implementation of the interface.
  class Default implements IUnitermService
  {
    /**
     * No binder stands behind this implementation, so asBinder returns null.
     */
    @Override public android.os.IBinder asBinder()
    {
      return null;
    }

    @Override
    public String fetchBulkData(int dataId) throws RemoteException {
      return null;
    }

    @Override
    public int getBulkDataId() throws RemoteException {
      // 0 is returned as the id because no service is present to issue one.
      return 0;
    }

    @Override
    public boolean modifyConfig(Bundle bundle) throws RemoteException {
      return false;
    }

    @Override
    public void pushBulkData(int dataId, String jsonData) throws RemoteException {}

    @Override
    public Bundle runTrans(Bundle reqBundle) throws RemoteException {
      return null;
    }

    @Override
    public Bundle sendBulkDataRequest(int dataId, Bundle reqBundle, String jsonData) throws RemoteException {
      return null;
    }
  }
}
