package ir.tapsell.sdk.report;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import ir.tapsell.sdk.log.Logger;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reads the advertising ID straight from the Google Play services binder, without its client
 * library.
 */
public class AdvertisingIdClient {

    /**
     * Blocks until the service connects, so it must run off the main thread. Connection callbacks
     * arrive on the main thread, so waiting there would never return.
     */
    public static AdvertisingIdInfo fetchAdvertisingInfo(Context context)
            throws PackageManager.NameNotFoundException, RemoteException, IOException, InterruptedException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }

        // Throws NameNotFoundException when the Play Store is not installed
        context.getPackageManager().getPackageInfo("com.android.vending", 0);
        // Acts as both the ServiceConnection and the one-slot handoff for the binder.
        AdvertisingConnection connection = new AdvertisingConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play connection failed");
        }
        // Once binding succeeded, the service is unbound on every path, including when a
        // transaction throws.
        try {
            AdvertisingIdProxy proxy = new AdvertisingIdProxy(connection.takeBinder());
            // Transaction 2 is sent with true, and its reply becomes the limit-ad-tracking flag.
            return new AdvertisingIdInfo(proxy.getAdvertisingId(), proxy.isLimitAdTrackingEnabled(true));
        } finally {
            context.unbindService(connection);
        }
    }



    /**
     * Single-use connection. The queue holds at most one binder, and takeBinder may run once; a
     * second call throws IllegalStateException.
     */
    private static final class AdvertisingConnection implements ServiceConnection {
        boolean retrieved;
        private final LinkedBlockingQueue<IBinder> binderQueue;

        private AdvertisingConnection() {
            this.retrieved = false;
            this.binderQueue = new LinkedBlockingQueue<>(1);
        }

        /**
         * Waits with no timeout until onServiceConnected supplies the binder.
         */
        public IBinder takeBinder() throws InterruptedException {
            if (this.retrieved) {
                throw new IllegalStateException();
            }
            this.retrieved = true;
            return this.binderQueue.take();
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // put waits if the slot is already full, as on a repeated connect before any take.
                this.binderQueue.put(service);
            } catch (InterruptedException e) {
                Logger.error(e.getMessage());
            }
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Minimal proxy. The interface token and transaction codes must match what the service
     * expects, or the call fails.
     */
    private static final class AdvertisingIdProxy implements IInterface {
        private IBinder remote;

        public AdvertisingIdProxy(IBinder remote) {
            this.remote = remote;
        }

        public IBinder asBinder() {
            return this.remote;
        }

        public String getAdvertisingId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // readException rethrows a remote failure before the reply is read. Both parcels
                // are recycled on every path.
                this.remote.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        public boolean isLimitAdTrackingEnabled(boolean isAdTrackingLimited)
                throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Booleans travel as ints: 1 for true, 0 for false. Any non-zero reply reads as
                // true.
                data.writeInt(isAdTrackingLimited ? 1 : 0);
                this.remote.transact(2, data, reply, 0);
                reply.readException();
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
