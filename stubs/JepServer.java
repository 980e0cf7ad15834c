// Stand-in for the payment server Jep/app.php, which can't be had here. It serves GETSERVIZIO,
// GETTAG and ADDSPESA as the app calls them, from the devices and tags of a properties file kept in
// memory: ADDSPESA checks the PIN and lowers the balance. JDK only.
// Start: java stubs/JepServer.java <port> stubs/jep.properties
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class JepServer {

    public static void main(String[] args) throws Exception {
        Properties data = new Properties();
        try (FileReader in = new FileReader(args[1], StandardCharsets.UTF_8)) {
            data.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/Jep/app.php", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String answer = answer(data, query);
            byte[] body = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    // data: device.<id>=<servizio> and tag.<id>=<nome>,<cognome>,<saldo>,<pin>, ids in lower case
    static synchronized String answer(Properties data, Map<String, String> query) {
        String cmd = query.get("cmd");
        if ("GETSERVIZIO".equals(cmd)) {
            String servizio = data.getProperty("device." + query.get("id"));
            return "{\"servizio\":" + (servizio == null ? "null" : "\"" + servizio + "\"") + "}";
        }
        if (!"GETTAG".equals(cmd) && !"ADDSPESA".equals(cmd)) {
            return null;
        }
        String tag = query.get("tag");
        String found = data.getProperty("tag." + tag);
        if (found == null) {
            return "{\"tag\":null}";
        }
        String[] t = found.split(",");
        if (cmd.equals("GETTAG")) {
            return String.format("{\"tag\":\"%s\",\"nome\":\"%s\",\"cognome\":\"%s\",\"saldo\":\"%s\",\"pin\":\"%s\"}",
                    tag, t[0], t[1], t[2], t[3]);
        }
        BigDecimal saldo = new BigDecimal(t[2]);
        BigDecimal importo = new BigDecimal(query.get("importo"));
        String risp;
        if (!t[3].equals(query.get("pin"))) {
            risp = "PIN errato";
        } else if (importo.compareTo(saldo) > 0) {
            risp = "Saldo insufficiente";
        } else {
            t[2] = saldo.subtract(importo).toPlainString();
            data.setProperty("tag." + tag, String.join(",", t));
            risp = "Pagamento effettuato";
        }
        return String.format("{\"tag\":\"%s\",\"saldo\":\"%s\",\"risp\":\"%s\"}", tag, t[2], risp);
    }
}
