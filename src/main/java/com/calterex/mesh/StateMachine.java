/*
 * Runs all work as posts to a Handler on the thread's own Looper, so state fields are touched from
 * one thread only. The thread must be started before handler() is first called. Subclasses
 * register states with newTransactionState. The owning layer starts a transaction with sendPacket,
 * feeds replies to receivePacket, and reuses the machine for another device through reset. Each
 * sent packet arms a timeout that resends it up to twice through modifyPacketForResend, then calls
 * onTransactionTimeout and completes.
 */
package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

/**
 * Runs one transaction at a time for one id, on its own thread. Each transaction state maps
 * events (see getEvent) to actions; a packet an action returns is sent and the machine waits for
 * the next event, resending on timeout, until it is back in its initial state. State 1 is built
 * in: it waits for a single response whose event equals the expected opcode and turns it into a
 * client message through McpMessageProcessor. transactionComplete() returns the machine to its
 * initial state and hands it back to its layer with MESSAGE_MACHINE_READY.
 */
abstract class StateMachine extends HandlerThread {

    private static final String TAG = "Mesh:StateMachine";
    /**
     * receivePacket handles this state itself, so actions registered under this id never run; only
     * its entry action does.
     */
    static final int STATE_SINGLE_RESPONSE = 1;
    /**
     * Example: with 3000 ms and two resends, a silent device gets the packet three times, and
     * onTransactionTimeout runs after about nine seconds.
     */
    private static final int RESPONSE_TIMEOUT_MS = 3000;
    private static final int MAX_RESENDS = 2;

    /**
     * The state restored at completion; reaching it after a step ends the transaction.
     */
    private final int mInitialState;
    private final Handler mClientHandler;
    private final SparseArray<TransactionState> mStates = new SparseArray<TransactionState>();
    private Handler mHandler;
    private int mDeviceId;
    private int mCurrentState;
    private int mExpectedResponseOpcode;
    /**
     * Bundle shared by the entry and event actions of the current transaction; sendPacket sets it
     * and reset clears it.
     */
    private Bundle mStateData;
    /**
     * Last packet transmitted, resent on timeout after modifyPacketForResend changes it in place.
     */
    private Packet mLastPacket;
    private int mResends;
    private boolean mResendEnabled = true;
    /**
     * Set once a transaction ends; later events and timeouts are ignored until sendPacket or reset
     * clears it.
     */
    private boolean mComplete = false;

    final class TransactionState {
        private final String mName;
        private final int mExpectedMsg;
        private final SparseArray<StateAction> mActions = new SparseArray<StateAction>();
        private StateEntryAction mEntryAction;

        private TransactionState(String name, int expectedMsg) {
            mName = name;
            mExpectedMsg = expectedMsg;
        }

        TransactionState addActionForEvent(byte event, StateAction action) {
            // The byte is widened to its signed int value, so (byte) 0xC0 is stored as -64;
            // getEvent must return that same number for the action to match.
            mActions.put(event, action);
            return this;
        }

        TransactionState setEntryAction(StateEntryAction action) {
            mEntryAction = action;
            return this;
        }

        int getExpectedMsg() {
            return mExpectedMsg;
        }
    }

    StateMachine(int initialState, int deviceId, Handler clientHandler) {
        super("Mesh:StateMachine");
        mInitialState = initialState;
        mCurrentState = initialState;
        mDeviceId = deviceId;
        mClientHandler = clientHandler;
    }

    protected abstract int getEvent(Packet in);

    protected abstract void modifyPacketForResend(Packet packet);

    abstract void onTransactionTimeout();

    TransactionState newTransactionState(int stateId, String name) {
        // A state made without an expected message gets 0.
        return newTransactionState(stateId, name, 0);
    }

    TransactionState newTransactionState(int stateId, String name, int expectedMsg) {
        TransactionState state = new TransactionState(name, expectedMsg);
        mStates.put(stateId, state);
        return state;
    }

    Handler getClientHandler() {
        return mClientHandler;
    }

    int getDeviceId() {
        return mDeviceId;
    }

    int getCurrentState() {
        return mCurrentState;
    }

    TransactionState getCurrentTransactionState() {
        return mStates.get(mCurrentState);
    }

    int getExpectedResponseOpcode() {
        return mExpectedResponseOpcode;
    }

    void setResendEnabled(boolean enabled) {
        mResendEnabled = enabled;
    }

    void setState(int state) {
        // The state changes even when nothing is registered for it; in that case no entry action
        // runs.
        mCurrentState = state;
        TransactionState transactionState = mStates.get(state);
        if (transactionState != null) {
            Log.d(TAG, "Device " + mDeviceId + " enters " + transactionState.mName);
            if (transactionState.mEntryAction != null) {
                transactionState.mEntryAction.process(mStateData);
            }
        }
    }

    void transactionComplete() {
        // Keeps MESSAGE_MACHINE_READY to once per transaction when a reply and a timeout both try
        // to end it.
        if (mComplete) {
            return;
        }
        mComplete = true;
        // Cancels any pending timeout so it cannot fire into the next transaction.
        handler().removeCallbacks(mTimeout);
        mCurrentState = mInitialState;
        // Tells the layer which device id the machine has finished with, so the machine can be
        // handed out again.
        Message ready = Message.obtain(mClientHandler, UpperProtocolLayer.MESSAGE_MACHINE_READY);
        Bundle data = new Bundle();
        data.putInt(UpperProtocolLayer.KEY_DEVICE_ID, mDeviceId);
        ready.setData(data);
        ready.sendToTarget();
    }

    /**
     * Readies a released machine for a transaction with another id.
     */
    void reset(final int deviceId) {
        // Posted, so it runs after any events still queued for the previous device.
        handler().post(new Runnable() {
            @Override
            public void run() {
                mDeviceId = deviceId;
                mCurrentState = mInitialState;
                mStateData = null;
                mLastPacket = null;
                mResendEnabled = true;
                mComplete = false;
            }
        });
    }

    /**
     * Sends packet, then enters nextState with stateData as the transaction's state data.
     */
    void sendPacket(final Packet packet, final int nextState, final int expectedResponse, final Bundle stateData) {
        handler().post(new Runnable() {
            @Override
            public void run() {
                // Cleared so the events of this new transaction are processed.
                mComplete = false;
                mStateData = stateData;
                mExpectedResponseOpcode = expectedResponse;
                // Transmit comes first, then the entry action with the new state data.
                // awaitNextEvent completes at once if nextState is the initial state.
                transmit(packet);
                setState(nextState);
                awaitNextEvent();
            }
        });
    }

    void receivePacket(final Packet packet) {
        handler().post(new Runnable() {
            @Override
            public void run() {
                if (mComplete) {
                    return;
                }
                int event = getEvent(packet);
                // Example: a reply whose event equals the expected opcode ends the transaction;
                // any other event is ignored while the timeout keeps running.
                if (mCurrentState == STATE_SINGLE_RESPONSE) {
                    if (event == mExpectedResponseOpcode) {
                        McpMessageProcessor.processEvent(event, mClientHandler, packet);
                        transactionComplete();
                    }
                    return;
                }
                TransactionState state = mStates.get(mCurrentState);
                StateAction action = state == null ? null : state.mActions.get(event);
                // An event with no action is ignored, and a running timeout keeps its deadline.
                if (action == null) {
                    // An unexpected packet does not start a transaction.
                    if (mCurrentState == mInitialState) {
                        transactionComplete();
                    }
                    return;
                }
                // The timeout is cancelled only for a handled event, so ignored packets never
                // extend the wait.
                handler().removeCallbacks(mTimeout);
                // If the action moves the machine back to the initial state through setState,
                // awaitNextEvent below completes the transaction.
                Packet out = action.process(packet, mStateData);
                if (out != null) {
                    transmit(out);
                }
                awaitNextEvent();
            }
        });
    }

    private void transmit(Packet packet) {
        mLastPacket = packet;
        // Each new packet restarts the resend count.
        mResends = 0;
        MTL.getInstance().transmitPacket(packet);
    }

    private void awaitNextEvent() {
        // An action may already have completed the transaction.
        if (mComplete) {
            return;
        }
        if (mCurrentState == mInitialState) {
            transactionComplete();
        } else {
            // Removing before posting keeps exactly one timeout pending.
            handler().removeCallbacks(mTimeout);
            handler().postDelayed(mTimeout, RESPONSE_TIMEOUT_MS);
        }
    }

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            if (mComplete) {
                return;
            }
            // With resends off or nothing sent yet, the machine goes straight to timeout handling.
            if (mResendEnabled && mLastPacket != null && mResends < MAX_RESENDS) {
                mResends++;
                modifyPacketForResend(mLastPacket);
                MTL.getInstance().transmitPacket(mLastPacket);
                // Reposts itself for the next wait; mResends caps the number of repeats.
                handler().postDelayed(this, RESPONSE_TIMEOUT_MS);
            } else {
                onTransactionTimeout();
                transactionComplete();
            }
        }
    };

    /**
     * Synchronized and lazy because the first caller may be on another thread; getLooper waits
     * until the started thread has its Looper.
     */
    private synchronized Handler handler() {
        if (mHandler == null) {
            mHandler = new Handler(getLooper());
        }
        return mHandler;
    }
}
