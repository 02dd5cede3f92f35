/*
 * Routes mesh packets between callers and a pool of at most ten StateMachine workers. The send and
 * receive methods pack the packet, an id from getUniqueTxId or getUniqueRxId, the next state, any
 * expected response opcode and any state data into a Bundle, then post it to mLocalHandler. The
 * handler drops filtered packets, hands each packet to the busy machine for its id, or takes a
 * machine from the pool, and queues the work when none is free. A MESSAGE_MACHINE_READY message
 * returns a machine to the idle list and starts at most one waiting transaction. Any other message
 * code is passed on to the client handler set by start(Handler).
 */
package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class UpperProtocolLayer extends Thread {
    /**
     * Caps how many StateMachine instances are ever created; once all ten are busy, new
     * transactions wait in mWaitingPackets.
     */
    private static final int MAX_THREADS = 10;
    private static final String TAG = "Mesh:UPPERLAYER";
    static final int MESSAGE_MACHINE_READY = 3;
    static final int MESSAGE_RECEIVE_PACKET = 1;
    static final int MESSAGE_SEND_PACKET = 2;
    static final String KEY_DEVICE_ID = "DEVICEID";
    private static final String KEY_PACKET = "PACKET";
    private static final String KEY_EXPECTED_RESPONSE = "EXPECTEDRSP";
    private static final String KEY_STATE_ID = "STATEID";
    private static final String KEY_STATE_DATA = "STATEDATA";
    
    /**
     * Built with the default Handler constructor, so its messages run on the looper of the thread
     * that constructs the layer.
     */
    final Handler mLocalHandler;
    Handler mClientHandler = null;
    
    /**
     * When false, a received packet whose id has no busy machine is accepted only while no machine
     * is busy; otherwise it is discarded, not queued.
     */
    private boolean mParallelTransactionsEnabled = false;
    
    /**
     * Idle machines, reused from index 0 after reset(id).
     */
    private ArrayList<StateMachine> mAvailableMachines = new ArrayList<StateMachine>(10);
    /**
     * Busy machines keyed by transaction id, so each id has at most one machine working on it.
     */
    private HashMap<Integer, StateMachine> mBusyMachines = new HashMap<Integer, StateMachine>(10);
    /**
     * Waiting transactions in arrival order; MESSAGE_MACHINE_READY scans it from the front.
     */
    private ArrayList<NewTransaction> mWaitingPackets = new ArrayList<NewTransaction>();
    /**
     * Counts machines created so far; the shown code only ever increments it.
     */
    private int mNumMachines = 0;
    
    /**
     * Makes super.start() run once even if start(Handler) is called again; a repeat call still
     * replaces mClientHandler.
     */
    private AtomicBoolean mStarted = new AtomicBoolean(false);
    
    private enum OperationType {
        SEND,
        RECEIVE
    }
    
    /**
     * Any message code other than the three MESSAGE_ values reaches the handler's default branch
     * and is forwarded unchanged to the client handler.
     */
    static final int MASP_MESSAGE_START = 100;
    static final int MCP_MESSAGE_START = 200;
    
    UpperProtocolLayer(boolean enableParallelTransactions) {
        mLocalHandler = new ProtocolMessageHandler(this);
        mParallelTransactionsEnabled = enableParallelTransactions;
    }
    
    abstract boolean packetShouldBeDropped(Packet packet);
    
    /**
     * By default the bytes pass through unchanged, and decryptPacket does nothing; subclasses may
     * override both.
     */
    byte[] encryptPacket(byte[] packetData) throws CryptoFailedException {
        return packetData;
    }
    
    void decryptPacket(byte[] packetData) throws CryptoFailedException {
        return;
    }
    
    /**
     * Received packets are matched to machines by this id, so a reply reaches the machine that
     * sent a request only if its rx id equals the request's tx id.
     */
    abstract int getUniqueRxId(Packet packet);
    
    abstract int getUniqueTxId(Packet packet);
    
    void start(Handler clientHandler) {
        mClientHandler = clientHandler;
        if (mStarted.compareAndSet(false, true))
            super.start();
    }
    
    public void run() {
        Looper.prepare();
        Looper.loop();
    }
    
    /**
     * The id is computed on the caller's thread, before posting; routing happens later on the
     * handler's looper.
     */
    void processReceivedPacket(Packet packet) {
        Message recvMessage = Message.obtain(mLocalHandler, MESSAGE_RECEIVE_PACKET);
        Bundle messageBundle = new Bundle();
        messageBundle.putInt(KEY_DEVICE_ID, getUniqueRxId(packet));
        messageBundle.putParcelable(KEY_PACKET, packet);
        recvMessage.setData(messageBundle);
        recvMessage.sendToTarget();
    }
    
    /**
     * No expected response is stored, so the machine is given 0 as the expected opcode.
     */
    void sendPacket(Packet packet, int nextState) {
        Message sendMessage = Message.obtain(mLocalHandler, MESSAGE_SEND_PACKET);
        Bundle messageBundle = new Bundle();
        int txid = getUniqueTxId(packet);
        messageBundle.putInt(KEY_DEVICE_ID, txid);
        messageBundle.putParcelable(KEY_PACKET, packet);
        messageBundle.putInt(KEY_STATE_ID, nextState);
        sendMessage.setData(messageBundle);
        sendMessage.sendToTarget();
    }
    
    /**
     * The handler reads KEY_EXPECTED_RESPONSE only when nextState equals
     * StateMachine.STATE_SINGLE_RESPONSE; for any other state the machine receives 0.
     */
    void sendPacketExpectingResponse(Packet packet, int nextState, int expectedResponseOpcode) {
        Message sendMessage = Message.obtain(mLocalHandler, MESSAGE_SEND_PACKET);
        Bundle messageBundle = new Bundle();
        int txid = getUniqueTxId(packet);
        messageBundle.putInt(KEY_DEVICE_ID, txid);
        messageBundle.putParcelable(KEY_PACKET, packet);
        messageBundle.putInt(KEY_STATE_ID, nextState);
        messageBundle.putInt(KEY_EXPECTED_RESPONSE, expectedResponseOpcode);
        sendMessage.setData(messageBundle);
        sendMessage.sendToTarget();
    }
    
    void sendPacket(Packet packet, int nextState, Bundle stateData) {
        Message sendMessage = Message.obtain(mLocalHandler, MESSAGE_SEND_PACKET);
        Bundle messageBundle = new Bundle();
        int txid = getUniqueTxId(packet);
        messageBundle.putInt(KEY_DEVICE_ID, txid);
        messageBundle.putParcelable(KEY_PACKET, packet);
        messageBundle.putInt(KEY_STATE_ID, nextState);
        messageBundle.putBundle(KEY_STATE_DATA, stateData);
        sendMessage.setData(messageBundle);
        sendMessage.sendToTarget();
    }
    
    void sendPacketSingleResponse(Packet packet, int expectedResponseOpcode) {
        Message sendMessage = Message.obtain(mLocalHandler, MESSAGE_SEND_PACKET);
        Bundle messageBundle = new Bundle();
        int txid = getUniqueTxId(packet);
        messageBundle.putInt(KEY_DEVICE_ID, txid);
        messageBundle.putParcelable(KEY_PACKET, packet);
        messageBundle.putInt(KEY_STATE_ID, StateMachine.STATE_SINGLE_RESPONSE);
        messageBundle.putInt(KEY_EXPECTED_RESPONSE, expectedResponseOpcode);
        sendMessage.setData(messageBundle);
        sendMessage.sendToTarget();
    }
    
    void sendPacketSingleResponse(Packet packet, byte opcode, byte subcode) {
        // Masking stops sign extension; opcode 0x82 and subcode 0x05 give 0x8200 | 0x05 = 0x8205,
        // whereas unmasked 0x82 would widen to 0xFFFFFF82.
        int responseOpcode = ((opcode & 0xFF) << 8) | (subcode & 0xFF);
        sendPacketSingleResponse(packet, responseOpcode);
    }
    
    private static class ProtocolMessageHandler extends Handler {
        /**
         * Holds the layer weakly so that pending messages do not keep it reachable.
         */
        private final WeakReference<UpperProtocolLayer> mParent;
        
        ProtocolMessageHandler(UpperProtocolLayer protocolManager) {
            mParent = new WeakReference<UpperProtocolLayer>(protocolManager);
        }
        
        public void handleMessage(Message msg) {
            int id;
            Packet packet;
            int nextState;
            int responseOpcode;
            Bundle stateData;
            
            switch (msg.what) {
            case MESSAGE_RECEIVE_PACKET:
                id = msg.getData().getInt(KEY_DEVICE_ID);
                packet = msg.getData().getParcelable(KEY_PACKET);
                
                if (packet != null) {
                    // Filtered packets are dropped before any machine lookup, so they neither
                    // reach a busy machine nor take a new one.
                    if (mParent.get().packetShouldBeDropped(packet))
                        return;
                    
                    if (mParent.get().mBusyMachines.containsKey(id)) { // busy machine
                        mParent.get().mBusyMachines.get(id).receivePacket(packet);
                    } else if (mParent.get().mParallelTransactionsEnabled ||
                            mParent.get().mBusyMachines.isEmpty()){ // allocate a machine
                        // A receive-started machine gets next state 0, expected response 0 and no
                        // state data.
                        mParent.get().assignMachineOrQueue(OperationType.RECEIVE, id, packet, 0, 0, null);
                    }
                }
                break;
            case MESSAGE_SEND_PACKET:
                id = msg.getData().getInt(KEY_DEVICE_ID);
                packet = msg.getData().getParcelable(KEY_PACKET);
                nextState = msg.getData().getInt(KEY_STATE_ID);
                // These defaults apply unless the bundle says otherwise.
                responseOpcode = 0;
                stateData = null;
                
                if (nextState == StateMachine.STATE_SINGLE_RESPONSE) {
                    responseOpcode = msg.getData().getInt(KEY_EXPECTED_RESPONSE);
                }
                
                if (msg.getData().containsKey(KEY_STATE_DATA)) {
                    stateData = msg.getData().getBundle(KEY_STATE_DATA);
                }
                
                if (packet != null) {
                    // A send whose id already has a busy machine is queued rather than handed to
                    // that machine, so each id runs one transaction at a time.
                    if (!mParent.get().mBusyMachines.containsKey(id)) { // allocate a machine
                        mParent.get().assignMachineOrQueue(OperationType.SEND, id, packet, nextState, responseOpcode, stateData);
                    } else { // queue packet
                        mParent.get().queueNewTransaction(OperationType.SEND, id, packet, nextState, responseOpcode, stateData);
                    }
                }
                
                break;
            case MESSAGE_MACHINE_READY:
                id = msg.getData().getInt(KEY_DEVICE_ID);
                // A ready message for an id with no busy machine frees nothing, but the waiting
                // list is still checked.
                if (mParent.get().mBusyMachines.containsKey(id)) {
                    StateMachine machine = mParent.get().mBusyMachines.remove(id);
                    mParent.get().mAvailableMachines.add(machine);
                }
                
                // At most one waiting transaction is taken per release: the first receive (given
                // to its id's machine if that id is busy by now, as on arrival), or the first send
                // whose id has no busy machine.
                if (!mParent.get().mWaitingPackets.isEmpty()) {
                    // The index of the current item is tracked so it can be removed by position;
                    // each branch breaks straight after removing, so the for-each iterator never
                    // advances over a changed list.
                    int counter = 0;
                    for (NewTransaction newTransaction : mParent.get().mWaitingPackets) {
                        if (newTransaction.operation == OperationType.SEND) {
                            if (!mParent.get().mBusyMachines.containsKey(newTransaction.id)) {
                                mParent.get().mWaitingPackets.remove(counter);
                                mParent.get().assignMachineOrQueue(OperationType.SEND, newTransaction.id, newTransaction.packet, newTransaction.nextStateId, newTransaction.expectedResponse, newTransaction.stateData);
                                break;
                            }
                        } else if (newTransaction.operation == OperationType.RECEIVE) {
                            // A waiting receive is taken whatever the busy state of its id; if no
                            // machine can be had, assignMachineOrQueue appends it again at the end
                            // of the list.
                            mParent.get().mWaitingPackets.remove(counter);
                            if (mParent.get().mBusyMachines.containsKey(newTransaction.id)) {
                                mParent.get().mBusyMachines.get(newTransaction.id).receivePacket(newTransaction.packet);
                            } else {
                                mParent.get().assignMachineOrQueue(OperationType.RECEIVE, newTransaction.id, newTransaction.packet, newTransaction.nextStateId, newTransaction.expectedResponse, newTransaction.stateData);
                            }
                            break;
                        }
                        counter++;
                    }
                }
                
                break;
            default:
                // Relies on start(Handler) having set mClientHandler; the original data bundle
                // goes along with the same what code.
                Message msgToForward = Message.obtain(mParent.get().mClientHandler, msg.what);
                msgToForward.setData(msg.getData());
                msgToForward.sendToTarget();
                break;
            }
            
        }
    }
    
    /**
     * Snapshot of the arguments to assignMachineOrQueue, kept until a machine is free.
     */
    private class NewTransaction {
        OperationType operation;
        int id;
        Packet packet;
        int nextStateId;
        int expectedResponse;
        Bundle stateData;
        
        public NewTransaction(OperationType operation, int id, Packet packet, int nextStateId, int expectedResponse, Bundle stateData) {
            this.operation = operation;
            this.id = id;
            this.packet = packet;
            this.nextStateId = nextStateId;
            this.expectedResponse = expectedResponse;
            if (stateData != null)
                this.stateData = stateData;
        }
    }
    
    private void queueNewTransaction(OperationType operation, int id, Packet packet, int nextStateId, int expectedResponse, Bundle stateData) {
        NewTransaction newTransaction = new NewTransaction(operation, id, packet, nextStateId, expectedResponse, stateData);
        mWaitingPackets.add(newTransaction);
    }
    
    /**
     * Tries an idle machine first, then creates one while under MAX_THREADS, else queues. For
     * example, with ten machines all busy, an eleventh transaction waits until a
     * MESSAGE_MACHINE_READY frees one.
     */
    private void assignMachineOrQueue(OperationType operation, int id, Packet packet, int nextStateId, int expectedResponse, Bundle stateData) {
        StateMachine machine;
        
        if (!mAvailableMachines.isEmpty()) {
            machine = mAvailableMachines.get(0);
            mAvailableMachines.remove(0);
            machine.reset(id);
        } else if (mNumMachines < MAX_THREADS) {
            machine = getStateMachineInstance(id);
            machine.start();
            mNumMachines++;
        } else {
            queueNewTransaction(operation, id, packet, nextStateId, expectedResponse, stateData);
            return;
        }
        
        // Every caller first checks that this id has no busy machine, so the put never replaces a
        // running one.
        mBusyMachines.put(id, machine);
        if (operation == OperationType.SEND) {
            machine.sendPacket(packet, nextStateId, expectedResponse, stateData);
        } else if (operation == OperationType.RECEIVE) {
            machine.receivePacket(packet);
        }
    }
    
    /**
     * Called only while fewer than MAX_THREADS machines exist; the layer calls start() on the
     * result once and then reuses it through reset(id).
     */
    abstract StateMachine getStateMachineInstance(int id);

}
