// Stands in for the network path to the school-bus backend, its places service and the two reverse
// geocoders: every https URL the app opens is handed to the local stand-in server (BackendServer)
// on http://127.0.0.1:<port>, keeping path and query. The port is read from the system property
// "stubs.backend.port" at each open. Free of Android types on purpose (see BackendServer).
package stubs.backend;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public final class LocalHttps {

    public static final String PORT_PROPERTY = "stubs.backend.port";

    private static boolean installed;

    private LocalHttps() {
    }

    public static synchronized void install(int port) {
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        if (installed) {
            return;
        }
        installed = true;
        try {
            URL.setURLStreamHandlerFactory(new Factory());
        } catch (Error alreadySet) {
            // Another class loader of this JVM set the factory already; it reads the same property.
        }
    }

    static final class Factory implements URLStreamHandlerFactory {
        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            return "https".equals(protocol) ? new Handler() : null;
        }
    }

    static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String port = System.getProperty(PORT_PROPERTY);
            if (port == null) {
                throw new IOException("stand-in backend not started");
            }
            return new URL("http://127.0.0.1:" + port + url.getFile()).openConnection();
        }
    }
}
