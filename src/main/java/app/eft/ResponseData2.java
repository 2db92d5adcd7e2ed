package app.eft;

/**
 * Holds the length, name, port and payload of a response.
 * 
 */
final class ResponseData2 {
    private String name;
    private short  port;
    private int  length;
    private byte[] payload;

    public ResponseData2(int romLength, String encoding, String port, String eogFlag, String extraData, byte[] content)
    {        
        this.length      = romLength;
        this.name    = encoding;
        // Throws NumberFormatException for text outside the short range, for example "40000".
        this.port = Short.parseShort(port);
        // Parsed only to validate the value
        Short.parseShort(extraData);
        // Stores the caller's array reference, so later changes to that array show through
        // getPayload.
        payload   = content;
    }

    public byte[] getPayload()
    {
       return payload;
        
    }

    public String getName()
    {
        return name;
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
