/*
 * Carries chat events across processes through a binder callback: a channel, a message, or a
 * status string for an id. ChatCallbackStub.asInterface returns the local stub for an in-process
 * binder and otherwise wraps the binder in a proxy. The proxy writes the interface token and the
 * arguments into a Parcel and transacts with codes 1 to 3. The stub's onTransact checks the token,
 * reads the arguments in the same order and calls the method a subclass supplies. ChatParcelHelper
 * puts an int flag before each Parcelable so that null can be sent.
 */
package su.zenlebex.client305_MVGroupTechnologics.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import su.zenlebex.client305_MVGroupTechnologics.model.ChatChannel;
import su.zenlebex.client305_MVGroupTechnologics.model.ChatMessage;

public interface ChatCallback extends IInterface {
    void onChannel(ChatChannel channel) throws RemoteException;

    void onMessage(ChatMessage message) throws RemoteException;

    void onStatus(String id, String status) throws RemoteException;

    abstract class ChatParcelHelper {
        static void writeParcelable(Parcel out, Parcelable p, int flags) {
            writeParcelableInternal(out, p, flags);
        }

        /** Reads what writeParcelable wrote: null for the 0 flag, else the object by its creator. */
        static Object readParcelable(Parcel in, Parcelable.Creator creator) {
            return in.readInt() != 0 ? creator.createFromParcel(in) : null;
        }
        /**
         * Writes the flag that readParcelable checks: 1 and then the object's bytes, or 0 alone
         * for null.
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
    abstract class ChatCallbackStub extends Binder implements ChatCallback {
        /**
         * Must match the literal token each proxy method writes; a mismatch makes enforceInterface
         * throw on every call.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client305_MVGroupTechnologics.service.ISkatChatCallback";

        /**
         * These codes form the wire contract with the proxy. Renumbering one side alone routes
         * calls to the wrong method.
         */
        static final int TRANSACTION_onChannel = 1;
        static final int TRANSACTION_onMessage = 2;
        static final int TRANSACTION_onStatus = 3;

        public ChatCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process, the stub attached in the constructor is returned as is, with no
         * parceling. Otherwise a proxy wraps the binder. A null binder gives null.
         */
        public static ChatCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            return (queryLocalInterface == null || !(queryLocalInterface instanceof ChatCallback)) ? new ChatCallbackProxy(binder) : (ChatCallback) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is checked only for call codes from 1 up to LAST_CALL_TRANSACTION, so
            // INTERFACE_TRANSACTION is answered unchecked.
            if (code >= TRANSACTION_onChannel && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_onChannel:
                    onChannel((ChatChannel) ChatParcelHelper.readParcelable(data, ChatChannel.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onMessage:
                    onMessage((ChatMessage) ChatParcelHelper.readParcelable(data, ChatMessage.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onStatus:
                    // The strings are read in the order the proxy wrote them, id first and then
                    // status. A null written with writeString reads back as null.
                    onStatus(data.readString(), data.readString());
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
         * Used when the binder lives in another process. Each method fills a pooled Parcel and
         * blocks in transact until the stub replies.
         */
        private static class ChatCallbackProxy implements ChatCallback {
            private IBinder binder;

            ChatCallbackProxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            @Override
            public void onChannel(ChatChannel channel) throws RemoteException {
                // Both parcels go back to the pool in finally, even when transact or readException
                // throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client305_MVGroupTechnologics.service.ISkatChatCallback");
                    ChatParcelHelper.writeParcelable(_data, channel, 0);
                    this.binder.transact(ChatCallbackStub.TRANSACTION_onChannel, _data, _reply, 0);
                    // Rethrows an exception the stub wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onMessage(ChatMessage message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client305_MVGroupTechnologics.service.ISkatChatCallback");
                    ChatParcelHelper.writeParcelable(_data, message, 0);
                    this.binder.transact(ChatCallbackStub.TRANSACTION_onMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onStatus(String id, String status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client305_MVGroupTechnologics.service.ISkatChatCallback");
                    _data.writeString(id);
                    _data.writeString(status);
                    // Flags 0 make this call wait for the reply, so readException can report a
                    // failure raised in onStatus.
                    this.binder.transact(ChatCallbackStub.TRANSACTION_onStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
