// Stand-in for the Amazon S3 service (not reachable here), serving on 127.0.0.1 the requests that
// the AWS Android SDK's TransferUtility makes when S3Uploader uploads a recording to an endpoint
// set by the app's S3Endpoint preference (path-style /<bucket>/<key>): a single PUT for files up
// to 5 MB, and for larger ones a multipart upload (initiate, parts, complete, or abort on cancel).
// Objects are stored as <folder>/<bucket>/<key>, parts under <folder>/.uploads/<uploadId>/ until
// the upload completes. It decodes the SDK's aws-chunked body framing and answers the ETags the
// SDK checks (the MD5 of the content). Request signatures are not checked.
// Start: java stubs/com/norrelix/plugin/stubs/s3/S3StandIn.java <folder> <port>
package com.norrelix.plugin.stubs.s3;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class S3StandIn {
    public final HttpServer server;
    /** The context that serves every request (filters added to it run before each). */
    public final HttpContext context;
    private final File folder;
    /** Multipart uploads in progress: upload id to the object path they complete. */
    private final Map<String, String> uploads = new ConcurrentHashMap<>();

    /** Serves on 127.0.0.1:port (0: any free port), storing objects in folder. */
    public S3StandIn(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        context = server.createContext("/", this::handle);
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring(1);  // <bucket>/<key>
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
            String uploadId = query.get("uploadId");
            // Bucket-level requests (no key) get 501 here, where S3 serves them; a missing bucket
            // is never reported, its folder is just created.
            if (!path.contains("/")) {
                error(exchange, 501, "NotImplemented", method + " " + exchange.getRequestURI());
            } else if (uploadId != null && !path.equals(uploads.get(uploadId))) {
                error(exchange, 404, "NoSuchUpload", uploadId);
            } else if (method.equals("PUT") && query.isEmpty()) {
                put(exchange, new File(folder, path));
            } else if (method.equals("POST") && query.containsKey("uploads")) {
                uploadId = UUID.randomUUID().toString();
                uploads.put(uploadId, path);
                xml(exchange, 200, "<InitiateMultipartUploadResult>" + bucketKey(path) + "<UploadId>" + uploadId
                        + "</UploadId></InitiateMultipartUploadResult>");
            } else if (method.equals("PUT") && uploadId != null && query.containsKey("partNumber")) {
                // Any part number is accepted here, where S3 rejects numbers outside 1 to 10000
                // with InvalidArgument; a non-numeric one gives 500.
                put(exchange, new File(parts(uploadId), String.valueOf(Integer.parseInt(query.get("partNumber")))));
            } else if (method.equals("POST") && uploadId != null) {
                complete(exchange, path, uploadId);
            } else if (method.equals("DELETE") && uploadId != null) {
                uploads.remove(uploadId);
                delete(parts(uploadId));
                exchange.sendResponseHeaders(204, -1);
            } else {
                error(exchange, 501, "NotImplemented", method + " " + exchange.getRequestURI());
            }
        } catch (Exception e) {
            error(exchange, 500, "InternalError", e.toString());
        } finally {
            exchange.close();
        }
    }

    /** Stores the request's content as target; answers its MD5 as the ETag. */
    private void put(HttpExchange exchange, File target) throws Exception {
        byte[] content = body(exchange);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(content);
        String sent = exchange.getRequestHeaders().getFirst("Content-MD5");
        if (sent != null && !sent.equals(Base64.getEncoder().encodeToString(md5))) {
            error(exchange, 400, "BadDigest", "Content-MD5 does not match the content");
            return;
        }
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), content);
        exchange.getResponseHeaders().add("ETag", "\"" + hex(md5) + "\"");
        exchange.sendResponseHeaders(200, -1);
    }

    /** Joins the parts the request lists, in its order, into the object; each ETag must match its part. */
    private void complete(HttpExchange exchange, String path, String uploadId) throws Exception {
        String list = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher part = Pattern.compile("<PartNumber>(\\d+)</PartNumber>\\s*<ETag>(?:\"|&quot;)?(\\w+)").matcher(list);
        ByteArrayOutputStream md5s = new ByteArrayOutputStream();
        File target = new File(folder, path);
        target.getParentFile().mkdirs();
        int count = 0;
        try (OutputStream out = Files.newOutputStream(target.toPath())) {
            // Parts need not be in ascending order nor, except the last, at least 5 MB, which S3
            // rejects with InvalidPartOrder and EntityTooSmall.
            while (part.find()) {
                File file = new File(parts(uploadId), String.valueOf(Integer.parseInt(part.group(1))));
                byte[] content = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
                byte[] md5 = MessageDigest.getInstance("MD5").digest(content);
                if (!file.exists() || !hex(md5).equals(part.group(2))) {
                    out.close();
                    target.delete();
                    error(exchange, 400, "InvalidPart", "part " + part.group(1));
                    return;
                }
                out.write(content);
                md5s.write(md5);
                count++;
            }
        }
        uploads.remove(uploadId);
        delete(parts(uploadId));
        String etag = hex(MessageDigest.getInstance("MD5").digest(md5s.toByteArray())) + "-" + count;
        xml(exchange, 200, "<CompleteMultipartUploadResult><Location>" + endpoint() + "/" + path + "</Location>"
                + bucketKey(path) + "<ETag>\"" + etag + "\"</ETag></CompleteMultipartUploadResult>");
    }

    private File parts(String uploadId) {
        return new File(folder, ".uploads/" + uploadId);
    }

    private static void delete(File dir) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) file.delete();
        dir.delete();
    }

    private static String bucketKey(String path) {
        int slash = path.indexOf('/');
        return "<Bucket>" + escape(path.substring(0, slash)) + "</Bucket><Key>" + escape(path.substring(slash + 1)) + "</Key>";
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The request's content, without the aws-chunked framing when the SDK signed it in chunks. */
    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if (!"STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(exchange.getRequestHeaders().getFirst("x-amz-content-sha256"))) {
            return in.readAllBytes();
        }
        // Each chunk: <hex size>;chunk-signature=<signature>\r\n<data>\r\n; the last has size 0.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            String header = line(in);
            int size = Integer.parseInt(header.substring(0, header.indexOf(';')), 16);
            if (size == 0) return out.toByteArray();
            byte[] chunk = in.readNBytes(size);
            if (chunk.length < size) throw new IOException("body ends inside a chunk");
            out.write(chunk);
            line(in);
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("body ends inside a chunk");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }

    private static void xml(HttpExchange exchange, int status, String body) throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, xml.length);
        exchange.getResponseBody().write(xml);
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        xml(exchange, status, "<Error><Code>" + code + "</Code><Message>" + escape(message) + "</Message></Error>");
    }

    public static void main(String[] args) throws IOException {
        S3StandIn s3 = new S3StandIn(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("S3 stand-in at " + s3.endpoint() + ", storing in " + args[0]);
    }
}
