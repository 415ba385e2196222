/*
 * Carries a list of Article objects, or a single Article, across processes through a binder
 * callback. ArticlesCallbackStub.asInterface returns the local stub when the binder is in the same
 * process and otherwise wraps the binder in a proxy. The proxy writes the interface token and the
 * arguments into a Parcel and transacts with code 1 or 2. The stub's onTransact checks the token,
 * reads the arguments back and calls onArticles or onArticle, which a subclass implements.
 * ArticleParcelHelper holds the wire format that both sides share.
 */
package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client305_MVGroupTechnologics.model.Article;

public interface ArticlesCallback extends IInterface {
    void onArticles(List articles) throws RemoteException;
    void onArticle(Article article) throws RemoteException;

    abstract class ArticleParcelHelper {
        /**
         * Writes -1 for a null list, else the size and then each element in writeParcelable's
         * flagged form. This is the layout Parcel.createTypedArrayList reads on the stub side, so
         * the two must change together.
         */
        static void writeList(Parcel out, List list, int flags) {
            writeListInternal(out, list, flags);
        }

        static Object readParcelable(Parcel in, Parcelable.Creator creator) {
            return readParcelableInternal(in, creator);
        }

        static void writeParcelable(Parcel out, Parcelable p, int flags) {
            writeParcelableInternal(out, p, flags);
        }

        /**
         * A 0 flag yields null; any other value hands the rest of the parcel to the creator.
         */
        private static Object readParcelableInternal(Parcel in, Parcelable.Creator creator) {
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            }
            return null;
        }

        private static void writeListInternal(Parcel out, List list, int flags) {
            if (list == null) {
                out.writeInt(-1);
            } else {
                int N = list.size();
                out.writeInt(N);
                for (int i = 0; i < N; i += 1) {
                    // Each element is cast to Parcelable, so an element of any other type throws
                    // ClassCastException partway through writing.
                    writeParcelableInternal(out, (Parcelable) list.get(i), flags);
                }
            }
        }

        /**
         * Writes 1 and then the object's own bytes, or 0 alone for null, so the reader knows
         * whether a body follows.
         */
        private static void writeParcelableInternal(Parcel out, Parcelable p, int flags) {
            if (p != null) {
                out.writeInt(1);
                p.writeToParcel(out, flags);
            } else {
                out.writeInt(0);
            }
        }
    }

    abstract class ArticlesCallbackStub extends Binder implements ArticlesCallback {
        /**
         * Must equal the literal token each proxy method writes, or enforceInterface rejects every
         * call.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client305_MVGroupTechnologics.service.ISkatArticlesCallback";
        static final int TRANSACTION_onArticle = 2;
        static final int TRANSACTION_onArticles = 1;

        public ArticlesCallbackStub(){
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process, queryLocalInterface returns the stub attached in the constructor,
         * and it is used directly with no parceling. Otherwise calls go through a proxy. A null
         * binder gives null.
         */
        public static ArticlesCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            return (queryLocalInterface == null || !(queryLocalInterface instanceof ArticlesCallback)) ? new ArticlesCallbackProxy(binder) : (ArticlesCallback) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only call codes 1 through LAST_CALL_TRANSACTION carry a token. INTERFACE_TRANSACTION
            // lies outside that range and is answered without a check.
            if (code >= TRANSACTION_onArticles && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_onArticles:
                    onArticles(data.createTypedArrayList(Article.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onArticle:
                    onArticle((Article)ArticleParcelHelper.readParcelable(data, Article.CREATOR));
                    reply.writeNoException();
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Sending side for a binder in another process. Flags 0 make each transact wait for the
         * stub's reply.
         */
        private static class ArticlesCallbackProxy implements ArticlesCallback {
            private IBinder binder;

            ArticlesCallbackProxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            @Override
            public void onArticle(Article article) throws RemoteException {
                // Both parcels come from the pool and go back in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client305_MVGroupTechnologics.service.ISkatArticlesCallback");
                    ArticleParcelHelper.writeParcelable(_data, article, 0);
                    // The transaction code must match the stub's switch.
                    this.binder.transact(ArticlesCallbackStub.TRANSACTION_onArticle, _data, _reply, 0);
                    // Rethrows an exception the stub wrote into the reply; after writeNoException
                    // there is nothing to throw.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onArticles(List list) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client305_MVGroupTechnologics.service.ISkatArticlesCallback");
                    ArticleParcelHelper.writeList(_data, list, 0);
                    this.binder.transact(ArticlesCallbackStub.TRANSACTION_onArticles, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
