/*
 * Wraps the socket factory of an SSLContext requested for TLSv1.2 and passes every socket it
 * creates through enforceTls12, which narrows the enabled protocols to TLSv1.2 alone. Each
 * createSocket overload delegates with the same arguments, and the cipher-suite queries pass
 * through unchanged. The context is built once in the constructor, so a missing protocol or failed
 * init throws there and no factory exists.
 */
package app.eft;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Socket factory that only enables TLS 1.2 on the sockets it creates. */
public class Tls12SocketFactory extends SSLSocketFactory
{
    private SSLSocketFactory delegate;

    public Tls12SocketFactory() throws KeyManagementException, NoSuchAlgorithmException
    {
        // Throws NoSuchAlgorithmException if no installed provider offers this protocol.
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        // Null key managers, trust managers and random source make the context use the platform
        // defaults.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    /**
     * Null and non-TLS sockets come back untouched; for TLS sockets the enabled list is replaced,
     * so only TLSv1.2 can be negotiated.
     */
    private Socket enforceTls12(Socket socket) {
        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket)socket).setEnabledProtocols(new String[] { "TLSv1.2" });
        }

        return socket;
    }

    @Override
    public Socket createSocket() throws IOException
    {
        // An unconnected TLS socket, which the caller connects itself.
        return enforceTls12(delegate.createSocket());
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return enforceTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return enforceTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        // Layers TLS over an already connected socket; autoClose decides whether closing the
        // result also closes that socket.
        return enforceTls12(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return enforceTls12(delegate.createSocket(host, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return enforceTls12(delegate.createSocket(address, port, localAddress, localPort));
    }
}
