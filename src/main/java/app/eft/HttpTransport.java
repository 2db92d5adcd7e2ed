/*
 * Sends raw bytes by HTTP POST and reads the reply in two steps. postBytes opens the connection,
 * sets the headers, writes the whole body and returns the open connection. readResponse then takes
 * that connection and returns its status code, full body and status message as an HttpResponse.
 */
package app.eft;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpTransport {
    static HttpURLConnection postBytes(String url, byte[] data) throws IOException {
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        //add request header
        con.setRequestMethod("POST");
        con.setRequestProperty("Accept", "*/*");
        con.setRequestProperty("Content-Type", "application/octet-stream");
        SdkLog.log(LogLevel.Debug, "Sending 'POST' request to URL : " + obj);

        // Send post request
        con.setDoOutput(true);
        // try-with-resources closes the output stream after the flush, which completes the request
        // body. The connection itself stays open for readResponse.
        try(DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
            wr.write(data);
            wr.flush();
        }

        return con;
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Reads in chunks of up to 8192 bytes until read returns -1. A 20000-byte body needs at
        // least three reads: 8192, 8192, then 3616.
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0 , bytesRead);
        }
        return output.toByteArray();
    }

    static HttpResponse readResponse(HttpURLConnection con) throws IOException {
        SdkLog.log(LogLevel.Debug, "Reading response");
        int responseCode = con.getResponseCode();

        SdkLog.log(LogLevel.Debug, "Response Code : " + responseCode);

        // HttpURLConnection.getInputStream throws an IOException for error status codes of 400 and
        // above, so only non-error responses reach HttpResponse.
        byte[] content = readAll(con.getInputStream());

        return new HttpResponse(responseCode, content, con.getResponseMessage());
    }
}
