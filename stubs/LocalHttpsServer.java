/*
 * Stand-in for the update and time servers: HTTPS on 127.0.0.1 (a self-signed key made by keytool)
 * serving a folder's files with the Date `date` (now when 0). A plain TLS socket, as the JDK's
 * HttpsServer writes its own Date.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class LocalHttpsServer extends Thread {
    public final File folder;
    public final SSLContext ssl;
    public final ServerSocket socket;
    public volatile long date;
    public volatile int requests;

    public LocalHttpsServer(File folder, int port) throws Exception {
        this.folder = folder;
        File file = File.createTempFile("stub", ".p12");
        file.delete();
        char[] pass = "changeit".toCharArray();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-keystore", file.getPath(), "-storepass", "changeit").start().waitFor();
        KeyStore store = KeyStore.getInstance(file, pass);
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, pass);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(store);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        socket = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        start();
    }

    public String url(String path) {
        return "https://127.0.0.1:" + socket.getLocalPort() + "/" + path;
    }

    @Override
    public void run() {
        while (true) {
            try (Socket s = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Only the path in the request line is used: the method and headers are ignored,
                // the path is not decoded, and every answer closes the connection, so each request
                // needs a new connection.
                File file = new File(folder, in.readLine().split(" ")[1]);
                while (!in.readLine().isEmpty()) ;
                requests++;
                boolean found = file.isFile();
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.1 " + (found ? "200 OK" : "404 Not Found") + "\r\nDate: "
                        + DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(
                                date != 0 ? date : System.currentTimeMillis()).atOffset(ZoneOffset.UTC))
                        + "\r\nContent-Length: " + (found ? file.length() : 0) + "\r\nConnection: close\r\n\r\n").getBytes());
                if (found) Files.copy(file.toPath(), out);
            } catch (Exception e) {
                // a client that went away
            }
        }
    }

    public static void main(String[] args) throws Exception {
        new LocalHttpsServer(new File(args[0]), Integer.parseInt(args[1]));
    }
}
