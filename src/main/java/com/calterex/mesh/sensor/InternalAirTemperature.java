package com.calterex.mesh.sensor;

// Internal air temperature reading, stored as the temperature in Kelvin multiplied by KELVIN_FACTOR.
public class InternalAirTemperature extends SensorValue{
    public static double KELVIN_FACTOR = 32.0;

    /**
     * The float is truncated toward zero into a signed short. Any Kelvin value of 1024 or more
     * overflows, because 1024 times 32 is 32768.
     */
    public InternalAirTemperature(float K){
        // Call the normal type info constructor
        super(SensorType.INTERNAL_AIR_TEMPERATURE);

        // Set the value passed in appropriately
        byte[] intermediateValue = new byte[2];
        // Write the value into the array as a signed short
        writeShort((short)(K * KELVIN_FACTOR), intermediateValue, 0);
        setValue(intermediateValue);
    }

    public double getKelvinValue(){
        byte[] result = getValue();
        int value = ((result[1] & 0xff) << 8) | (result[0] & 0xff);
        // This reads the two bytes back unsigned, so a negative short written by the constructor
        // comes back as a large positive value.
        return Math.round((value/KELVIN_FACTOR) * 10) / 10.0;
    }

    public double getCelsiusValue(){
        byte[] result = getValue();
        int value = ((result[1] & 0xff) << 8) | (result[0] & 0xff);
        // The result is rounded to one decimal. Raw 9380 gives about 20.0 °C.
        return Math.round(((value/KELVIN_FACTOR) - 273.15) * 10) / 10.0;
    }
}
