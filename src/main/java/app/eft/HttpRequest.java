package app.eft;

/**
 * Holds the length, host, port and payload of a card reader's PostRequest.
 */
final class HttpRequest {
    private String host;
    private short  port;
    private int  length;
    private byte[] payload;

    public HttpRequest(int length, String host, String port, String version, String label, byte[] payload)
    {
        this.length = length;
        this.host = host;
        // Throws NumberFormatException for text outside the short range, for example "40000".
        this.port = Short.parseShort(port);
        // Parsed only to validate the value
        Short.parseShort(label);
        // Stores the caller's array reference, so later changes to that array show through
        // getPayload.
        this.payload = payload;
    }

    public byte[] getPayload()
    {
       return payload;
        
    }

    public String getHost()
    {
        return host;
    }

    public short getPort()
    {
        return port;
    }

    public int getLength()
    {
        return length;
    }
  

   
}
