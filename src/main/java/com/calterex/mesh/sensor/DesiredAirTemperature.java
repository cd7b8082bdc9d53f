package com.calterex.mesh.sensor;

/**
 * Class to represent the desired Air Temperature indicate by a thermostat.
 */
public class DesiredAirTemperature extends SensorValue {
    // Raw values hold the temperature in Kelvin multiplied by this factor.
    public static double KELVIN_FACTOR = 32.0;

    /**
     * Constructor to create an DesiredAirTemperature object and set the temperature
     * for later reading.
     * @param K the temperature in Kelvin
     */
    public DesiredAirTemperature(float K){
        // Call the normal type info constructor
        super(SensorType.DESIRED_AIR_TEMPERATURE);
        // Set the value passed in appropriately
        byte[] intermediateValue = new byte[2];
        // Write the value into the array as a signed short
        writeShort((short)(K * KELVIN_FACTOR), intermediateValue, 0);
        // The value is stored as a copy of this two-byte array, low byte first. Example: 293.15 K
        // times 32 gives 9380.8, which truncates to 9380.
        setValue(intermediateValue);
    }

    /**
     * Get the temperature as Kelvin.
     * @return the temperature in Kelvin.
     */
    public double getKelvinValue(){
        byte[] result = getValue();
        // The two bytes are rebuilt little-endian and unsigned, so the range is 0 to 65535. Raw
        // 9380 reads back as 293.1 K.
        int value = ((result[1] & 0xff) << 8) | (result[0] & 0xff);
        return Math.round((value/KELVIN_FACTOR) * 10) / 10.0;
    }

    /**
     * Get the temperature as Celcius.
     * @return the temperature in Celcius.
     */
    public double getCelsiusValue(){
        byte[] result = getValue();
        int value = ((result[1] & 0xff) << 8) | (result[0] & 0xff);
        // The result is rounded to one decimal place after subtracting 273.15. Raw 9380 gives
        // 293.125 minus 273.15, which is about 20.0 °C.
        return Math.round(((value/KELVIN_FACTOR) - 273.15) * 10) / 10.0;
    }
}
