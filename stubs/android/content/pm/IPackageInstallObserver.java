/*
 * Stand-in for the platform's hidden android.content.pm.IPackageInstallObserver, which the SDK the
 * host runs no longer has. AppMgrUtil creates one in a field initializer.
 */
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageInstallObserver extends IInterface {
    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    /**
     * This Stub has neither the onTransact override nor the static asInterface of an
     * AIDL-generated stub.
     */
    abstract class Stub extends Binder implements IPackageInstallObserver {
        public IBinder asBinder() {
            return this;
        }
    }
}
