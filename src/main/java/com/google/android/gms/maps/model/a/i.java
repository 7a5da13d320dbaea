package com.google.android.gms.maps.model.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Tile;

/**
 * Tile source reached over Binder. getTile may return null, which is sent as a 0 flag with no tile
 * data.
 */
public interface i extends IInterface {
    Tile getTile(int x, int y, int zoom) throws RemoteException;

    public static abstract class a_2 extends Binder implements i {

        private static class a_3 implements i {
            private IBinder a;

            a_3(IBinder iBinder) {
                this.a = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.a;
            }

            @Override
            public Tile getTile(int x, int y, int zoom) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    // This token must match the descriptor checked by enforceInterface on the
                    // receiving side, or the call is rejected there.
                    obtain.writeInterfaceToken("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                    obtain.writeInt(x);
                    obtain.writeInt(y);
                    obtain.writeInt(zoom);
                    this.a.transact(1, obtain, obtain2, 0);
                    // Rethrows any exception the remote side reported before the reply payload is
                    // read.
                    obtain2.readException();
                    // A leading int of 0 means null. Any other value means a Tile follows.
                    Tile tile = obtain2.readInt() != 0 ? Tile.CREATOR.createFromParcel(obtain2) : null;
                    return tile;
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // transact throws.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

        public static i zzer(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
            // In the same process this returns the local object and skips parceling. Otherwise it
            // wraps the binder in a proxy.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof i)) ? new a_3(binder) : (i) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel parcel1, Parcel parcel2, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    Tile tile;
                    parcel1.enforceInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                    // Java evaluates arguments left to right, so these read x, y, zoom in the
                    // order the proxy wrote them.
                    tile = getTile(parcel1.readInt(), parcel1.readInt(), parcel1.readInt());
                    parcel2.writeNoException();
                    if (tile != null) {
                        parcel2.writeInt(1);
                        tile.writeToParcel(parcel2, 1);
                    } else {
                        parcel2.writeInt(0);
                    }
                    return true;
                // This is IBinder.INTERFACE_TRANSACTION; it answers with the descriptor.
                case 1598968902:
                    parcel2.writeString("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                    return true;
                default:
                    return super.onTransact(code, parcel1, parcel2, flags);
            }
        }
    }
}
