/*
 * Gives a device session that does no I/O: it reports itself open, open, close and write succeed,
 * read yields zero bytes, and retry settings and Bluetooth callbacks are ignored.
 */
package app.eft;

/**
 * Serves as a pass-through device which performs no operation.
 */
class NoOpDevice extends DeviceSessionBase
{
    /**
     * Reconnect mode is fixed to automatic for every instance.
     */
    public NoOpDevice(Device device)
    {
        super(device, ReaderConnection.ReconnectMode.Automatic);
    }

    @Override
    protected boolean isOpen()
    {
        return true;
    }

    @Override
    public boolean close()
    {
        return true;
    }

    @Override
    public boolean open()
    {
        return true;
    }

    @Override
    public void setRetryDelay(int millis)
    {
    }

    @Override
    public void setRetryCount(int count)
    {
    }

    @Override
    public int read(byte[] bytes)
    {
        return 0;
    }

    @Override
    public boolean write(byte[] bytes)
    {
        return true;
    }

    @Override
    public void onBluetoothStart()
    {
    }

    @Override
    public void onBluetoothStop()
    {
    }
}
