/*
 * Holds a status code and a body copied at construction; a null body throws.
 */
package app.eft;

class ResponseData {
    private int code;
    private byte[] body;

    public ResponseData(int code, byte[] body) {
        this.code = code;
        this.body = body.clone();
    }

    public byte[] getBody() {
        return this.body;
    }

    public int getCode() {
        return this.code;
    }
}
