/*
 * Converts subwoofer messages to and from bytes. The constructors turn an int, text, raw bytes or
 * a Filter into a payload, toBytes puts the code and type in front, and fromBytes splits an
 * incoming array back into those three parts. The getters then read the payload in the shapes the
 * callers expect, such as the last byte, the second byte, the text or a Filter.
 */
package com.lanretra.klipsch.data.message;

import com.lanretra.klipsch.data.local.filter.Filter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One message to or from a subwoofer: a four hex digit code, a type (0 asks for a value, 1 sets
 * it) and a payload. On the air it is {code high byte, code low byte, type, payload...}.
 */
public class DeviceCommand {

    private final String commandCode;
    private final int type;
    private final byte[] payload;
    private Filter filter;

    public DeviceCommand(String commandCode, int type) {
        this(commandCode, type, new byte[0]);
    }

    public DeviceCommand(String commandCode, int type, int value) {
        // Only the low eight bits survive, after a zero byte. For example, the value 300 becomes
        // the payload {0, 44}.
        this(commandCode, type, new byte[]{0, (byte) value});
    }

    public DeviceCommand(String commandCode, int type, String text) {
        this(commandCode, type, text.getBytes(StandardCharsets.UTF_8));
    }

    public DeviceCommand(String commandCode, int type, byte[] payload) {
        this.commandCode = commandCode;
        this.type = type;
        this.payload = payload;
    }

    /**
     * Payload {0, index, type, frequency (2 bytes), quality x 100 (2 bytes), gain x 10 (2 bytes)},
     * big-endian.
     */
    public DeviceCommand(String commandCode, int type, Filter filter) {
        // ByteBuffer is big-endian by default. For example, a quality of 0.71 is stored as 71 and
        // a gain of -3.5 as -35. A frequency above 32767 overflows the signed short but is read
        // back unsigned by getFilter.
        this(commandCode, type, ByteBuffer.allocate(9).put((byte) 0).put((byte) filter.getIndex())
                .put((byte) filter.getType()).putShort((short) filter.getFrequency())
                .putShort((short) Math.round(filter.getQuality() * 100))
                .putShort((short) Math.round(filter.getGain() * 10)).array());
        // Kept so that getFilter returns this object instead of parsing the payload.
        this.filter = filter;
    }

    /**
     * Reads a message as it arrives: code, type, payload.
     */
    public static DeviceCommand fromBytes(byte[] data) {
        // The array must have at least three bytes. For example, {0x12, 0x0A, 1, 5} gives the code
        // "120A", type 1 and payload {5}. The type byte is signed, so 0x80 or higher reads as
        // negative.
        String code = String.format("%04X", ((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
        return new DeviceCommand(code, data[2], copyRange(3, data.length, data));
    }

    public byte[] toBytes() {
        // The code is parsed as hexadecimal, so "120A" becomes 0x120A and goes out as the bytes
        // 0x12 and 0x0A. Only bits 0 to 15 are sent.
        int code = Integer.parseInt(commandCode, 16);
        return concat(new byte[]{(byte) (code >> 8), (byte) code, (byte) type}, payload);
    }

    public String getCommandCode() {
        return commandCode;
    }

    public int getType() {
        return type;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * The payload's last byte, signed.
     */
    public int getValue() {
        // A byte of 0xFF reads as -1, and an empty payload gives 0.
        return payload.length == 0 ? 0 : payload[payload.length - 1];
    }

    public int getSubCommand() {
        // Needs at least two payload bytes. This getter reads the second byte signed and
        // getExtendedValue reads it unsigned, so 0xC8 gives -56 here and 200 there.
        return payload[1];
    }

    public int getExtendedValue() {
        return payload[1] & 0xFF;
    }

    public String getText() {
        return new String(payload, StandardCharsets.UTF_8);
    }

    public Filter getFilter() {
        // Parsed once and then cached. It needs nine bytes; frequency and quality are read
        // unsigned, gain signed.
        if (filter == null) {
            ByteBuffer buffer = ByteBuffer.wrap(payload);
            buffer.get();
            int index = buffer.get();
            int filterType = buffer.get();
            int frequency = buffer.getShort() & 0xFFFF;
            double quality = (buffer.getShort() & 0xFFFF) / 100.0;
            filter = new Filter(index, filterType, frequency, quality, buffer.getShort() / 10.0, null);
        }
        return filter;
    }

    /**
     * Four bytes, low byte first.
     */
    public static byte[] toBytes(int value) {
        // For example, 0x01020304 becomes {4, 3, 2, 1}.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static byte[] copyRange(int from, int to, byte[] data) {
        return Arrays.copyOfRange(data, from, to);
    }
}
