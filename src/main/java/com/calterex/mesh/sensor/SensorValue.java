package com.calterex.mesh.sensor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class to represent a Mesh sensor value.
 */

public class SensorValue implements Parcelable {
    /**
     * The sensor types supported by this class.
     */
    public enum SensorType {
        NO_TYPE,
        INTERNAL_AIR_TEMPERATURE,
        EXTERNAL_AIR_TEMPERATURE,
        /**
         * The ordinal is what gets sent as the type code, so reordering or inserting constants
         * changes every code on the wire.
         */
        DESIRED_AIR_TEMPERATURE
    }

    /****  Type fields  ****/
    /// The type code of the sensor.  Frst byte is LSB, second MSB
    private byte[] typeCode;
    /// The value read from the sensor
    private byte[] value;
    /// The period between repeated readings of the sensor.
    private byte period = 0;

    /*************************************** Creator *****************************************/
    public SensorValue(Parcel in) {
        // This must read in exactly the order that writeToParcel writes: period, type code, then
        // value.
        period = in.readByte();
        typeCode = in.createByteArray();
        value = in.createByteArray();
    }
    public static final Creator<SensorValue> CREATOR = new Creator<SensorValue>() {
        public SensorValue parseParcel(Parcel in) {
            return new SensorValue(in);
        }

        public SensorValue[] newSensorArray(int size) {
            return new SensorValue[size];
        }

        @Override
        public SensorValue createFromParcel(Parcel parcel) {
            return parseParcel(parcel);
        }

        @Override
        public SensorValue[] newArray(int i) {
            return newSensorArray(i);
        }
    };

    /*************************************** Constructor *******************************/

    /**
     * Constructor that sets only the type field.
     * @param type The type of the sensor.
     */
    SensorValue(SensorType type){
        // Build the type array.
        typeCode = new byte[2];
        typeCode[0] = (byte)(type.ordinal() & 0xFF);
        // The ordinal is split into two bytes, low byte first. Every ordinal here fits in the
        // first byte, so the second byte is 0.
        typeCode[1] = (byte)(type.ordinal() >> 8 & 0xFF);
    }

    /**
     * Constructor that sets both the value and type field.
     * @param type The type of the sensor.
     * @param value The value read by the sensor.
     */
    public SensorValue(SensorType type, byte[] value){
        // The caller's array is kept as it is, not copied, so later changes to it show through
        // this object.
        this.value = value;
        // Build the type array.
        this.typeCode = new byte[2];
        this.typeCode[0] = (byte)(type.ordinal() & 0xFF);
        this.typeCode[1] = (byte)(type.ordinal() >> 8 & 0xFF);
    }

    /*************************************** Getters *******************************************/

    /**
     * Get the type code value.
     * @return The type code value.
     */
    public byte[] getType(){

        // This returns the internal array itself, so changes made by the caller alter this object.
        return typeCode;
    }

    /**
     * Get the length of the value field.
     * @return The length of the value field.
     */
    public int getLength(){
        // This throws a NullPointerException when no value has been set.
        return value.length;
    }

    /**
     * Get the value field.
     * @return The value field.
     */
    public byte[] getValue(){
        // This returns a copy, so changes made by the caller never reach the stored value.
        byte[] copy = new byte[value.length];
        System.arraycopy(value, 0, copy, 0, value.length);
        return copy;
    }

    /***************************************** Setters ********************************************/

    /**
     * Set the sample period
     * @param period between readings
     */
    public void setPeriod(byte period){
        this.period = period;
    }

    /**
     * Get the repart period value
     * @return repeat period
     */
    public byte getPeriod(){
        return period;
    }

    /******************************** Method from Parcelable interface *************************/
    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        // Write all of the class members into parcel
        dest.writeByte(this.period);
        dest.writeByteArray(this.typeCode);
        dest.writeByteArray(this.value);
    }

    /**************************** Methods only for use by subclasses *******************************/
    /**
     * Set the value field of the class.
     * @param value the new value field.
     */
    void setValue(byte[] value){
        // The stored value is a defensive copy of the argument.
        this.value = new byte[value.length];
        System.arraycopy(value, 0, this.value, 0, value.length);
    }

    /**
     * Write a 16 bit value to a byte array.
     * @param shortValue the 16 bit signed value.
     * @param array the array to write into.
     * @param  startIndex the start of the place in the array to write to.
     */
    void writeShort(short shortValue,  byte[] array, int startIndex) {
        // With startIndex at the last element, the check passes but startIndex + 1 is out of
        // bounds, which causes an ArrayIndexOutOfBoundsException.
        if (array.length < 2 || startIndex > (array.length - 1))
            throw new IllegalArgumentException("Out of range of supplied array");

        // The short is written low byte first, to match the order the getters read it in.
        array[startIndex + 1] = (byte) ((shortValue >>> 8) & 0xFF);
        array[startIndex] = (byte) (shortValue & 0xFF);
    }

    /*************************************** Utility *******************************************/
    /**
     * Convers temperature in Celsius to Kelvin.
     * @param c the temperature in Celsius.
     * @return the temperature in Kelvin.
     */
    public static double convertCelsiusToKelvin(double c){
        return 273.15 + c;
    }
}
