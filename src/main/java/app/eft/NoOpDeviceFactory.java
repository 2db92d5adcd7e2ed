/*
 * Session factory that builds a NoOpDevice for each requested device.
 */
package app.eft;

public class NoOpDeviceFactory extends SessionFactory
{
    @Override
    public DeviceSessionBase create(Device device)
    {
        return new NoOpDevice(device);
    }
}
