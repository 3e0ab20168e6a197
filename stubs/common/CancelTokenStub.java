/* Stand-in for the Play services common library (outside code): the cancel token binder that a
 * current-location call answers with. Its transaction {@link #code} marks the token cancelled. */
package common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public final class CancelTokenStub extends Binder implements IInterface {
    public static final String DESCRIPTOR = "com.google.android.gms.common.internal.ICancelToken";
    public static final int code = IBinder.FIRST_CALL_TRANSACTION + 1;
    public volatile boolean cancelled;

    public CancelTokenStub() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int transaction, Parcel data, Parcel reply, int flags) {
        if (transaction != code) return false;
        cancelled = true;
        return true;
    }
}
