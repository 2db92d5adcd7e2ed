/*
 * Holds the status code, body bytes and status message of an HTTP reply, read back by getters when
 * relaying it to the card reader.
 */
package app.eft;

class HttpResponse {
    private int statusCode;
    private byte[] body;
    private String message;

    HttpResponse(int statusCode, byte[] body, String message) {
        this.statusCode = statusCode;
        this.body = body;
        this.message = message;
    }

    int getStatusCode() {
        return statusCode;
    }

    byte[] getBody() {
        return body;
    }

    String getMessage() {
        return message;
    }
}
