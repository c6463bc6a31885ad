package ice.net;

import static org.junit.jupiter.api.Assertions.*;

import ice.util.net.URLStreamHandlerFactory;
import java.io.*;
import java.net.*;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of ice.net, each through the "http" handler against a server on 127.0.0.1. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class HttpTest {
    /**
     * Port 0 lets the system pick a free port; base is the URL prefix built from it.
     */
    static ServerSocket server;
    static String base;
    /** per path: the requests seen, each "socket-number request-head" */
    static final Map<String, List<String>> seen = Collections.synchronizedMap(new HashMap<>());
    /** the bodies of "/held" wait for this */
    static final java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);

    @BeforeAll
    static void start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        base = "http://127.0.0.1:" + server.getLocalPort();
        Thread t = new Thread(() -> {
            // n numbers accepted sockets from 0; id copies it because the serving lambda needs an
            // effectively final value.
            for (int n = 0; ; n++) {
                try {
                    Socket s = server.accept();
                    int id = n;
                    Thread c = new Thread(() -> serve(s, id));
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    // accept throws once stop closes the server socket, which ends this loop and
                    // its thread.
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @AfterAll
    static void stop() throws IOException {
        server.close();
    }

    @AfterEach
    void reset() {
        HttpURLConnection.setCookieManager(null);
        HttpURLConnection.setAuthenticationManager(null);
        HttpURLConnection.setProxyManager(null);
        HttpURLConnection.setCacheManager(null);
    }

    static void serve(Socket s, int id) {
        // Several requests are served in turn on one socket, so a client that keeps the connection
        // alive sends its next request here. The loop ends when the client closes or answer
        // returns false, and try-with-resources then closes the socket.
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                StringBuilder head = new StringBuilder();
                // The head is read one byte at a time up to the blank line, so no body byte is
                // consumed; -1 before the blank line means the client closed.
                while (!head.toString().endsWith("\r\n\r\n")) {
                    int c = in.read();
                    if (c == -1) return;
                    head.append((char) c);
                }
                String h = head.toString().trim(), target = h.split(" ")[1];
                String path = target.replaceFirst("^http://[^/]*", "");
                // The request body is read by its Content-length, found case-insensitively by
                // header; with no such header it is empty.
                byte[] body = in.readNBytes(header(h, "Content-length") == null ? 0 : Integer.parseInt(header(h, "Content-length")));
                // Logged before the answer is written, so a test that has its response already
                // finds the request in seen, starting with the socket id.
                seen.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>())).add(id + " " + h);
                if (!answer(out, h, target, path, new String(body))) return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Matches the header name case-insensitively at the start of a line and returns what follows
     * the colon, trimmed; "Content-length: 7" gives "7". Gives null when no line matches.
     */
    static String header(String head, String name) {
        for (String line : head.split("\r\n"))
            if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) return line.substring(name.length() + 1).trim();
        return null;
    }

    /** Writes the response for path; false when the connection is to be closed. */
    static boolean answer(OutputStream out, String h, String target, String path, String body) throws Exception {
        String auth = header(h, "Authorization");
        switch (path.replaceFirst("http:.*", "")) {
            // Two chunks of 5 and 6 bytes, then the last chunk, so the client should read "hello
            // world".
            case "/chunked": return send(out, "200 OK", "Transfer-Encoding: chunked\r\n", "5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n".getBytes(), false);
            case "/gzip": return send(out, "200 OK", "Content-Encoding: gzip\r\nContent-Length: " + gzip("zipped").length + "\r\n", gzip("zipped"), false);
            case "/chunkgz":
                byte[] z = gzip("zipped");
                // The whole gzip stream goes out as one chunk, its size written in hex, before the
                // last chunk.
                out.write(("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(z.length) + "\r\n").getBytes());
                out.write(z);
                out.write("\r\n0\r\n\r\n".getBytes());
                return true;
            // With neither a length nor chunking, the body ends only when the connection closes,
            // which returning false brings about.
            case "/gzipnl": send(out, "200 OK", "Content-Encoding: gzip\r\n", gzip("zipped"), false); return false;
            case "/redirect": return page(out, "302 Found", "Location: /cl\r\n", "moved");
            case "/refresh0": return page(out, "200 OK", "Refresh: 0; url=/cl\r\n", "old");
            // Refresh 0 is to be followed to /cl, which falls to the default "hello", while
            // Refresh 5 is not followed, so its own body "stay" comes back.
            case "/refresh5": return page(out, "200 OK", "Refresh: 5; url=/cl\r\n", "stay");
            case "/bad": return page(out, "400 Bad Request", "", "bad request");
            case "/post": return page(out, "200 OK", "", header(h, "Content-type") + " " + body);
            // Three cookies for /c: a plain one, a secure one this plain-HTTP test never gets
            // back, and an expired one. Only a=1 should come back from /c/echo.
            case "/c/set": return page(out, "200 OK", "Set-Cookie: a=1; path=/c; SameSite=Lax\r\nSet-Cookie: s=3; path=/c; secure\r\nSet-Cookie: b=2; path=/c; expires=Thu, 01-Jan-1970 00:00:00 GMT\r\n", "set");
            case "/": return page(out, "200 OK", "Set-Cookie: big=" + "x".repeat(1100) + "\r\nSet-Cookie: id=sub\r\nSet-Cookie: id=parent; domain=site.invalid\r\nSet-Cookie: m=4; Max-Age=soon\r\n", "root");
            // The text "null" comes back when the request carried no Cookie header.
            case "/c/echo": case "/echo": return page(out, "200 OK", "", "" + header(h, "Cookie"));
            // Echoes the request target: a whole URL shows the request went through the proxy, a
            // bare path that it went direct.
            case "/target": return page(out, "200 OK", "", target);
            case "/held":
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\nConnection: keep-alive\r\n\r\n".getBytes());
                out.flush();
                // The head is flushed at once but the four body bytes wait for release, so each
                // client holds its connection open until the test lets go.
                release.await();
                out.write("held".getBytes());
                return true;
            case "/basic": case "/norealm":
                // Only user u with password p gets in; the challenge carries realm r for /basic
                // and no realm for /norealm.
                if (("Basic " + Base64.getEncoder().encodeToString("u:p".getBytes())).equals(auth)) return page(out, "200 OK", "", "secret");
                return page(out, "401 Unauthorized", "WWW-Authenticate: Basic" + (path.equals("/basic") ? " realm=\"r\"" : "") + "\r\n", "denied");
            case "/nochallenge": return page(out, "401 Unauthorized", "", "denied");
            case "/digest/x": case "/digest/y":
                // Digest with realm d, the fixed nonce n0nce and no qop: HA1 = MD5("u:d:p"), HA2 =
                // MD5("GET:" + path), and the response is MD5(HA1 + ":n0nce:" + HA2). Because the
                // path goes into HA2, /digest/x and /digest/y each need a response of their own.
                String ha1 = md5("u:d:p"), ha2 = md5("GET:" + path);
                if (auth != null && auth.contains("response=\"" + md5(ha1 + ":n0nce:" + ha2) + "\"")) return page(out, "200 OK", "", "secret");
                return page(out, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"d\", nonce=\"n0nce\"\r\n", "denied");
            case "/stale":
                // With the ETag of an earlier answer this gives 304 and no body; otherwise it
                // gives a page with max-age 0, so a cache must ask again on each use.
                if ("\"v1\"".equals(header(h, "If-None-Match"))) return send(out, "304 Not Modified", "", new byte[0], false);
                return page(out, "200 OK", "Cache-Control: max-age=0\r\nETag: \"v1\"\r\nLast-Modified: Mon, 01 Jan 2001 00:00:00 GMT\r\n", "stale page");
            // max-age 600 lets a cache serve these without asking the server again.
            case "/fresh": case "/fresh2": return page(out, "200 OK", "Cache-Control: max-age=600\r\n", "page " + path);
            // /multi/ fails with 500, so the client has to try the URL embedded after it.
            case "/multi/": return page(out, "500 Server Error", "", "not here");
            case "/moved": return page(out, "302 Found", "Location: " + base + "/creds\r\n", "moved");
            // Echoes both credential headers; "null null" shows neither was sent.
            case "/creds": return page(out, "200 OK", "", auth + " " + header(h, "Proxy-Authorization"));
            case "/basic/moved": // signed in here, sent on to another host
                if (("Basic " + Base64.getEncoder().encodeToString("u:p".getBytes())).equals(auth)) return page(out, "302 Found", "Location: http://localhost:" + server.getLocalPort() + "/creds\r\n", "moved");
                return page(out, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"r\"\r\n", "denied");
            // Only the last chunk is sent, with no gzip bytes, and the connection is closed; the
            // body is expected to read as empty.
            case "/emptygz": send(out, "200 OK", "Content-Encoding: gzip\r\nTransfer-Encoding: chunked\r\n", "0\r\n\r\n".getBytes(), false); return false;
            case "/stall": case "/stallcl": case "/bigchunk": // part of the body, then nothing
                // /stall sends a 5-byte chunk and the size line of a 10-byte chunk with three of
                // its bytes; /stallcl promises 10 bytes; /bigchunk announces a chunk of 0x7f000000
                // bytes. Each then writes "hello" and goes silent for 2 seconds. For /bigchunk the
                // 25 writes come 50 ms apart, each gap under the 500 ms read timeout, so only the
                // final silence times out.
                out.write(("HTTP/1.1 200 OK\r\n" + (path.equals("/stallcl") ? "Content-Length: 10\r\n\r\n" : "Transfer-Encoding: chunked\r\n\r\n"
                    + (path.equals("/stall") ? "5\r\nhello\r\na\r\nabc" : "7f000000\r\n"))).getBytes());
                for (int i = path.equals("/bigchunk") ? 25 : 1; i > 0; i--) {
                    out.write("hello".getBytes());
                    out.flush();
                    Thread.sleep(50);
                }
                Thread.sleep(2000);
                return false;
            case "/split": // a header line, and the blank line after its CR, in writes of their own
                // The header name is split across writes, and the second write ends on the CR of
                // the blank line, whose LF comes with the body. The 200 ms pauses make each part
                // arrive in a read of its own.
                for (String part : new String[] {"HTTP/1.1 200 OK\r\nX-Te", "st: yes\r\nContent-Length: 5\r\n\r", "\nhello"}) {
                    out.write(part.getBytes());
                    out.flush();
                    Thread.sleep(200);
                }
                return false;
            default: return page(out, "200 OK", "X-Test: yes\r\n", "hello");
        }
    }

    /**
     * Content-Length is the byte length of the body, and the connection is kept alive.
     */
    static boolean page(OutputStream out, String status, String headers, String body) throws IOException {
        byte[] b = body.getBytes();
        return send(out, status, headers + "Content-Length: " + b.length + "\r\n", b, true);
    }

    /**
     * Returns true on every path; the cases that must close return false themselves after calling
     * it.
     */
    static boolean send(OutputStream out, String status, String headers, byte[] body, boolean keep) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\n" + headers
            + (keep ? "Connection: keep-alive\r\n" : "") + "\r\n").getBytes());
        out.write(body);
        out.flush();
        return true;
    }

    static byte[] gzip(String s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(b)) {
            g.write(s.getBytes());
        }
        return b.toByteArray();
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Opens url the way a program that keeps the factory's "http" entry does. */
    static java.net.HttpURLConnection open(String url) throws IOException {
        // The factory's handler is used directly rather than installed with
        // URL.setURLStreamHandlerFactory, which a JVM allows only once.
        URLStreamHandler h = new URLStreamHandlerFactory().createURLStreamHandler("http");
        return (java.net.HttpURLConnection) new URL(null, url, h).openConnection();
    }

    static String read(URLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes());
        }
    }

    static String get(String path) throws IOException {
        return read(open(base + path));
    }

    /**
     * The number of requests logged for the path, 0 for one never asked.
     */
    static int hits(String path) {
        return seen.getOrDefault(path, List.of()).size();
    }

    @Test
    void getInBothModes() throws Exception {
        // Equal socket ids for /keep1 and /keep2 show the first connection was kept and reused;
        // after clearAll, /keep3 must come on a new socket.
        assertEquals("hello", get("/keep1"));
        assertEquals("hello", get("/keep2"));
        assertEquals(seen.get("/keep1").get(0).split(" ")[0], seen.get("/keep2").get(0).split(" ")[0], "one socket");
        ConnectionManager.clearAll();
        assertEquals("hello", get("/keep3"));
        assertNotEquals(seen.get("/keep2").get(0).split(" ")[0], seen.get("/keep3").get(0).split(" ")[0], "idle socket closed");

        for (String persistent : new String[] {"true", "false"}) {
            // The property is set only while this session is made, and the session keeps the mode
            // it found for the paths below.
            System.setProperty("ice.net.persistent", persistent);
            HttpSession s = new HttpSession();
            System.clearProperty("ice.net.persistent");
            for (String path : new String[] {"/chunked", "/gzip", "/gzipnl", "/chunkgz", "/redirect", "/refresh0"}) {
                // The chunked body reads "hello world", the gzip ones "zipped", and both redirect
                // and Refresh 0 end on /cl, whose default body is "hello".
                String expect = path.equals("/chunked") ? "hello world" : path.contains("gz") ? "zipped" : "hello";
                assertEquals(expect, read(new HttpURLConnection(new URL(base + path), s)), persistent + " " + path);
            }
        }
        assertEquals("stay", get("/refresh5"));

        java.net.HttpURLConnection c = open(base + "/bad");
        assertEquals("bad request", read(c));
        assertEquals(400, c.getResponseCode());

        c = open(base + "/headers");
        assertEquals("yes", c.getHeaderField("X-Test"));
        assertEquals("text/plain", c.getContentType());
        assertEquals("hello", read(c));
        // The headers and the body above came from a single request.
        assertEquals(1, hits("/headers"));
    }

    @Test
    void busyHostLeavesOthers() throws Exception {
        List<InputStream> held = new ArrayList<>();
        // Four held responses take four connections to the host, and the fifth request's thread is
        // waited for until it is in TIMED_WAITING.
        for (int i = 0; i < 4; i++) held.add(open(base + "/held").getInputStream());
        // a fifth request waits for one of the four pooled connections of the host
        Thread fifth = new Thread(() -> assertDoesNotThrow(() -> get("/held")));
        fifth.start();
        while (fifth.getState() != Thread.State.TIMED_WAITING) Thread.sleep(10);
        // A second server socket on a new port counts as another host; it serves a single
        // connection, logged with id -1.
        try (ServerSocket other = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> assertDoesNotThrow(() -> serve(other.accept(), -1))).start();
            // another host is not held up by the waiting request
            assertEquals("hello", assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> read(open("http://127.0.0.1:" + other.getLocalPort() + "/other"))));
        }
        // Releasing lets every /held body finish; five hits show the waiting fifth request got a
        // connection once one was freed.
        release.countDown();
        for (InputStream in : held) assertEquals("held", new String(in.readAllBytes()));
        for (InputStream in : held) in.close();
        fifth.join();
        assertEquals(5, hits("/held"));
    }

    @Test
    void postForm() throws Exception {
        java.net.HttpURLConnection c = open(base + "/post");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.setDoOutput(true);
        c.getOutputStream().write("a=1&b=2".getBytes());
        assertEquals("application/x-www-form-urlencoded a=1&b=2", read(c));
        // Each logged entry is "id request-head", so its second word is the method.
        assertEquals("POST", seen.get("/post").get(0).split(" ")[1]);
    }

    @Test
    void cookies() throws Exception {
        CookieManager cm = new CookieManager();
        HttpURLConnection.setCookieManager(cm);
        get("/c/set");
        // The cookies set for /c come back under /c but not for /echo, which lies outside that
        // path.
        assertEquals("a=1", get("/c/echo"));
        assertEquals("null", get("/echo"));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The cookies are written and read back through object streams into a new manager, which
        // must still send a=1.
        try (ObjectOutputStream o = new ObjectOutputStream(saved)) {
            cm.writeCookies(o);
        }
        cm = new CookieManager();
        cm.readCookies(new ObjectInputStream(new ByteArrayInputStream(saved.toByteArray())));
        HttpURLConnection.setCookieManager(cm);
        assertEquals("a=1", get("/c/echo"));

        // through a proxy, a location without a path: the big cookie is dropped, the host and parent domain ones kept
        ProxyManager pm = new ProxyManager(HttpSession.getDefaultSession());
        // The test server itself is the proxy: it strips the absolute target to "/", which answers
        // with the root cookies.
        pm.setGlobalProxy(new Proxy("127.0.0.1", server.getLocalPort()));
        pm.setProxyUse(true);
        HttpURLConnection.setProxyManager(pm);
        assertEquals("root", read(open("http://www.site.invalid")));
        assertEquals("id=sub; id=parent; m=4", read(open("http://www.site.invalid/echo")));
    }

    @Test
    void authentication() throws Exception {
        for (String path : new String[] {"/basic", "/digest/x", "/norealm"}) {
            AuthenticationManager am = new AuthenticationManager();
            // Counts how often the listener is asked for credentials for one path.
            int[] asked = {0};
            am.addAuthenticationListener(e -> {
                asked[0]++;
                e.getAuthentication().setUser("u");
                e.getAuthentication().setPassword("p");
            });
            HttpURLConnection.setAuthenticationManager(am);
            assertEquals("secret", get(path), path);
            // a second page of the realm is signed for itself, without asking again
            if (path.startsWith("/digest")) assertEquals("secret", get("/digest/y"));
            // For /norealm the name removed is the empty string, its realm being empty.
            assertEquals(1, asked[0], path);
            // a realm removed by name is asked for again
            am.removeAuthentication(path.equals("/basic") ? "r" : path.equals("/digest/x") ? "d" : "");
            assertEquals("secret", get(path), path);
            assertEquals(2, asked[0], path);
        }
        java.net.HttpURLConnection h = open(base + "/headers");
        read(h);
        // The realm is parsed from the challenge string given, here "x".
        assertEquals("x", new AuthenticationManager().extractAuthentication(h.getURL(), h, "Basic realm=\"x\"").getRealm());
        HttpURLConnection.setAuthenticationManager(new AuthenticationManager());
        // A manager with no listener: a single request is made, and the 401 body comes back as the
        // answer with no retry.
        int before = hits("/basic");
        java.net.HttpURLConnection c = open(base + "/basic");
        assertEquals("denied", read(c));
        assertEquals(401, c.getResponseCode());
        assertEquals(before + 1, hits("/basic"));
        // a 401 without a challenge is the answer
        assertEquals("denied", read(open(base + "/nochallenge")));
    }

    @Test
    void proxy() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getLocalPort());
        System.setProperty("http.nonProxyHosts", "127.0.0.1");
        ProxyManager pm = new ProxyManager();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        HttpURLConnection.setProxyManager(pm);
        assertEquals("http://proxied.invalid/target", read(open("http://proxied.invalid/target")));
        assertEquals("/target", get("/target"));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        try (ObjectOutputStream o = new ObjectOutputStream(saved)) {
            pm.writeProxies(o);
        }
        pm = new ProxyManager(HttpSession.getDefaultSession());
        pm.readProxies(new ObjectInputStream(new ByteArrayInputStream(saved.toByteArray())));
        assertEquals(server.getLocalPort(), pm.getGlobalProxy().getPort());
        assertTrue(pm.isNoProxy("127.0.0.1"));
        // Subclassing through the protected no-argument constructor routes every writeObject to
        // writeObjectOverride, which here always fails, showing that writeProxies passes the
        // IOException on.
        ObjectOutputStream full = new ObjectOutputStream() {
            protected void writeObjectOverride(Object o) throws IOException { throw new IOException("disk full"); }
        };
        assertThrows(IOException.class, () -> new ProxyManager(HttpSession.getDefaultSession()).writeProxies(full));

        // proxy credentials stay with the proxy when a redirect leads to a host reached directly
        Authentication pa = new Authentication(new URL("http://proxied.invalid/"));
        pa.setUser("u");
        pa.setPassword("p");
        HttpURLConnection.getProxyManager().getGlobalProxy().setProxyAuthentication(pa);
        assertEquals("null null", read(open("http://proxied.invalid/moved")));
    }

    @Test
    void diskCache(@TempDir Path dir) throws Exception {
        CacheManager cm = new CacheManager();
        cm.addCache(new FileCache(dir.toString()));
        HttpURLConnection.setCacheManager(cm);
        // The second /fresh is served from the cache, so the server sees a single hit.
        assertEquals("page /fresh", get("/fresh"));
        assertEquals("page /fresh", get("/fresh"));
        assertEquals(1, hits("/fresh"));

        // The second /stale is asked again with If-None-Match "v1", and the 304 is answered from
        // the cached body.
        assertEquals("stale page", get("/stale"));
        assertEquals("stale page", get("/stale"));
        assertEquals(2, hits("/stale"));
        assertEquals("\"v1\"", header(seen.get("/stale").get(1), "If-None-Match"));

        // A new manager on the same directory still serves /fresh from the files written before,
        // without a new hit.
        cm = new CacheManager();
        cm.addCache(new FileCache(dir.toString()));
        HttpURLConnection.setCacheManager(cm);
        assertEquals("page /fresh2", get("/fresh2"));
        assertEquals("page /fresh", get("/fresh"));
        assertEquals(1, hits("/fresh"));

        // the files of the earlier runs count toward the size limit
        FileCache fc = new FileCache(dir.toString());
        // With a limit of 1 byte, the files already in the directory exceed it, so /fresh is
        // fetched from the server again.
        cm = new CacheManager();
        cm.addCache(fc);
        HttpURLConnection.setCacheManager(cm);
        fc.setMaxSize(1);
        assertEquals("page /fresh", get("/fresh"));
        assertEquals(2, hits("/fresh"));
    }

    @Test
    void bodiesCutShortOrEmpty() throws Exception {
        for (String persistent : new String[] {"true", "false"}) {
            System.setProperty("ice.net.persistent", persistent);
            // A 500 ms read timeout, taken by the session made here, turns each stall of the
            // server into a SocketTimeoutException in both modes.
            System.setProperty("ice.net.so_timeout", "500");
            HttpSession s = new HttpSession();
            System.clearProperty("ice.net.persistent");
            System.clearProperty("ice.net.so_timeout");
            // A gzip body with no bytes at all reads as the empty string.
            assertEquals("", read(new HttpURLConnection(new URL(base + "/emptygz"), s)), persistent);
            for (String path : new String[] {"/stall", "/stallcl", "/bigchunk"})
                assertThrows(SocketTimeoutException.class, () -> read(new HttpURLConnection(new URL(base + path), s)), persistent + " " + path);
        }
    }

    @Test
    void redirectsAndCandidates() throws Exception {
        AuthenticationManager am = new AuthenticationManager();
        am.addAuthenticationListener(e -> {
            e.getAuthentication().setUser("u");
            e.getAuthentication().setPassword("p");
        });
        HttpURLConnection.setAuthenticationManager(am);
        // The sign-in for /basic/moved succeeds, and the redirect to localhost is expected to
        // carry neither credential.
        assertEquals("null null", get("/basic/moved"));
        // the URL, then each URL it is made of, until one answers
        assertEquals("hello", get("/multi/" + base + "/cl"));
    }

    @Test
    void failedConnects() throws Exception {
        // Names under .invalid never resolve, and both getResponseCode and getInputStream must
        // report it as UnknownHostException.
        java.net.HttpURLConnection c = open("http://unresolvable.invalid/");
        assertThrows(UnknownHostException.class, c::getResponseCode);
        assertThrows(UnknownHostException.class, c::getInputStream);
        // 70000 lies outside the port range of 0 to 65535.
        assertThrows(IllegalArgumentException.class, () -> read(open("http://localhost:70000/")));
        // a direct entry that fails gives way to the proxy after it
        HttpURLConnection.setGlobalProxyResolver(u -> new Proxy[] {new Proxy(), new Proxy("127.0.0.1", server.getLocalPort())});
        // The direct entry fails on the unresolvable host, and the test server, tried next as
        // proxy, echoes the whole URL.
        assertEquals("http://proxied.invalid/target", read(open("http://proxied.invalid/target")));
    }

    @Test
    void lateSocketClosed() throws Exception {
        // A backlog of 1 lets the accept queue fill after few connects.
        try (ServerSocket ss = new ServerSocket(0, 1, server.getInetAddress())) {
            List<Socket> queued = new ArrayList<>();
            try {
                // a full accept queue drops the next connect's SYN, which is sent again a second later
                while (true) {
                    // Connects are made until one times out after 300 ms, which marks the queue as
                    // full.
                    Socket q = new Socket();
                    q.connect(ss.getLocalSocketAddress(), 300);
                    queued.add(q);
                }
            } catch (SocketTimeoutException e) {
            }
            // With the queue full, createSocket is expected to throw. After the queued sockets are
            // accepted, the connection it left behind arrives late and must already be closed from
            // the client side, so read gives -1 within 5 seconds.
            NonBlockingConnectionManager m = new NonBlockingConnectionManager(100, new HttpSession());
            assertThrows(IOException.class, () -> m.createSocket(ss.getInetAddress(), ss.getLocalPort()));
            for (Socket q : queued) ss.accept();
            Socket late = ss.accept();
            late.setSoTimeout(5000);
            assertEquals(-1, late.getInputStream().read());
        }
    }

    @Test
    void headersAcrossReads() throws Exception {
        HttpURLConnection c = new HttpURLConnection(new URL(base + "/split"));
        // Conn runs over a socket of its own against /split, whose head arrives in three writes;
        // each header must still come out whole. Header keys come back lower-cased, as the lookups
        // below expect.
        InputStream in = new Conn(new Socket(server.getInetAddress(), server.getLocalPort())).getInputStream(c);
        Map<String, String> h = new HashMap<>();
        for (int i = 0; c.getHeaderFieldKey(i) != null; i++) h.put(c.getHeaderFieldKey(i), c.getHeaderField(i));
        assertEquals("yes", h.get("x-test"));
        assertEquals("5", h.get("content-length"));
        assertEquals("hello", new String(in.readAllBytes()));
    }
}
