/*
 * Runs the MCP transactions for one device, turning incoming packets into reply packets and client
 * Handler messages. The constructor registers each state with the opcode events it accepts and the
 * action that handles them, and getEvent folds extended opcodes into two-byte events so they match
 * those registrations. Outgoing data is read from the "DATASTREAM" byte array in the state bundle
 * and sent either as acknowledged stream chunks (DATA_STREAM, then FLUSH_END_SENT) or as timed
 * blocks with no acknowledgement (DATA_BLOCK). An incoming stream is tracked through
 * mExpectedDataSqn, which FlushRxAction sets and DataStreamRxAction advances by each accepted
 * payload's length.
 */
package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class McpStateMachine extends StateMachine
{
    private final static String TAG = "Mesh:McpStateMachine";  

    static final int STATE_IDLE = 2;
    static final int STATE_DATA_STREAM = 3;
    static final int STATE_DATA_BLOCK = 4;
    static final int STATE_DATA_STREAM_RX = 5;
    static final int STATE_DATA_FLUSH_RX = 6;
    static final int STATE_FLUSH_END_SENT = 7;
    static final int STATE_CONFIG_GET_INFO = 8;

    // This is used to space out the sending of MCP blocks
    private final static int DATA_BLOCK_SEND_DELAY_MS = 500;

    /**
     * Byte offset into the outgoing DATASTREAM array of the next chunk; zeroed on stream entry, on
     * block entry and in reset.
     */
    private int mStreamDataPointer;
    /**
     * Byte offset that the next incoming stream packet must carry to be accepted; set by
     * FlushRxAction, advanced by DataStreamRxAction and zeroed in reset.
     */
    private int mExpectedDataSqn;

    private final StateAction mFlushRxAction = new FlushRxAction();
    private final StateAction mDataStreamRxAction = new DataStreamRxAction();
    private final StateAction mDataBlockRxAction = new DataBlockRxAction();
    private final StateAction mDataStreamAction = new DataStreamAction();
    private final StateEntryAction mDataStreamEntryAction = new DataStreamEntryAction();
    private final StateEntryAction mDataBlockEntryAction = new DataBlockEntryAction();
    private final StateAction mFlushEndAckAction = new FlushEndAckAction();
    private final StateAction mGetInfoAction = new GetInfoAction();

    private final class FlushRxAction extends StateAction
    {
        @Override
        Packet process(final Packet in, final Bundle state)
        {
            // The sequence field is two bytes at offset 8, and the 10-byte opcode 114 reply echoes
            // it back.
            int sqn = in.getIntField(8, 2, true);
            Packet out = MCP.getInstance().makeMcpPacket(10,
                    (byte)114, MCP.LOCAL_ADDR, getDeviceId());
            out.putField(sqn, 8, 2, true);

            // A non-zero sequence at or past the expected offset closes the stream; a zero or
            // lower sequence starts a new receive from that offset.
            if (sqn != 0 && sqn >= mExpectedDataSqn) {
                if (mExpectedDataSqn == sqn) {
                    transactionComplete();

                    // Message 216 tells the client that the incoming stream ended with every byte
                    // up to the flush received.
                    Message message = Message.obtain(getClientHandler(), 216);
                    Bundle bundle = new Bundle();
                    bundle.putInt("DEVICEID", getDeviceId());
                    message.setData(bundle);
                    message.sendToTarget();
                } else {
                    transactionComplete();
                    // The flush is ahead of the received data, so the transaction ends and no
                    // acknowledgement is sent.
                    out = null;
                }
            } else {
                setState(STATE_DATA_STREAM_RX);
                mExpectedDataSqn = sqn;
            }
            return out;
        }
    }

    private final class DataStreamRxAction extends StateAction
    {
        @Override
        Packet process(final Packet in, final Bundle state)
        {
            int sqn = in.getIntField(8, 2, true);
            // Example: with 0 expected, a packet with sequence 0 and 8 payload bytes is delivered
            // and moves the expectation to 8. A packet with any other sequence is dropped, and the
            // acknowledgement repeats the offset still expected.
            if (sqn == mExpectedDataSqn) {
                byte[] data = in.getArrayField(10, in.getDataLength() - 10, false);
                Message message = Message.obtain(getClientHandler(), 214);
                Bundle bundle = new Bundle();
                mExpectedDataSqn += data.length;
                bundle.putByteArray("DATA", data);
                bundle.putInt("DATASQN", sqn);
                bundle.putInt("DEVICEID", getDeviceId());
                message.setData(bundle);
                message.sendToTarget();
            }

            // An acknowledgement carrying the next expected offset is returned for every packet,
            // accepted or not.
            Packet out = MCP.getInstance().makeMcpPacket(10,
                        (byte)114, MCP.LOCAL_ADDR, getDeviceId());
            out.putField(mExpectedDataSqn, 8, 2, true);

            return out;
        }
    }

    private final class DataBlockRxAction extends StateAction
    {
        @Override
        Packet process(final Packet in, final Bundle state)
        {
            // Block packets have no sequence field, so the payload starts straight after the
            // 8-byte header.
            byte[] data = in.getArrayField(8, in.getDataLength() - 8, false);
            Message message = Message.obtain(getClientHandler(), 215);
            Bundle bundle = new Bundle();
            bundle.putByteArray("DATA", data);
            bundle.putInt("DEVICEID", getDeviceId());
            message.setData(bundle);
            message.sendToTarget();

            // Each received block is its own transaction and gets no reply.
            transactionComplete();
            return null;
        }
    }

    private class DataStreamEntryAction extends StateEntryAction
    {
        @Override
        void process(final Bundle state)
        {
            // Reset the data stream pointer to the start of the data
            mStreamDataPointer = 0;

            // Disable resending of packets while streaming
            setResendEnabled(false);
        }
    }

    private class DataStreamAction extends StateAction
    {
        @Override
        Packet process(final Packet in, final Bundle state)
        {
            Packet out;

            // The data to send comes from the state bundle; without it the transaction ends with
            // no packet.
            if (state != null && state.containsKey("DATASTREAM")) {
                byte[] data = state.getByteArray("DATASTREAM");
                int deviceId = getDeviceId();
                // The peer's acknowledgement carries the offset of the next byte it expects, so
                // chunks resume from wherever the peer reports.
                int nesn = in.getIntField(8, 2, true);
                if (nesn < data.length) {
                    mStreamDataPointer = nesn;
                    // Example: with 20 bytes of data and an acknowledgement of 16, the chunk holds
                    // min(4, 8) = 4 bytes in a 14-byte packet.
                    int nextDataBlockLength = Math.min(data.length - mStreamDataPointer, 8);

                    out = MCP.getInstance().makeMcpPacket(nextDataBlockLength + 10,
                            (byte)113, MCP.LOCAL_ADDR, deviceId);
                    out.putField(mStreamDataPointer, 8, 2, true);
                    out.putField(data, mStreamDataPointer, 10, nextDataBlockLength, false);

                } else {
                    // Once the peer has acknowledged every byte, a 10-byte opcode 112 packet marks
                    // the end of the stream and the state waits for its acknowledgement.
                    out = MCP.getInstance().makeMcpPacket(10, (byte)112, MCP.LOCAL_ADDR, deviceId);
                    in.putField(0, 8, 2, true);
                    setState(STATE_FLUSH_END_SENT);
                }
            } else {
                Log.e(TAG, "Failed to get state data!");
                out = null;
                transactionComplete();
            }
            return out;
        }
    }

    /**
     * Sends every block from the entry action and blocks the calling thread while doing so.
     * The first block goes at once; every later block waits DATA_BLOCK_SEND_DELAY_MS.
     */
    private class DataBlockEntryAction extends StateEntryAction
    {
        @Override
        void process(final Bundle state)
        {
            // Disable resending of packets while sending data blocks
            setResendEnabled(false);
            byte[] data = state.getByteArray("DATASTREAM");
            mStreamDataPointer = 0;
            while(mStreamDataPointer < data.length) {
                if (mStreamDataPointer > 0) {
                    try {
                        Thread.sleep(DATA_BLOCK_SEND_DELAY_MS);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Sleep failed");
                    }
                }

                // Example: 25 bytes go as blocks of 10, 10 and 5, with two waits of 500 ms between
                // them.
                int nextDataBlockLength = Math.min(data.length - mStreamDataPointer, 10);
                // The payload follows the 8-byte header and ends the packet.
                Packet out = MCP.getInstance().makeMcpPacket(nextDataBlockLength + 8,
                        (byte)115,
                        MCP.LOCAL_ADDR, getDeviceId());
                out.putField(data, mStreamDataPointer, 8, nextDataBlockLength, false);
                MTL.getInstance().transmitPacket(out);

                // The pointer moves by the full block size; after the last, shorter block it
                // passes data.length and the loop stops.
                mStreamDataPointer += 10;
            }

            // End the transaction after all data blocks have been sent
            transactionComplete();
            // Message 213 tells the client the outgoing data has been sent; FlushEndAckAction
            // sends the same message after a stream.
            Message.obtain(getClientHandler(), 213)
                    .sendToTarget();
        }
    }

    private class FlushEndAckAction extends StateAction
    {
        @Override
        Packet process(final Packet in, final Bundle state)
        {
            int nesn = in.getIntField(8, 2, true);
            // Only an acknowledgement of 0 ends the stream; any other value leaves the state
            // waiting.
            if (nesn == 0) {
                transactionComplete();
                Message.obtain(getClientHandler(), 213)
                        .sendToTarget();
            }
            return null;
        }
    }

    private class GetInfoAction extends StateAction
    {
        @Override
        Packet process(final Packet in, final Bundle state)
        {
            // The byte at offset 8 selects which device information follows, matched against
            // ConfigModelApi.DeviceInfo ordinals.
            byte infoType = in.getByteField(8);
            Bundle bundle = new Bundle();
            bundle.putInt("DEVICEID", in.getIntField(MCP.HEADER.OFFSET_SRC_ADDR, MCP.HEADER.SRC_ADDR_LENGTH, true));
            bundle.putByte("DEVICEINFO", infoType);

            // This layout is VID in bytes 9–10, PID in bytes 11–12 and version in bytes 13–16.
            if (infoType == (byte)ConfigModelApi.DeviceInfo.VID_PID_VERSION.ordinal()) {
                byte[] vidBytes = in.getArrayField(9, 2, true);
                byte[] pidBytes = in.getArrayField(11, 2, true);
                byte[] versionBytes = in.getArrayField(13, 4, true);
                bundle.putByteArray("VIDINFORMATION", vidBytes);
                bundle.putByteArray("PIDINFORMATION", pidBytes);
                bundle.putByteArray("VERSIONINFORMATION", versionBytes);
            }
            else {
                long infoBytes;
                if (infoType == (byte)ConfigModelApi.DeviceInfo.APPERANCE.ordinal()) {
                    // Appearance is a 3-byte value starting at offset 9; every other info type is
                    // read as 8 bytes.
                    infoBytes = in.getLongField(9, 3, true);
                    bundle.putLong("DEVICEINFORMATION", infoBytes);
                }
                else {
                    infoBytes = in.getLongField(9, 8, true);
                    bundle.putLong("DEVICEINFORMATION", infoBytes);
                }
            }

            transactionComplete();
            Message message = Message.obtain(getClientHandler(), 210);
            message.setData(bundle);
            message.sendToTarget();

            return null;
        }
    }

    McpStateMachine(final int deviceId, final Handler clientHandler)
    {
        super(STATE_IDLE, deviceId, clientHandler);

        // While idle, the machine accepts the start of an incoming flush, a data block or stream
        // data from the peer.
        newTransactionState(STATE_IDLE, "MCP: IDLE")
                .addActionForEvent((byte)112, mFlushRxAction)
                .addActionForEvent((byte)115, mDataBlockRxAction)
                .addActionForEvent((byte)113, mDataStreamRxAction);

        // Outgoing streaming waits for opcode 114 acknowledgements; its entry action resets the
        // pointer and turns resending off.
        newTransactionState(STATE_DATA_STREAM, "MCP:DATASTREAM")
                .addActionForEvent((byte)114, mDataStreamAction)
                .setEntryAction(mDataStreamEntryAction);

        // Block sending has no event actions because its entry action sends every block itself.
        newTransactionState(STATE_DATA_BLOCK, "MCP:DATABLOCK")
                .setEntryAction(mDataBlockEntryAction);

        newTransactionState(STATE_FLUSH_END_SENT, "MCP:FLUSH END")
                .addActionForEvent((byte)114, mFlushEndAckAction);

        // The 210 passed here is the same client message id that GetInfoAction sends.
        newTransactionState(STATE_CONFIG_GET_INFO, "MCP:CONFIG GET INFO", 210)
                .addActionForEvent((byte)12, mGetInfoAction);

        // During an incoming stream, further stream data and the closing flush are handled; data
        // blocks are not.
        newTransactionState(STATE_DATA_STREAM_RX, "MCP: STREAM RX")
                .addActionForEvent((byte)112, mFlushRxAction)
                .addActionForEvent((byte)113, mDataStreamRxAction);
    }

    @Override
    void reset(final int deviceId)
    {
        super.reset(deviceId);

        // Both offsets are zeroed so a new transaction does not start from a previous stream's
        // position.
        mStreamDataPointer = 0;
        mExpectedDataSqn = 0;
    }

    /**
     * Overridden to fill in middle byte for extended opcodes.
     */
    @Override
    protected int getEvent(final Packet in)
    {
        int ret = 0;
        int opcode = in.getByteField(MCP.HEADER.OFFSET_OPCODE);

        // Bit 7 of the opcode byte marks an extended opcode: the opcode and the byte after it are
        // then read together as one two-byte event; any other opcode is the event by itself.
        if ((opcode & 0xFF & (1 << 7)) == 1 << 7) {
            ret = in.getIntField(MCP.HEADER.OFFSET_OPCODE, 2, false);
        } else {
            ret = opcode;
        }
        return ret;
    }

    /**
     * Overridden to update the sequence numbers on all packets
     */
    @Override
    protected void modifyPacketForResend(final Packet packet)
    {
        MCP mcp = MCP.getInstance();
        // Each resent packet gets a fresh sequence number from MCP, written into its header.
        int seqNo = (int) mcp.getNextSequenceNo();
        packet.putField(seqNo, MCP.HEADER.OFFSET_SQN, MCP.HEADER.SQN_LENGTH, true);
    }

    @Override
    void onTransactionTimeout()
    {
        // In the single-response state, the client is told which response message timed out, taken
        // from the processor registered for the expected opcode; in any other state it gets the
        // current transaction state's expected message instead.
        if (getCurrentState() == STATE_SINGLE_RESPONSE) {
            McpMessageProcessor processor =
                    McpMessageProcessor.getProcessor(getExpectedResponseOpcode());
            int response = processor.getResponseMessage();
            // the expected message is the messageID of processor
            // this will make sure that Model can differentiate what type of message has
            // timeout and can alert the user properly
            Bundle bundle = new Bundle();
            Message message = Message.obtain(getClientHandler(), 201);
            bundle.putInt("EXPECTEDMESSAGE", response);
            message.setData(bundle);
            message.sendToTarget();
        } else {
            Bundle bundle = new Bundle();
            Message message = Message.obtain(getClientHandler(), 201);
            bundle.putInt("EXPECTEDMESSAGE", getCurrentTransactionState().getExpectedMsg());
            message.setData(bundle);
            message.sendToTarget();
        }
    }
}
