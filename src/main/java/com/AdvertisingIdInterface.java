package com;

import android.os.RemoteException;

/**
 * The calls of the advertising id service.
 */
public interface AdvertisingIdInterface {
    String getId() throws RemoteException;

    boolean isLimitAdTrackingEnabled(boolean defaultHint) throws RemoteException;
}
