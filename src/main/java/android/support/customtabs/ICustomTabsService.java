/*
 * Defines a Binder interface for a custom-tabs service and both ends of its transport. Stub runs
 * in the service: onTransact reads each call's arguments from a Parcel in a fixed order, calls the
 * matching abstract method and writes the result back. Proxy runs in the client: each method
 * writes the same arguments in the same order, sends them under the matching transaction code and
 * reads the reply. The two ends share only the descriptor string, the codes and the argument
 * order, so changing any of these on one end alone breaks the calls it touches.
 */
package android.support.customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Every method declares RemoteException because a call through Proxy crosses processes and the
 * transport itself can fail.
 */
public interface ICustomTabsService extends IInterface {
  Bundle extraCommand(String command, Bundle extras) throws RemoteException;
  
  boolean newSession(ICustomTabsCallback callback) throws RemoteException;
  
  boolean notifyUri(ICustomTabsCallback callback, Uri uri) throws RemoteException;
  
  boolean postMessage(ICustomTabsCallback callback, int value, Uri uri, Bundle extras) throws RemoteException;
  
  boolean prefetchUrl(ICustomTabsCallback callback, Uri uri, Bundle extras) throws RemoteException;
  
  boolean prefetchWithBundles(ICustomTabsCallback callback, Uri uri, Bundle extras, List<Bundle> bundles) throws RemoteException;
  
  int requestChannel(ICustomTabsCallback callback, String name, Bundle extras) throws RemoteException;
  
  boolean setRelationship(ICustomTabsCallback callback, Uri uri, int value, Bundle extras) throws RemoteException;
  
  boolean setSessionExtras(ICustomTabsCallback callback, Bundle extras) throws RemoteException;
  
  boolean updateVisuals(ICustomTabsCallback callback, Bundle extras) throws RemoteException;
  
  /**
   * warmup is the only method without a callback; its one argument is a long.
   */
  boolean warmup(long value) throws RemoteException;
  
  /**
   * Subclasses implement the service methods; the Stub turns each incoming transaction into a call
   * on them.
   */
  public static abstract class Stub extends Binder implements ICustomTabsService {
    public Stub() {
      // Registers this object under the descriptor, so queryLocalInterface on the same binder
      // returns it directly; that is what lets asInterface skip the Proxy within one process.
      attachInterface(this, "android.support.customtabs.ICustomTabsService");
    }
    
    public static ICustomTabsService asInterface(IBinder binder) {
      // A null binder yields null rather than a Proxy.
      if (binder == null)
        return null; 
      IInterface iInterface = binder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
      // If the binder lives in this process, queryLocalInterface finds the Stub and calls are
      // direct; otherwise a Proxy wraps the binder and every call goes through transact. The
      // instanceof test also rejects a local object registered under the descriptor that does not
      // implement this interface.
      return (iInterface != null && iInterface instanceof ICustomTabsService) ? (ICustomTabsService)iInterface : new Proxy(binder);
    }
    
    public static ICustomTabsService getDefaultImpl() {
      // Returns whatever Proxy.sDefaultImpl holds; while it is null, the fallback branches in
      // Proxy are skipped and the normal reply is read.
      return Proxy.sDefaultImpl;
    }
    
    @Override
    public IBinder asBinder() {
      // The Stub itself is the binder, unlike Proxy, which returns the remote binder it wraps.
      return this;
    }
    
    /**
     * Dispatches each transaction by code. Every case must read fields in exactly the order the
     * matching Proxy method wrote them, and must call writeNoException before writing any result,
     * so that the Proxy's readException finds its marker first.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code != INTERFACE_TRANSACTION) {
        // These locals are shared by all cases; each case assigns what it reads before using it.
        ICustomTabsCallback callback;
        Bundle bundle;
        Uri uri;
        String text;
        int value;
        boolean result;
        switch (code) {
          default:
            // Codes this interface does not know go to Binder's default handling instead of
            // raising an error here.
            return super.onTransact(code, data, reply, flags);
          case 12:
            // Throws if the caller wrote a different interface token, so a misrouted transaction
            // fails before any argument is read.
            data.enforceInterface("android.support.customtabs.ICustomTabsService");
            // The callback arrives as a binder and is turned back into an interface; a null binder
            // from the caller gives a null callback.
            callback = ICustomTabsCallback.Stub.asInterface(data.readStrongBinder());
            // Each nullable Parcelable is preceded by an int flag: 0 means null and nothing
            // follows, and non-zero means the object's data follows. For example, a Proxy given a
            // null uri writes only 0, and this branch sets uri to null without reading further.
            if (data.readInt() != 0) {
              uri = Uri.CREATOR.createFromParcel(data);
            } else {
              uri = null;
            } 
            // Here value sits between uri and bundle, matching setRelationship in Proxy;
            // postMessage under code 9 reads its int before the uri instead.
            value = data.readInt();
            if (data.readInt() != 0) {
              bundle = Bundle.CREATOR.createFromParcel(data);
            } else {
              bundle = null;
            } 
            result = setRelationship(callback, uri, value, bundle);
            reply.writeNoException();
            // Booleans travel as ints, 1 for true and 0 for false; the Proxy treats any non-zero
            // value as true.
            reply.writeInt(result ? 1 : 0);
            // Each handled case returns true once the reply is written, which tells Binder the
            // code was consumed.
            return true;
          case 11:
            data.enforceInterface("android.support.customtabs.ICustomTabsService");
            callback = ICustomTabsCallback.Stub.asInterface(data.readStrongBinder());
            if (data.readInt() != 0) {
              uri = Uri.CREATOR.createFromParcel(data);
            } else {
              uri = null;
            } 
            if (data.readInt() != 0) {
              bundle = Bundle.CREATOR.createFromParcel(data);
            } else {
              bundle = null;
            } 
            result = prefetchUrl(callback, uri, bundle);
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
          case 10:
            data.enforceInterface("android.support.customtabs.ICustomTabsService");
            callback = ICustomTabsCallback.Stub.asInterface(data.readStrongBinder());
            if (data.readInt() != 0) {
              bundle = Bundle.CREATOR.createFromParcel(data);
            } else {
              bundle = null;
            } 
            result = updateVisuals(callback, bundle);
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
          case 9:
            data.enforceInterface("android.support.customtabs.ICustomTabsService");
            callback = ICustomTabsCallback.Stub.asInterface(data.readStrongBinder());
            value = data.readInt();
            if (data.readInt() != 0) {
              uri = Uri.CREATOR.createFromParcel(data);
            } else {
              uri = null;
            } 
            if (data.readInt() != 0) {
              bundle = Bundle.CREATOR.createFromParcel(data);
            } else {
              bundle = null;
            } 
            result = postMessage(callback, value, uri, bundle);
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
          case 8:
            data.enforceInterface("android.support.customtabs.ICustomTabsService");
            callback = ICustomTabsCallback.Stub.asInterface(data.readStrongBinder());
            text = data.readString();
            if (data.readInt() != 0) {
              bundle = Bundle.CREATOR.createFromParcel(data);
            } else {
              bundle = null;
            } 
            // requestChannel is the one call whose int result is written back unchanged instead of
            // as a 0 or 1 flag.
            value = requestChannel(callback, text, bundle);
            reply.writeNoException();
            reply.writeInt(value);
            return true;
          case 7:
            data.enforceInterface("android.support.customtabs.ICustomTabsService");
            callback = ICustomTabsCallback.Stub.asInterface(data.readStrongBinder());
            if (data.readInt() != 0) {
              uri = Uri.CREATOR.createFromParcel(data);
            } else {
              uri = null;
            } 
            result = notifyUri(callback, uri);
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
          case 6:
            data.enforceInterface("android.support.customtabs.ICustomTabsService");
            callback = ICustomTabsCallback.Stub.asInterface(data.readStrongBinder());
            if (data.readInt() != 0) {
              bundle = Bundle.CREATOR.createFromParcel(data);
            } else {
              bundle = null;
            } 
            result = setSessionExtras(callback, bundle);
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
          case 5:
            data.enforceInterface("android.support.customtabs.ICustomTabsService");
            // extraCommand carries no callback binder, so the command string is the first field
            // after the token.
            text = data.readString();
            if (data.readInt() != 0) {
              bundle = Bundle.CREATOR.createFromParcel(data);
            } else {
              bundle = null;
            } 
            // The bundle variable that held the incoming extras is reused for the returned bundle.
            bundle = extraCommand(text, bundle);
            reply.writeNoException();
            // The reply uses the same flag convention: 1 followed by the bundle, or 0 alone for
            // null.
            if (bundle != null) {
              reply.writeInt(1);
              // Flag 1 marks this as a return value, since the bundle is written into a reply;
              // Proxy writes arguments with flag 0.
              bundle.writeToParcel(reply, 1);
            } else {
              reply.writeInt(0);
            } 
            return true;
          case 4:
            data.enforceInterface("android.support.customtabs.ICustomTabsService");
            callback = ICustomTabsCallback.Stub.asInterface(data.readStrongBinder());
            if (data.readInt() != 0) {
              uri = Uri.CREATOR.createFromParcel(data);
            } else {
              uri = null;
            } 
            if (data.readInt() != 0) {
              bundle = Bundle.CREATOR.createFromParcel(data);
            } else {
              bundle = null;
            } 
            // Reads the list written by writeTypedList after the flagged uri and bundle; a null
            // list, sent as a count of -1, comes back as null.
            List<Bundle> list = data.createTypedArrayList(Bundle.CREATOR);
            result = prefetchWithBundles(callback, uri, bundle, list);
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
          case 3:
            data.enforceInterface("android.support.customtabs.ICustomTabsService");
            callback = ICustomTabsCallback.Stub.asInterface(data.readStrongBinder());
            result = newSession(callback);
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
          case 2:
            data.enforceInterface("android.support.customtabs.ICustomTabsService");
            // warmup has no callback, so its single long is read directly after the token.
            result = warmup(data.readLong());
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
        } 
      } 
      // For the interface transaction, the reply is only the descriptor string, which lets a
      // caller check which interface this binder implements.
      reply.writeString("android.support.customtabs.ICustomTabsService");
      return true;
    }
    
    /**
     * Client side: wraps a remote binder and turns each method call into one transact, using its
     * own request and reply Parcels.
     */
    private static class Proxy implements ICustomTabsService {
      /**
       * Public and static, so whatever value is stored here applies to every Proxy in the process;
       * it is consulted only when transact returns false.
       */
      public static ICustomTabsService sDefaultImpl;
      
      /**
       * The binder every call is sent through; asBinder returns it so the Proxy can itself be
       * passed on as the remote object.
       */
      private IBinder mRemote;
      
      Proxy(IBinder remote) {
        this.mRemote = remote;
      }
      
      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }
      
      @Override
      public Bundle extraCommand(String command, Bundle extras) throws RemoteException {
        // parcel1 carries the request and parcel2 the reply; both come from the Parcel pool and go
        // back in finally, on normal return, early return and exception alike.
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          // Must be written first, because the Stub's enforceInterface reads it before any
          // argument.
          parcel1.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
          parcel1.writeString(command);
          // Writes the 1 or 0 presence flag the Stub reads before deciding whether to unparcel a
          // bundle.
          if (extras != null) {
            parcel1.writeInt(1);
            extras.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          // Code 5 must match the extraCommand case in Stub.onTransact.
          boolean transacted = this.mRemote.transact(5, parcel1, parcel2, 0);
          Bundle result = null;
          // When transact reports false and a default implementation is set, the call goes to that
          // implementation and the reply parcel is left unread; with no default set, the reply is
          // read as usual.
          if (!transacted && ICustomTabsService.Stub.getDefaultImpl() != null)
            return ICustomTabsService.Stub.getDefaultImpl().extraCommand(command, extras); 
          // Rethrows any exception the remote side recorded; this must come before the result is
          // read, because the Stub writes its no-exception marker first.
          parcel2.readException();
          // A 0 flag means the service returned null, so result stays null.
          if (parcel2.readInt() != 0)
            result = Bundle.CREATOR.createFromParcel(parcel2); 
          return result;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      @Override
      public boolean newSession(ICustomTabsCallback callback) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          IBinder iBinder;
          parcel1.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
          // A null callback is sent as a null binder, and the Stub then passes a null callback to
          // the service.
          if (callback != null) {
            iBinder = callback.asBinder();
          } else {
            iBinder = null;
          } 
          // The callback travels as a binder object, which the Stub turns back into an interface
          // with ICustomTabsCallback.Stub.asInterface.
          parcel1.writeStrongBinder(iBinder);
          // Code 3 matches the newSession case.
          boolean transacted = this.mRemote.transact(3, parcel1, parcel2, 0);
          boolean result = false;
          if (!transacted && ICustomTabsService.Stub.getDefaultImpl() != null)
            return ICustomTabsService.Stub.getDefaultImpl().newSession(callback); 
          parcel2.readException();
          // Any non-zero int counts as true.
          if (parcel2.readInt() != 0)
            result = true; 
          return result;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      @Override
      public boolean notifyUri(ICustomTabsCallback callback, Uri uri) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          IBinder iBinder;
          parcel1.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
          if (callback != null) {
            iBinder = callback.asBinder();
          } else {
            iBinder = null;
          } 
          parcel1.writeStrongBinder(iBinder);
          if (uri != null) {
            parcel1.writeInt(1);
            uri.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          // Code 7 matches notifyUri, which reads the callback and then the flagged uri.
          boolean transacted = this.mRemote.transact(7, parcel1, parcel2, 0);
          boolean result = false;
          if (!transacted && ICustomTabsService.Stub.getDefaultImpl() != null)
            return ICustomTabsService.Stub.getDefaultImpl().notifyUri(callback, uri); 
          parcel2.readException();
          if (parcel2.readInt() != 0)
            result = true; 
          return result;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      @Override
      public boolean postMessage(ICustomTabsCallback callback, int value, Uri uri, Bundle extras) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          IBinder iBinder;
          parcel1.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
          if (callback != null) {
            iBinder = callback.asBinder();
          } else {
            iBinder = null;
          } 
          parcel1.writeStrongBinder(iBinder);
          // The int goes before the uri here, the order in which the code 9 case reads it.
          parcel1.writeInt(value);
          if (uri != null) {
            parcel1.writeInt(1);
            uri.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          if (extras != null) {
            parcel1.writeInt(1);
            extras.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          // Code 9 matches the postMessage case.
          boolean transacted = this.mRemote.transact(9, parcel1, parcel2, 0);
          boolean result = false;
          if (!transacted && ICustomTabsService.Stub.getDefaultImpl() != null)
            return ICustomTabsService.Stub.getDefaultImpl().postMessage(callback, value, uri, extras); 
          parcel2.readException();
          if (parcel2.readInt() != 0)
            result = true; 
          return result;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      @Override
      public boolean prefetchUrl(ICustomTabsCallback callback, Uri uri, Bundle extras) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          IBinder iBinder;
          parcel1.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
          if (callback != null) {
            iBinder = callback.asBinder();
          } else {
            iBinder = null;
          } 
          parcel1.writeStrongBinder(iBinder);
          if (uri != null) {
            parcel1.writeInt(1);
            uri.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          if (extras != null) {
            parcel1.writeInt(1);
            extras.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          // Code 11 matches the prefetchUrl case.
          boolean transacted = this.mRemote.transact(11, parcel1, parcel2, 0);
          boolean result = false;
          if (!transacted && ICustomTabsService.Stub.getDefaultImpl() != null)
            return ICustomTabsService.Stub.getDefaultImpl().prefetchUrl(callback, uri, extras); 
          parcel2.readException();
          if (parcel2.readInt() != 0)
            result = true; 
          return result;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      @Override
      public boolean prefetchWithBundles(ICustomTabsCallback callback, Uri uri, Bundle extras, List<Bundle> bundles) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          IBinder iBinder;
          parcel1.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
          if (callback != null) {
            iBinder = callback.asBinder();
          } else {
            iBinder = null;
          } 
          parcel1.writeStrongBinder(iBinder);
          if (uri != null) {
            parcel1.writeInt(1);
            uri.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          if (extras != null) {
            parcel1.writeInt(1);
            extras.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          // The list is written after the flagged uri and bundle, the order in which the code 4
          // case reads them.
          parcel1.writeTypedList(bundles);
          // Code 4 matches the prefetchWithBundles case.
          boolean transacted = this.mRemote.transact(4, parcel1, parcel2, 0);
          boolean result = false;
          if (!transacted && ICustomTabsService.Stub.getDefaultImpl() != null)
            return ICustomTabsService.Stub.getDefaultImpl().prefetchWithBundles(callback, uri, extras, bundles); 
          parcel2.readException();
          if (parcel2.readInt() != 0)
            result = true; 
          return result;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      @Override
      public int requestChannel(ICustomTabsCallback callback, String name, Bundle extras) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          IBinder iBinder;
          parcel1.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
          if (callback != null) {
            iBinder = callback.asBinder();
          } else {
            iBinder = null;
          } 
          parcel1.writeStrongBinder(iBinder);
          // The name string follows the callback with no presence flag, and the Stub reads it with
          // readString.
          parcel1.writeString(name);
          if (extras != null) {
            parcel1.writeInt(1);
            extras.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          // Code 8 matches the requestChannel case.
          boolean transacted = this.mRemote.transact(8, parcel1, parcel2, 0);
          if (!transacted && ICustomTabsService.Stub.getDefaultImpl() != null)
            return ICustomTabsService.Stub.getDefaultImpl().requestChannel(callback, name, extras); 
          parcel2.readException();
          // The int reply is returned as is, not converted to a boolean.
          return parcel2.readInt();
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      @Override
      public boolean setRelationship(ICustomTabsCallback callback, Uri uri, int value, Bundle extras) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          IBinder iBinder;
          parcel1.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
          if (callback != null) {
            iBinder = callback.asBinder();
          } else {
            iBinder = null;
          } 
          parcel1.writeStrongBinder(iBinder);
          if (uri != null) {
            parcel1.writeInt(1);
            uri.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          // For setRelationship the int follows the uri, unlike postMessage, where it comes before
          // it.
          parcel1.writeInt(value);
          if (extras != null) {
            parcel1.writeInt(1);
            extras.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          // Code 12 matches the setRelationship case.
          boolean transacted = this.mRemote.transact(12, parcel1, parcel2, 0);
          boolean result = false;
          if (!transacted && ICustomTabsService.Stub.getDefaultImpl() != null)
            return ICustomTabsService.Stub.getDefaultImpl().setRelationship(callback, uri, value, extras); 
          parcel2.readException();
          if (parcel2.readInt() != 0)
            result = true; 
          return result;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      @Override
      public boolean setSessionExtras(ICustomTabsCallback callback, Bundle extras) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
          // Same null-to-null binder mapping as the other methods, done by starting from null
          // instead of using an else branch.
          IBinder iBinder = null;
          if (callback != null)
            iBinder = callback.asBinder(); 
          parcel1.writeStrongBinder(iBinder);
          if (extras != null) {
            parcel1.writeInt(1);
            extras.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          // Code 6 matches the setSessionExtras case.
          boolean transacted = this.mRemote.transact(6, parcel1, parcel2, 0);
          boolean result = false;
          if (!transacted && ICustomTabsService.Stub.getDefaultImpl() != null)
            return ICustomTabsService.Stub.getDefaultImpl().setSessionExtras(callback, extras); 
          parcel2.readException();
          if (parcel2.readInt() != 0)
            result = true; 
          return result;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      @Override
      public boolean updateVisuals(ICustomTabsCallback callback, Bundle extras) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          IBinder iBinder;
          parcel1.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
          if (callback != null) {
            iBinder = callback.asBinder();
          } else {
            iBinder = null;
          } 
          parcel1.writeStrongBinder(iBinder);
          if (extras != null) {
            parcel1.writeInt(1);
            extras.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          // Code 10 matches the updateVisuals case.
          boolean transacted = this.mRemote.transact(10, parcel1, parcel2, 0);
          boolean result = false;
          if (!transacted && ICustomTabsService.Stub.getDefaultImpl() != null)
            return ICustomTabsService.Stub.getDefaultImpl().updateVisuals(callback, extras); 
          parcel2.readException();
          if (parcel2.readInt() != 0)
            result = true; 
          return result;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      @Override
      public boolean warmup(long value) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
          // The long is the only argument, and the Stub reads it with readLong.
          parcel1.writeLong(value);
          // Code 2 matches the warmup case.
          boolean transacted = this.mRemote.transact(2, parcel1, parcel2, 0);
          boolean result = false;
          if (!transacted && ICustomTabsService.Stub.getDefaultImpl() != null)
            return ICustomTabsService.Stub.getDefaultImpl().warmup(value); 
          parcel2.readException();
          if (parcel2.readInt() != 0)
            result = true; 
          return result;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
    }
  }
}
