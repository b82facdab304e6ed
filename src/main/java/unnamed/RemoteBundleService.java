/*
 * Declares a Binder interface for calls to another process. Each call takes an integer code, two
 * to four strings and sometimes one or two Bundles, and returns a Bundle or, for two calls, an
 * int. Because it extends IInterface, every call may throw RemoteException when the transaction
 * fails.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface RemoteBundleService extends IInterface
{
    Bundle queryBundle(int code, String first, String second, Bundle bundle) throws RemoteException;

    Bundle fetchBundle(int code, String first, String second, String third) throws RemoteException;

    Bundle requestBundle(int code, String first, String second, String third, String fourth) throws RemoteException;

    Bundle transferBundle(int code, String first, String second, String third, Bundle bundle) throws RemoteException;

    Bundle sendBundlePair(int code, String first, String second, Bundle bundle, Bundle extras) throws RemoteException;

    Bundle notifyBundle(int code, String first, String second, Bundle bundle) throws RemoteException;

    Bundle sendExtendedBundle(int code, String first, String second, String third, String fourth, Bundle bundle) throws RemoteException;

    /**
     * This call and getStatusCode return a plain int instead of a Bundle.
     */
    int updateWithBundle(int code, String first, String second, Bundle bundle) throws RemoteException;

    int getStatusCode(int code, String first, String second) throws RemoteException;
}
