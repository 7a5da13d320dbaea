/*
 * Binder plumbing for a tile provider that answers getTile(x, y, zoom) across processes under the
 * ITileProviderDelegate descriptor. The abstract stub receives transactions and calls the
 * subclass's getTile, while the nested proxy sends calls to a remote binder; zzer picks one or the
 * other for a given IBinder. Both sides share one wire format: the descriptor token and three ints
 * in x, y, zoom order, then an exception header and an int flag saying whether a Tile follows.
 */
package com.google.android.gms.maps.model.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Tile;

public interface i extends IInterface {
    Tile getTile(int x, int y, int zoom) throws RemoteException;

    public static abstract class a_2 extends Binder implements i {

        private static class a_3 implements i {
            private IBinder remote;

            a_3(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public Tile getTile(int x, int y, int zoom) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                    data.writeInt(x);
                    data.writeInt(y);
                    data.writeInt(zoom);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    // A nonzero flag means a Tile parcel follows, and 0 decodes to null. Both
                    // parcels are recycled in the finally block even when transact or
                    // readException throws.
                    return reply.readInt() != 0 ? Tile.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static i zzer(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
            // A binder whose local interface in this process already implements i is returned
            // directly, with no parceling; any other binder gets wrapped in a proxy.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof i)) ? new a_3(binder) : (i) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    Tile tile;
                    data.enforceInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                    // Java evaluates arguments left to right, so the three reads yield x, y and
                    // zoom in the order the proxy wrote them.
                    tile = getTile(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    if (tile != null) {
                        reply.writeInt(1);
                        // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, marking the tile as a return
                        // value.
                        tile.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                // It answers with the descriptor.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
