// Stand-in for the update server that UpdateChecker asks at https://updates.example, which can't
// be had here. It serves the files of a folder that the user fills (version.json, and the apk at
// the path that version.json names) over HTTPS on port 443 of this machine, with a certificate for
// updates.example that it makes once with the JDK's keytool. The app is pointed at it by settings
// alone, in the JVM that runs the app:
//   -Djdk.net.hosts.file=<state>/hosts  -Djavax.net.ssl.trustStore=<state>/truststore.p12
//   -Djavax.net.ssl.trustStorePassword=changeit
//
// Usage: java stubs/update-server/UpdateServer.java <site folder> <state folder>
// It prints one line for each request it answers.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    private static final String HOST = "updates.example";
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        Path site = Path.of(args[0]).toAbsolutePath().normalize();
        Path state = Path.of(args[1]).toAbsolutePath();
        Files.createDirectories(site);
        Files.createDirectories(state);
        Path keys = state.resolve("server.p12");
        if (!Files.exists(keys)) {
            Path cert = state.resolve("server.crt");
            keytool("-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-keystore", keys.toString(),
                "-storetype", "PKCS12", "-storepass", "changeit");
            keytool("-exportcert", "-rfc", "-alias", HOST, "-keystore", keys.toString(), "-storepass", "changeit",
                "-file", cert.toString());
            Files.deleteIfExists(state.resolve("truststore.p12"));
            keytool("-importcert", "-noprompt", "-alias", HOST, "-file", cert.toString(),
                "-keystore", state.resolve("truststore.p12").toString(), "-storetype", "PKCS12",
                "-storepass", "changeit");
        }
        Files.writeString(state.resolve("hosts"), "127.0.0.1 " + HOST + "\n");

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = site.resolve(path.substring(1)).normalize();
            boolean found = file.startsWith(site) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "not found\n".getBytes();
            String type = !found ? "text/plain" : path.endsWith(".json") ? "application/json"
                : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            System.out.println(exchange.getRequestMethod() + " " + path + " " + (found ? 200 : 404));
        });
        server.start();
        System.out.println("Serving " + site + " as https://" + HOST + "/");
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
    }
}
