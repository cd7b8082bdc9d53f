/*
 * Keeps a static table from MCP opcode to processor and turns received MCP packets into Handler
 * messages. Callers register a processor with registerOneByte (key is the byte) or registerTwoByte
 * (key is high << 8 | low), then chain addField to describe packet fields. Registration must come
 * before dispatch for that opcode. dispatch checks the packet against the processor's minimum
 * length and calls sendResponse. That method copies each described field into a Bundle under its
 * name and sends it with the registered message code.
 */
package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * MCP Message processor registers opcodes and a response processors for those opcodes. When a
 * packet is received and pre-processed by McpHandler, the packet matches one of the registered
 * opcodes and the registered response handler is invoked to send a Bundle to the calling process.
 *
 * @hide
 */
final class McpMessageProcessor {

    // reference to instances of McpMessageProcessor, indexed by opcode.
    private static HashMap<Integer, McpMessageProcessor> handlers =
        new HashMap<Integer, McpMessageProcessor>();

    // defines how field data should be treated and processed
    enum FieldType {
        UNKNOWN,
        INT,
        LONG,
        BYTE_ARRAY,
        BYTE,
        BOOLEAN
    }

    // packet field descriptions
    private class FieldDescriptor {

        public FieldType type;
        public int offset;
        public int length;
        public String name;
        /**
         * Nothing in this code changes it, so every field is read with signed set to true.
         */
        public boolean signed = true;

        // constructor
        public FieldDescriptor(FieldType type, int offset, int length, String name) {
            this.type = type;
            this.offset = offset;
            this.length = length;
            this.name = name;
        }
    }

    // message code sent to the handler
    private int messageCode;
    // expected packet length
    private int minLength;
    // fields contained in packet
    private ArrayList<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();

    /**
     * registers a new response handler for a 8 bit MCP opcode.
     *
     * @param opcode8  8 bit opcode used as the registration key
     * @param messageCode message code sent to the handler
     *
     * @return the new processor
     */
    static McpMessageProcessor registerOneByte(byte opcode8, int messageCode) {

        // create new instance
        McpMessageProcessor processor = new McpMessageProcessor();

        // set processor's message code
        processor.messageCode = messageCode;

        // NOTE: the processor's packet length is fixed, but may be increased by calling the
        // addField() method.
        processor.minLength = 8;

        // register the new processor
        handlers.put(opcode8 & 0xFF, processor);

        // Keys are masked to 0..255, so byte 0x81 registers as 129. A second registration with the
        // same opcode replaces the first.
        return processor;
    }

    /**
     * registers a new response handler for a 16 bit MCP opcode.
     *
     * @param opcode16H high byte of the opcode
     * @param opcode16L low byte of the opcode
     * @param messageCode message code sent to the handler
     *
     * @return the new processor
     */
    static McpMessageProcessor registerTwoByte(byte opcode16H, byte opcode16L, int messageCode) {

        // create new instance
        McpMessageProcessor processor = new McpMessageProcessor();

        // set processor's message code
        processor.messageCode = messageCode;

        // NOTE: the processor's packet length is fixed, but may be increased by calling the
        // addField() method.
        processor.minLength = 8;

        // register new processor
        handlers.put(((opcode16H & 0xFF) << 8) | (opcode16L & 0xFF), processor);

        // 0x12 and 0x34 combine to key 0x1234, which cannot clash with a one-byte key unless the
        // high byte is 0.
        return processor;
    }


    /**
     * retrieves a handler corresponding to a 16 bit MCP opcode
     * @param opcode 16 bit MCP opcodr
     * @return handler instance
     */
    static McpMessageProcessor getHandler(int opcode) {
        // Returns null for an opcode with no processor.
        return handlers.get(opcode);
    }

    /**
     * Returns true only when a processor exists and the packet is long enough for it; the caller
     * can then treat the packet as handled.
     */
    static boolean dispatch(int opcode, Handler handler, int handle, Packet p) {

        boolean handledEvent;

        if (handlers.containsKey(opcode)) {
            handledEvent = true;

            McpMessageProcessor processor = handlers.get(opcode);

            // A processor with fields of lengths 2 and 1 needs 8 + 3 = 11 bytes, so a 10-byte
            // packet is rejected and logged.
            if (p.getLength() < processor.minLength) {
                handledEvent = false;

                Log.e("Mesh: McpMessageProcessor",
                    "MCP packet with opcode " + String.format("0x%x", opcode) +
                        " is too short");
            } else {
                handlers.get(opcode).sendResponse(handler, handle, p);
            }
        } else {
            handledEvent = false;
        }

        return handledEvent;
    }

    //
    // instance methods
    //

    /**
     * add an 8 / 16bit or array field to this handler
     *
     * @param fieldType defining the type of field to add
     * @param offset    offset within packet payload
     * @param length    length in bytes
     * @param fieldName name in bundle of notification.
     *
     * @return this instance of McpMessageProcessor.
     */
    McpMessageProcessor addField(FieldType fieldType, int offset, int length, String fieldName) {

        this.fields.add(new FieldDescriptor(fieldType, offset, length, fieldName));
        // minLength sums field lengths and ignores offsets, so the check in dispatch covers the
        // total field size and not the position of the last field.
        this.minLength += length;

        return this;
    }

    /**
     * constructs a bundle containing a notification of event and associated data
     *
     * @param handler target handler
     * @param p       incoming packet
     */
    void sendResponse(Handler handler, int handle, Packet p) {
        Bundle b = null;

        // The message code is the one given at registration, not the table key.
        Message m = handler.obtainMessage(this.messageCode);

        // match data fields to descriptors and append to Bundle
        if (this.fields.size() > 0) {
            b = new Bundle();

            // all notifications contain a device identifier and mesh request id
            b.putInt("DEVICEID", p.getInt(3, 2, true));
            b.putInt("MESHREQUESTID", handle);

            for (final FieldDescriptor f : this.fields) {

                switch (f.type) {
                    case INT:
                        b.putInt(f.name, p.getInt(f.offset, f.length, f.signed));
                        break;

                    case LONG:
                        b.putLong(f.name, p.getLong(f.offset, f.length, f.signed));
                        break;

                    case BYTE_ARRAY:
                        b.putByteArray(f.name, p.getBytes(f.offset, f.length, f.signed));
                        break;

                    case BYTE:
                        b.putByte(f.name, p.getByte(f.offset));
                        break;

                    case BOOLEAN:
                        // The byte is signed, so values from 0x80 to 0xFF compare as negative and
                        // give false.
                        b.putBoolean(f.name, (p.getByte(f.offset) > 0));
                        break;

                    // UNKNOWN fields add nothing to the Bundle but still count toward minLength.
                    default:
                        break;
                }
            }

            m.setData(b);
        }

        m.sendToTarget();
    }

    int getMessageCode() {
        return this.messageCode;
    }

}
