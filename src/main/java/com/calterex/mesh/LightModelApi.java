package com.calterex.mesh;

/**
 * The Light Model API allows you to send light control messages that set the colour and intensity
 * of a light, and to ask a lighting device for its state.
 */
public final class LightModelApi {
    /**
     * Model id for the light model
     */
    public static final int MODEL_NUMBER = 0x0014;

    /**
     * Defines the max value of duration.
     */
    public static final int MAX_DURATION = 0xffff;

    /**
     * Defines max level value. Higher values are brighter.
     */
    public static final int MAX_LEVEL = 0xff;

    /**
     * Each colour channel is carried as a single byte, so 0xff is the full range of one channel.
     */
    public static final int MAX_RED = 0xff;
    public static final int MAX_GREEN = 0xff;
    public static final int MAX_BLUE = 0xff;

    /**
     * The temperature goes into a two-byte field, which limits it to 0xffff.
     */
    public static final int MAX_COLOR_TEMPERATURE = 0xffff;

    /**
     * Sets the colour and level of the lights in the device identified. The state is changed over
     * the transition time specified.
     *
     * @param deviceId unique identifier of the lighting device (0 to 0xffff=MAX_DEVICE_ID).
     * @param r desired red
     * @param g desired green
     * @param b desired blue
     * @param level the desired level
     * @param transitionTimeMs transition time in milliseconds (0-0xffff)
     * @param acknowledge TRUE to require acknowledge.
     * @return the unique ID for this request. If you have explicitly requested acknowledgment this
     *         will be the requestId that is used with your callback. Otherwise it will be 0.
     * @throws IllegalArgumentException if the device id or the transition time is out of range.
     */
    public static int setRgb(int deviceId, byte r, byte g, byte b, byte level, int transitionTimeMs,
            boolean acknowledge) {
        // This stays 0 when no acknowledgement is requested, which is the documented return for
        // that case.
        int result = 0;
        MeshService.checkDeviceId(deviceId); // Check device Id

        // The transition time goes into a two-byte field at offset 13, so anything outside 0 to
        // 0xffff is rejected.
        if ((transitionTimeMs < 0) || (transitionTimeMs > MAX_DURATION)) {
            throw new IllegalArgumentException("duration field range is 0 to " + MAX_DURATION);
        }
        if (acknowledge) {
            // The acknowledged form is one byte longer (16 against 15) because it carries one
            // extra byte at offset 15.
            Packet p = McpHandler.getInstance().createPacket(16, (byte) -118, McpHandler.getInstance().getLocalAddress(), deviceId);
            // The byte at offset 8 picks the form of the message: 3 here for acknowledged colour
            // and 2 below for unacknowledged.
            p.setByte((byte) 3, 8);
            p.setByte(level, 9);
            p.setByte(r, 10);
            p.setByte(g, 11);
            p.setByte(b, 12);
            p.setInt(transitionTimeMs, 13, 2, true);
            // This is the extra trailing byte that only the acknowledged form carries.
            p.setByte(McpHandler.getInstance().nextMessageId(), 15);
            result = McpHandler.getInstance().queueRequestKey(p, (byte) -118, (byte) 8);
        } else {
            // This form has no trailing byte at offset 15, so its length stops at 15.
            Packet p = McpHandler.getInstance().createPacket(15, (byte) -118, McpHandler.getInstance().getLocalAddress(), deviceId);
            p.setByte((byte) 2, 8);
            p.setByte(level, 9);
            p.setByte(r, 10);
            p.setByte(g, 11);
            p.setByte(b, 12);
            p.setInt(transitionTimeMs, 13, 2, true);
            // No request id comes back on this path, so the method returns 0.
            McpHandler.getInstance().storePacket(p);
        }
        return result;
    }

    /**
     * Sets the level of the lights in the device identified.
     *
     * @param deviceId of the lights to adjust
     * @param level the desired level
     * @param acknowledge TRUE to require acknowledge.
     * @return the unique ID for this request. If you have explicitly requested acknowledgment this
     *         will be the requestId that is used with your callback. Otherwise it will be 0.
     * @throws IllegalArgumentException if the device id is out of range.
     */
    public static int setLevel(int deviceId, byte level, boolean acknowledge) {
        int result = 0;
        MeshService.checkDeviceId(deviceId); // Check device Id
        if (acknowledge) {
            // As with setRgb, the acknowledged form is one byte longer (11 against 10) to carry
            // the byte at offset 10.
            Packet p = McpHandler.getInstance().createPacket(11, (byte) -118, McpHandler.getInstance().getLocalAddress(), deviceId);
            // The byte at offset 8 is 1 for the acknowledged level form and 0 for the
            // unacknowledged form.
            p.setByte((byte) 1, 8);
            p.setByte(level, 9);
            p.setByte(McpHandler.getInstance().nextMessageId(), 10);
            result = McpHandler.getInstance().queueRequestKey(p, (byte) -118, (byte) 8);
        } else {
            Packet p = McpHandler.getInstance().createPacket(10, (byte) -118, McpHandler.getInstance().getLocalAddress(), deviceId);
            p.setByte((byte) 0, 8);
            p.setByte(level, 9);
            McpHandler.getInstance().storePacket(p);
        }
        return result;
    }


    /**
     * Sets the colour temperature of the lighting bulb for the given device id
     *
     * @param deviceId unique identifier of the lighting device (0 to 0xffff=MAX_DEVICE_ID).
     * @param colourTemperature desired colour temperature (0-0xffff)
     * @param transitionTimeMs transition time in milliseconds (0-0xffff)
     * @return the unique ID for this request, used with your callback.
     * @throws IllegalArgumentException if the device id, the temperature or the transition time is
     *             out of range.
     */
    public static int setColorTemperature(int deviceId, int colourTemperature, int transitionTimeMs) {
        // There is no unacknowledged form, so this call always returns the request id from the
        // send below.
        MeshService.checkDeviceId(deviceId); // Check device Id

        if ((transitionTimeMs < 0) || (transitionTimeMs > MAX_DURATION)) {
            throw new IllegalArgumentException("duration field range is 0 to " + MAX_DURATION);
        }
        if ((colourTemperature < 0) || (colourTemperature > MAX_COLOR_TEMPERATURE)) {
            throw new IllegalArgumentException("temperature field range is 0 to "
                    + MAX_COLOR_TEMPERATURE);
        }
        Packet p = McpHandler.getInstance().createPacket(14, (byte) -118, McpHandler.getInstance().getLocalAddress(), deviceId);
        // Byte 6 at offset 8 marks a colour temperature message. The temperature takes two bytes
        // at 9 and 10, and the time takes two at 11 and 12.
        p.setByte((byte) 6, 8);
        p.setInt(colourTemperature, 9, 2, true);
        p.setInt(transitionTimeMs, 11, 2, true);
        p.setByte(McpHandler.getInstance().nextMessageId(), 13);
        return McpHandler.getInstance().queueRequestKey(p, (byte) -118, (byte) 8);
    }

    /**
     * Asks the device to indicate its state.
     *
     * @param deviceId unique identifier of the lighting device (0 to 0xffff=MAX_DEVICE_ID).
     * @return the unique ID for this request. Your callback will include a
     *         MeshService.EXTRA_MESH_REQUEST_ID field which will match this value.
     * @throws IllegalArgumentException if the device id is out of range.
     */
    public static int getState(int deviceId) {
        MeshService.checkDeviceId(deviceId); // Check device Id
        // The byte at offset 8 is 7 for a state query. It is followed only by the trailing byte at
        // offset 9, which gives a length of 10.
        Packet p = McpHandler.getInstance().createPacket(10, (byte) -118, McpHandler.getInstance().getLocalAddress(), deviceId);
        p.setByte((byte) 7, 8);
        p.setByte(McpHandler.getInstance().nextMessageId(), 9);
        return McpHandler.getInstance().queueRequestKey(p, (byte) -118, (byte) 8);
    }
}
