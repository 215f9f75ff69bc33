/*
 * Binder contract for the cashier service. It has five operations, each taking a parameter map and
 * a callback binder and returning nothing, so outcomes travel back through IConsumeCallBack. Stub
 * is the receiving side: it checks the interface token, unpacks the map and callback, and
 * dispatches by transaction code to methods a subclass implements. Proxy is the sending side: it
 * packs the same values in the same order and makes a blocking transact call. asInterface chooses
 * between a direct local object and a Proxy, and CashierHelper calls it in onServiceConnected.
 */
package com.ixritec.cashier;

public interface IConsume extends android.os.IInterface {
    /**
     * Service-side base class; a subclass supplies the five methods and this class turns incoming
     * transactions into calls on them.
     */
    public static abstract class Stub extends android.os.Binder implements com.ixritec.cashier.IConsume {
        /**
         * Written first by every Proxy call and checked by enforceInterface on receipt, which
         * throws SecurityException when the token differs. It also keys attachInterface and
         * queryLocalInterface.
         */
        private static final java.lang.String DESCRIPTOR = "com.ixritec.cashier.IConsume";
        /**
         * Codes rise by one from FIRST_CALL_TRANSACTION in declaration order, from consume at +0
         * to print at +4. Proxy and onTransact both use these constants, so the two sides must
         * agree on the numbering.
         */
        static final int TRANSACTION_consume = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_refund = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_query = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_settle = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_print = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);

        /**
         * Registers this object under DESCRIPTOR, which lets asInterface in the same process
         * return it directly.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and this object itself when it lives in this process and
         * implements IConsume; otherwise it returns a Proxy. In the local case calls are plain
         * method calls with no Parcel copying.
         */
        public static com.ixritec.cashier.IConsume asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.ixritec.cashier.IConsume))) {
                return ((com.ixritec.cashier.IConsume) iin);
            }
            return new com.ixritec.cashier.IConsume.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Each case reads in exactly the order Proxy writes: token, map, then callback binder.
            switch (code) {
                // Answers descriptor queries with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // readHashMap uses the Stub's class loader to rebuild the map values, and
                // IConsumeCallBack.Stub.asInterface wraps the binder. writeNoException is written
                // only after the implementation returns, so a remote caller stays blocked for the
                // whole call.
                case TRANSACTION_consume: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.Map params;
                    java.lang.ClassLoader cl = (java.lang.ClassLoader) this.getClass().getClassLoader();
                    params = data.readHashMap(cl);
                    com.ixritec.cashier.IConsumeCallBack callBack;
                    callBack = com.ixritec.cashier.IConsumeCallBack.Stub.asInterface(data.readStrongBinder());
                    this.consume(params, callBack);
                    reply.writeNoException();
                    return true;
                }
                // Same unpacking as consume, dispatched to refund.
                case TRANSACTION_refund: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.Map params;
                    java.lang.ClassLoader cl = (java.lang.ClassLoader) this.getClass().getClassLoader();
                    params = data.readHashMap(cl);
                    com.ixritec.cashier.IConsumeCallBack callBack;
                    callBack = com.ixritec.cashier.IConsumeCallBack.Stub.asInterface(data.readStrongBinder());
                    this.refund(params, callBack);
                    reply.writeNoException();
                    return true;
                }
                // Same unpacking as consume, dispatched to query.
                case TRANSACTION_query: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.Map params;
                    java.lang.ClassLoader cl = (java.lang.ClassLoader) this.getClass().getClassLoader();
                    params = data.readHashMap(cl);
                    com.ixritec.cashier.IConsumeCallBack callBack;
                    callBack = com.ixritec.cashier.IConsumeCallBack.Stub.asInterface(data.readStrongBinder());
                    this.query(params, callBack);
                    reply.writeNoException();
                    return true;
                }
                // Same unpacking as consume, dispatched to settle.
                case TRANSACTION_settle: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.Map params;
                    java.lang.ClassLoader cl = (java.lang.ClassLoader) this.getClass().getClassLoader();
                    params = data.readHashMap(cl);
                    com.ixritec.cashier.IConsumeCallBack callBack;
                    callBack = com.ixritec.cashier.IConsumeCallBack.Stub.asInterface(data.readStrongBinder());
                    this.settle(params, callBack);
                    reply.writeNoException();
                    return true;
                }
                // Same unpacking as consume, dispatched to print.
                case TRANSACTION_print: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.Map params;
                    java.lang.ClassLoader cl = (java.lang.ClassLoader) this.getClass().getClassLoader();
                    params = data.readHashMap(cl);
                    com.ixritec.cashier.IConsumeCallBack callBack;
                    callBack = com.ixritec.cashier.IConsumeCallBack.Stub.asInterface(data.readStrongBinder());
                    this.print(params, callBack);
                    reply.writeNoException();
                    return true;
                }
            }
            // Any code outside the cases above falls back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Caller-side implementation that forwards each method over mRemote.
         */
        private static class Proxy implements com.ixritec.cashier.IConsume {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of IConsume; it returns the token every call writes first.
             */
            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Parcels come from the shared pool and are recycled in finally, even when transact or
             * readException throws. Flag 0 makes a two-way call that blocks until the service
             * replies, and readException rethrows an exception the service reported.
             */
            public void consume(java.util.Map params, com.ixritec.cashier.IConsumeCallBack callBack) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Every key and value must be a type Parcel can write, or writeMap throws a
                    // RuntimeException before anything is sent.
                    _data.writeMap(params);
                    // A null callback is sent as a null binder.
                    _data.writeStrongBinder((((callBack != null)) ? (callBack.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_consume, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same sequence as consume, using TRANSACTION_refund.
             */
            public void refund(java.util.Map params, com.ixritec.cashier.IConsumeCallBack callBack) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeMap(params);
                    _data.writeStrongBinder((((callBack != null)) ? (callBack.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_refund, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same sequence as consume, using TRANSACTION_query.
             */
            public void query(java.util.Map params, com.ixritec.cashier.IConsumeCallBack callBack) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeMap(params);
                    _data.writeStrongBinder((((callBack != null)) ? (callBack.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_query, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same sequence as consume, using TRANSACTION_settle.
             */
            public void settle(java.util.Map params, com.ixritec.cashier.IConsumeCallBack callBack) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeMap(params);
                    _data.writeStrongBinder((((callBack != null)) ? (callBack.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_settle, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same sequence as consume, using TRANSACTION_print.
             */
            public void print(java.util.Map params, com.ixritec.cashier.IConsumeCallBack callBack) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeMap(params);
                    _data.writeStrongBinder((((callBack != null)) ? (callBack.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_print, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * The outcome arrives through callBack, not a return value; a RemoteException means the
     * transaction itself failed.
     */
    public void consume(java.util.Map params, com.ixritec.cashier.IConsumeCallBack callBack) throws android.os.RemoteException;

    public void refund(java.util.Map params, com.ixritec.cashier.IConsumeCallBack callBack) throws android.os.RemoteException;

    public void query(java.util.Map params, com.ixritec.cashier.IConsumeCallBack callBack) throws android.os.RemoteException;

    public void settle(java.util.Map params, com.ixritec.cashier.IConsumeCallBack callBack) throws android.os.RemoteException;

    public void print(java.util.Map params, com.ixritec.cashier.IConsumeCallBack callBack) throws android.os.RemoteException;
}
