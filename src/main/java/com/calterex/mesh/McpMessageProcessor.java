package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Turns MCP response packets into client messages. Each processor is registered in a static table
 * under its opcode, or opcode and subcode, and copies its listed fields from the packet into a
 * Bundle.
 */
final class McpMessageProcessor
{
    private final static String TAG = "Mesh: McpMessageProcessor"; 
    /**
     * Shared by all instances. Registering a key a second time replaces the earlier processor.
     */
    private static HashMap<Integer, McpMessageProcessor> mProcessors = new HashMap<Integer, McpMessageProcessor>();
    private ArrayList<Field> mFields = new ArrayList<Field>();

    private int mResponseMessage;
    private int mResponseLength;

    enum FieldType
    {
        UNKNOWN,
        INT,
        LONG,
        BYTE_ARRAY,
        BYTE,
        BOOLEAN
    }

    /**
     * Creates a new MCP message processor with only the opcode, for messages with
     * no parameters
     *
     * @param opcode
     * @param responseMessage
     */
    static McpMessageProcessor newProcessor(byte opcode, int responseMessage)
    {
        McpMessageProcessor processor = new McpMessageProcessor();
        processor.mResponseMessage = responseMessage;
        // Minimum data length before any fields. Each addField adds its length to this.
        processor.mResponseLength = MCP.HEADER.LENGTH;

        // Keys are unsigned, so an opcode of (byte)0x80 is stored as 128, not -128.
        mProcessors.put(opcode & 0xFF, processor);

        return processor;
    }

    /**
     * Creates a new MCP message processor with both opcode and subcode, for messages with
     * no parameters
     *
     * @param opcode
     * @param subCode
     * @param responseMessage
     */
    static McpMessageProcessor newProcessor(byte opcode, byte subCode, int responseMessage)
    {
        McpMessageProcessor processor = new McpMessageProcessor();
        processor.mResponseMessage = responseMessage;
        processor.mResponseLength = MCP.HEADER.LENGTH;

        // Opcode is placed in bits 15:8 and subcode in bits 7:0, so that combining them
        // won't cause collisions
        int op = (opcode & 0xFF) << 8 | subCode & 0xFF;

        mProcessors.put(op, processor);

        return processor;
    }

    static McpMessageProcessor getProcessor(final int opcode)
    {
        // Returns null when nothing is registered for this key.
        return mProcessors.get(opcode);
    }

    /**
     * Finds the appropriate processor for an opcode, and calls it.
     *
     * @return true if processor was found and invoked.
     */
    static boolean processEvent(final int event, final Handler targetHandler, final Packet packet)
    {
        boolean ret = false;

        if (mProcessors.containsKey(event)) {
            // Check that packet contains at least minimum required fields
            McpMessageProcessor processor = mProcessors.get(event);
            // The required length is 8 plus the sum of the field lengths; field offsets are not
            // counted. Two fields of length 2 and 4 require 14 bytes.
            if (packet.getDataLength() < processor.mResponseLength) {
                Log.e(TAG, "MCP packet with opcode " + String.format("0x%x", event) +
                        " is too short");
            } else {
                mProcessors.get(event).process(targetHandler, packet);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Adds a field to the packet
     */
    McpMessageProcessor addField(FieldType type, int offset, int length, String name)
    {
        // Returns this so that calls can be chained. Fields added here are read reversed.
        mFields.add(new Field(type, offset, length, name));
        mResponseLength += length;
        return this;
    }

    /**
     * Adds a field to the packet
     */
    McpMessageProcessor addField(FieldType type, int offset, int length, String name,
            boolean reverse)
    {
        mFields.add(new Field(type, offset, length, name, reverse));
        mResponseLength += length;
        return this;
    }

    /**
     * Creates a message to be returned to the client, and places the data in it
     */
    void process(final Handler targetHandler, final Packet packet)
    {
        Message message = targetHandler.obtainMessage(mResponseMessage);

        // A processor with no fields sends the message with no data, so it has no DEVICEID either.
        if (mFields.size() > 0) {
            Bundle bundle = new Bundle();

            // All MCP messages have device ID at the same position
            int deviceId = packet.getIntField(MCP.HEADER.OFFSET_SRC_ADDR, MCP.HEADER.SRC_ADDR_LENGTH, true);
            // This is put before the fields, so a field named "DEVICEID" overwrites it.
            bundle.putInt("DEVICEID", deviceId);

            for (Field field : mFields) {
                switch (field.type) {
                    case INT:
                        bundle.putInt(field.name, packet.getIntField(field.offset, field.length,
                                field.reverse));
                        break;

                    case LONG:
                        bundle.putLong(field.name, packet.getLongField(field.offset, field.length,
                                field.reverse));
                        break;

                    case BYTE_ARRAY:
                        bundle.putByteArray(field.name, packet.getArrayField(field.offset,
                                field.length, field.reverse));
                        break;

                    case BYTE:
                        // BYTE reads one byte and ignores the field length. That length still
                        // counts toward the minimum packet length.
                        bundle.putByte(field.name, packet.getByteField(field.offset));
                        break;

                    case BOOLEAN:
                        // The byte is signed, so only 0x01 to 0x7F read as true.
                        bundle.putBoolean(field.name, packet.getByteField(field.offset) > 0);
                        break;

                    // Unknown fields are skipped, but their length still raises the minimum packet
                    // length.
                    case UNKNOWN:
                    default:
                        break;
                }
            }
            message.setData(bundle);
        }
        // Sent whether or not any fields were added.
        message.sendToTarget();
    }

    /**
     * @return The expected response message ID for this processor
     */
    int getResponseMessage()
    {
        return mResponseMessage;
    }

    private class Field
    {
        public int offset;
        public int length;
        public FieldType type;
        public String name;
        public boolean reverse = true;

        public Field(FieldType type, int offset, int length, String name)
        {
            this.type = type;
            this.offset = offset;
            this.length = length;
            this.name = name;
        }

        public Field(FieldType type, int offset, int length, String name, boolean reverse)
        {
            this.type = type;
            this.offset = offset;
            this.length = length;
            this.name = name;
            this.reverse = reverse;
        }
    }
}
