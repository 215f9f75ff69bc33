/*
 * Carries the two outcomes of a cashier call, success and failed, each with one string, across a
 * Binder link. A caller in another process gets a Proxy from asInterface. The Proxy writes the
 * descriptor token and the string into a Parcel and sends them under a transaction code. The Stub
 * in the receiving process matches that code in onTransact, checks the token, reads the string and
 * calls its own success or failed. Within the same process, asInterface returns the local object
 * and no Parcel is used.
 */
package com.ixritec.cashier;

/**
 * Binder callback through which the cashier service reports the result of an IConsume call. Proxy
 * and Stub must agree on the descriptor, the transaction codes and the order of the written values.
 */
public interface IConsumeCallBack extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements com.ixritec.cashier.IConsumeCallBack {
        private static final java.lang.String DESCRIPTOR = "com.ixritec.cashier.IConsumeCallBack";
        /**
         * Codes start at FIRST_CALL_TRANSACTION, with success at +0 and failed at +1; both sides
         * must number them the same way.
         */
        static final int TRANSACTION_success = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_failed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface finds it in its own
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.ixritec.cashier.IConsumeCallBack asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object is returned directly, so its calls skip marshalling.
            if (((iin != null) && (iin instanceof com.ixritec.cashier.IConsumeCallBack))) {
                return ((com.ixritec.cashier.IConsumeCallBack) iin);
            }
            return new com.ixritec.cashier.IConsumeCallBack.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers a descriptor query from the other side with the interface name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_success: {
                    // Throws SecurityException when the token the caller wrote is not this
                    // descriptor, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    this.success(data.readString());
                    // Marks the reply as carrying no exception, which the Proxy's readException
                    // then reads.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_failed: {
                    data.enforceInterface(DESCRIPTOR);
                    this.failed(data.readString());
                    reply.writeNoException();
                    return true;
                }
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.ixritec.cashier.IConsumeCallBack {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void success(java.lang.String data) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(data);
                    // Flags of 0 make this a blocking call that waits for the Stub's reply.
                    mRemote.transact(Stub.TRANSACTION_success, _data, _reply, 0);
                    // Rethrows an exception that the Stub wrote into the reply. After
                    // writeNoException it returns normally.
                    _reply.readException();
                } finally {
                    // Parcels come from a pool through obtain and are given back by recycle, even
                    // when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void failed(java.lang.String errInfo) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(errInfo);
                    mRemote.transact(Stub.TRANSACTION_failed, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * data is the service's JSON answer: an int "code", a string "msg" and a string "data".
     */
    public void success(java.lang.String data) throws android.os.RemoteException;

    public void failed(java.lang.String errInfo) throws android.os.RemoteException;
}
