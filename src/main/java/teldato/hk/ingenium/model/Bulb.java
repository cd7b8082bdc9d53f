/*
 * Plain value holder: the constructor copies its six arguments into the public fields of the same
 * names, which callers can then read or change directly.
 */
package teldato.hk.ingenium.model;

public class Bulb {
    public int imageId;
    public String circleColor;
    public String circleProgressColor;
    public String name;
    public boolean bluetooth;
    public boolean showBluetooth;

    public Bulb(int _imageId, String _circleColor, String _circleProgressColor, String _name, boolean _bluetooth, boolean _showBluetooth) {

        this.imageId = _imageId;
        this.circleColor = _circleColor;
        this.circleProgressColor = _circleProgressColor;
        this.name = _name;
        this.bluetooth = _bluetooth;
        this.showBluetooth = _showBluetooth;
    }

}
