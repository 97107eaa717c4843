/*
 * Binder proxy for a remote advertising-ID service. Each call builds a request parcel headed by
 * the interface token, sends it under a fixed transaction code (1 for the ID, 2 for the
 * limit-tracking flag), reads one value from the reply and recycles the reply before returning.
 */
package com;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends RemoteServiceProxy implements AdvertisingIdInterface {
    public AdvertisingIdProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel parcel = transactAndReadException(1, obtainAndWriteInterfaceToken());
        String id = parcel.readString();
        parcel.recycle();
        return id;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled(boolean defaultHint) throws RemoteException {
        Parcel data = obtainAndWriteInterfaceToken();
        // The caller's default hint is written after the interface token, so the remote side reads
        // it as the call's only argument.
        ParcelUtils.writeBoolean(data, defaultHint);
        Parcel reply = transactAndReadException(2, data);
        boolean limited = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return limited;
    }
}
