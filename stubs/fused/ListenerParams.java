/* Stand-in for the Play services location library (outside code): the binders of a registration. */
package fused;

import android.os.IBinder;
import android.os.Parcel;

import common.Parcelable;

public final class ListenerParams implements Parcelable {
    public final int kind;
    public final IBinder previous;
    public final IBinder listener;
    public final IBinder callback;
    public final String tag;

    public ListenerParams(int kind, IBinder previous, IBinder listener, IBinder callback, String tag) {
        this.kind = kind;
        this.previous = previous;
        this.listener = listener;
        this.callback = callback;
        this.tag = tag;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(kind);
        dest.writeStrongBinder(previous);
        dest.writeStrongBinder(listener);
        dest.writeStrongBinder(callback);
        dest.writeString(tag);
    }

    public static ListenerParams read(Parcel source) {
        return new ListenerParams(source.readInt(), source.readStrongBinder(), source.readStrongBinder(),
                source.readStrongBinder(), source.readString());
    }
}
