/*
 * Stand-in for the symbol upload server, the maker's service, which can't be had here. It listens
 * on 127.0.0.1, parses each multipart/form-data request, saves every file part in a folder and
 * answers with what it received: each field, and each file's name and size.
 *
 *   java stubs/UploadServer.java <port> <folder>
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]);
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String answer;
            int status = 200;
            try {
                answer = receive(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes(), folder);
            } catch (IOException e) {
                status = 400;
                answer = "bad request: " + e.getMessage() + "\n";
            }
            System.out.print(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + "\n" + answer);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Upload server on http://127.0.0.1:" + server.getAddress().getPort() + "/, saving files in " + folder.getAbsolutePath());
    }

    /** Each part is: delimiter, CRLF, headers, CRLF CRLF, content, CRLF, then the next delimiter. */
    static String receive(String contentType, byte[] body, File folder) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            throw new IOException("not multipart/form-data: " + contentType);
        }
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        StringBuilder answer = new StringBuilder();
        int at = indexOf(body, delimiter, 0);
        // "--" right after a delimiter closes the body.
        while (at >= 0 && !(at + delimiter.length + 1 < body.length && body[at + delimiter.length] == '-' && body[at + delimiter.length + 1] == '-')) {
            int start = at + delimiter.length;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd + 4 > next - 2) {
                throw new IOException("malformed part at byte " + at);
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = parameter(headers, "name");
            String filename = parameter(headers, "filename");
            if (filename == null) {
                answer.append("field ").append(name).append(" = ").append(new String(content, StandardCharsets.UTF_8)).append('\n');
            } else {
                Files.write(new File(folder, new File(filename).getName()).toPath(), content);
                answer.append("file ").append(name).append(" = ").append(filename).append(" (").append(content.length).append(" bytes)\n");
            }
            at = next;
        }
        if (at < 0) {
            throw new IOException("no closing delimiter");
        }
        return answer.toString();
    }

    private static String parameter(String headers, String key) {
        Matcher m = Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
