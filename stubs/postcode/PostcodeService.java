package postcode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the postcode look-up web service that LookupAddress calls. A small HTTP server on
 * this machine (loopback only) that answers a request with the parameters postcode and key by the
 * XML LookupAddress reads: an address_data_formatted element with the town, postal_county and
 * postcode, and a delivery_point with line_1 to line_3 for each address. The addresses come from a
 * CSV file, one address a line: postcode,line1,line2,line3,town,county (no commas inside a field;
 * a first line starting with "postcode" is a header). Postcodes match ignoring spaces and case. A
 * request without a key is refused (401) and an unknown postcode is not found (404); LookupAddress
 * reports both as an error.
 *
 * Start: java -cp target/atom.jar postcode.PostcodeService PORT ADDRESSES.csv
 */
public class PostcodeService {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java -cp target/atom.jar postcode.PostcodeService PORT ADDRESSES.csv");
            System.exit(2);
        }

        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Postcode service: http://localhost:" + server.getAddress().getPort() + "/xml/rapidaddress");
    }

    /**
     * Starts the server on the port (0 takes a free one) and returns it; stop() ends it.
     */
    public static HttpServer start(int port, File addressFile) throws IOException {
        final Map<String, List<String[]>> addresses = readAddresses(addressFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, addresses));
        server.start();
        return server;
    }

    private static Map<String, List<String[]>> readAddresses(File addressFile) throws IOException {
        Map<String, List<String[]>> addresses = new HashMap<>();
        List<String> lines = Files.readAllLines(addressFile.toPath(), StandardCharsets.UTF_8);

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.trim().equals("") || (i == 0 && line.toLowerCase().startsWith("postcode")))
                continue;

            String[] fields = new String[6];
            String[] parts = line.split(",", -1);
            for (int f = 0; f < fields.length; f++)
                fields[f] = f < parts.length ? parts[f].trim() : "";

            addresses.computeIfAbsent(key(fields[0]), k -> new ArrayList<>()).add(fields);
        }

        return addresses;
    }

    private static String key(String postcode) {
        return postcode.replace(" ", "").toUpperCase();
    }

    private static void answer(HttpExchange exchange, Map<String, List<String[]>> addresses) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();

        if (query != null) {
            for (String parameter : query.split("&")) {
                int equals = parameter.indexOf('=');
                if (equals > 0)
                    parameters.put(parameter.substring(0, equals),
                            URLDecoder.decode(parameter.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }

        String accessKey = parameters.getOrDefault("key", "");
        List<String[]> found = addresses.get(key(parameters.getOrDefault("postcode", "")));

        if (accessKey.trim().equals("")) {
            send(exchange, 401, "<response><error_code>0001</error_code><error_msg>No access key</error_msg></response>");
        } else if (found == null) {
            send(exchange, 404, "<response><error_code>0002</error_code><error_msg>No data found</error_msg></response>");
        } else {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><address_data_formatted>");
            for (String[] address : found) {
                xml.append("<delivery_point>").append(element("line_1", address[1])).append(element("line_2", address[2]))
                        .append(element("line_3", address[3])).append("</delivery_point>");
            }
            String[] first = found.get(0);
            xml.append(element("delivery_point_count", "" + found.size())).append(element("town", first[4]))
                    .append(element("postal_county", first[5])).append(element("postcode", first[0]))
                    .append("</address_data_formatted></response>");
            send(exchange, 200, xml.toString());
        }
    }

    private static String element(String name, String value) {
        String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
