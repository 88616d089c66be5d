/*
 * Stand-in for the network services the Nokia Search MIDlet talks to, all on one port:
 *  - the configuration (plugin update) server: POST /config (app property UpdateServerAddress), which
 *    compares the client's plugins with the descriptors in plugins/ and answers install, update and
 *    remove actions, the logLevel cookie and a newer application version (server.properties);
 *  - the plugin descriptors and icons it hands out: GET /plugins/<file>, GET /img/[s/|i/]<name>.png
 *    (96, 40 or 24 pixels);
 *  - the five search back-ends, each in the format of its result parser, all searching data.txt:
 *    NokiaSearch RSS GET /nokia/search, Yahoo image search GET /yahoo/images, Yandex XML
 *    GET /yandex/xmlsearch (+ GET /yandex/time), Baidu GET /baidu/s, MSN Live Search POST /msn/search,
 *    and the shared-secret text GET /secret;
 *  - the web pages the result links point at: GET /page/<slug>;
 *  - the usage-log server http://log.example/advertservlet/advert?... ; requests may come proxy-style
 *    (absolute URI in the request line) when the JVM's http.proxyHost/Port point here.
 * Run: java stubs/server/StandInServer.java [port=8090] [dataDir=/tmp/standin] [home=stubs/server]
 * home holds data.txt, server.properties, withdrawn.txt and plugins/; dataDir receives usage.log.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Answers every request through one HttpServer context, choosing by path in handle: configuration
 * answers, plugin files, five search result formats, generated images, record pages and an
 * appended usage log. Unlike the real services it imitates, every search answer is built from the
 * rows that main loads once from data.txt. The configuration answer is shaped by
 * server.properties, withdrawn.txt and the descriptors in plugins/. Any exception thrown while
 * answering becomes a 500 reply carrying the exception text.
 */
public class StandInServer {
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    static final String APP_UID = "0x20009b78";
    // data.txt columns
    static final int TITLE = 0, LINK = 1, DESC = 2, PHONE = 3, STREET = 4, POSTCODE = 5, CITY = 6, COUNTRY = 7,
            LAT = 8, LON = 9, IMAGE = 10;
    static final String SECRET = Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);

    static Path home, dataDir;
    static int port;
    static final List<String[]> rows = new ArrayList<>();
    static final Properties settings = new Properties();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        dataDir = Paths.get(args.length > 1 ? args[1] : "/tmp/standin");
        home = Paths.get(args.length > 2 ? args[2] : Files.isDirectory(Paths.get("stubs/server")) ? "stubs/server" : ".");
        Files.createDirectories(dataDir);
        for (String line : Files.readAllLines(home.resolve("data.txt"), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        }
        Path props = home.resolve("server.properties");
        if (Files.exists(props)) {
            try (Reader r = Files.newBufferedReader(props)) { settings.load(r); }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in server on port " + port + ", " + rows.size() + " records from " + home
                + ", log in " + dataDir.resolve("usage.log"));
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();   // also right for proxy-style absolute URIs
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> q = params(uri.getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null || path.startsWith("/advertservlet") ? "localhost:" + port : host);
            System.out.println(ex.getRequestMethod() + " " + uri + (body.isEmpty() ? "" : "  [" + body.length() + " bytes]"));
            if (path.equals("/config")) {
                reply(ex, 200, "text/xml; charset=utf-8", config(body, base));
            } else if (path.startsWith("/plugins/")) {
                Path f = home.resolve("plugins").resolve(Paths.get(path.substring(9)).getFileName().toString());
                if (Files.isRegularFile(f) && f.toString().endsWith(".xml")) {
                    reply(ex, 200, "text/xml; charset=utf-8", Files.readString(f));
                } else {
                    reply(ex, 404, "text/plain", "no such plugin");
                }
            } else if (path.equals("/nokia/search")) {
                reply(ex, 200, "text/xml; charset=utf-8", nokiaSearch(q, base));
            } else if (path.equals("/yahoo/images")) {
                reply(ex, 200, "text/xml; charset=utf-8", yahoo(q, base));
            } else if (path.equals("/yandex/xmlsearch")) {
                reply(ex, 200, "text/xml; charset=utf-8", yandex(q, base));
            } else if (path.equals("/yandex/time")) {
                reply(ex, 200, "text/xml; charset=utf-8", XML + "<response><time>" + now() + "</time></response>");
            } else if (path.equals("/baidu/s")) {
                reply(ex, 200, "text/xml; charset=utf-8", baidu(q, base));
            } else if (path.equals("/msn/search")) {
                Map<String, String> all = new HashMap<>(q);
                all.putAll(params(body.startsWith("?") ? body.substring(1) : body));
                reply(ex, 200, "text/xml; charset=utf-8", msn(all, base));
            } else if (path.equals("/secret")) {
                reply(ex, 200, "text/plain", SECRET);
            } else if (path.startsWith("/img/")) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                if (!name.endsWith(".png") || name.length() < 5) {
                    reply(ex, 404, "text/plain", "no such image");
                } else {
                    // Any name ending in .png yields an image drawn from that name, so an unknown
                    // image name never gets a 404.
                    byte[] png = png(name.substring(0, name.length() - 4), path.startsWith("/img/s/") ? 40 : path.startsWith("/img/i/") ? 24 : 96);
                    reply(ex, 200, "image/png", png);
                }
            } else if (path.startsWith("/page/")) {
                page(ex, path, base);
            } else if (path.equals("/advertservlet/advert")) {
                String line = uri.getRawQuery() != null ? uri.getRawQuery() : body;
                String entry = stamp() + "\t" + line + "\n";
                Files.writeString(dataDir.resolve("usage.log"), entry, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                System.out.print("  usage log: " + entry);
                reply(ex, 200, "text/plain", "OK");
            } else {
                reply(ex, 404, "text/plain", "not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", e.toString());
        }
    }

    // ---- configuration server -------------------------------------------------------------------

    static String config(String request, String base) throws IOException {
        Map<String, String> have = new LinkedHashMap<>();
        Matcher group = Pattern.compile("<detail\\s+groupId=\"plugins\"\\s*>(.*?)</detail>", Pattern.DOTALL).matcher(request);
        if (group.find()) {
            Matcher d = Pattern.compile("<detail\\s+id=\"([^\"]*)\"\\s+value=\"([^\"]*)\"").matcher(group.group(1));
            while (d.find()) have.put(d.group(1).toLowerCase(), d.group(2));
        }
        String country = find(request, "<detail\\s+id=\"selectedCountry\"\\s+value=\"([^\"]*)\"", "");
        String clientVersion = find(request, "<software[^>]*\\sversion=\"([^\"]*)\"", "0");
        String level = settings.getProperty("logLevel",
                find(request, "<cookie\\s+key=\"logLevel\">\\s*<value>([^<]*)</value>", "full")).trim();
        boolean forceInstall = Boolean.parseBoolean(settings.getProperty("forceInstall", "false"));
        boolean forceRemove = Boolean.parseBoolean(settings.getProperty("forceRemove", "true"));
        System.out.println("  client " + clientVersion + ", country " + country + ", plugins " + have);

        StringBuilder x = new StringBuilder(XML);
        x.append("<configurationResponse version=\"1.0\" xmlns=\"http://nokia.com/preminet/protocol/configuration/v/1/0\">");
        x.append("<cookies><cookie key=\"logLevel\"><value>").append(esc(level)).append("</value></cookie></cookies>");
        StringBuilder list = new StringBuilder();
        List<String> actions = new ArrayList<>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(home.resolve("plugins"), "*.xml")) {
            for (Path f : dir) {
                String xml = Files.readString(f);
                String id = find(xml, "<K>([^<]*)</K>", "").trim().toLowerCase();
                String version = find(xml, "<D>([^<]*)</D>", "0").trim();
                String uri = base + "/plugins/" + f.getFileName();
                String mine = have.get(id);
                // Install is offered for a plugin the client lacks, and update only when the
                // descriptor's D version is newer. Removals come from withdrawn.txt alone, so a
                // plugin with no descriptor in plugins/ is not removed on that account.
                String type = mine == null ? "install" : newer(version, mine) ? "update" : null;
                if (type != null) {
                    x.append(action(type, id, version, uri, forceInstall));
                    actions.add(type + " " + id + " " + version);
                }
                list.append("<detail id=\"").append(esc(id)).append("\"><detail id=\"version\" value=\"").append(esc(version))
                        .append("\"/><detail id=\"uri\" value=\"").append(esc(uri)).append("\"/></detail>");
            }
        }
        Path withdrawn = home.resolve("withdrawn.txt");
        if (Files.exists(withdrawn)) {
            for (String line : Files.readAllLines(withdrawn)) {
                String[] w = line.trim().split("\\s+");   // id [MCC where it stays ...]
                if (line.isBlank() || line.startsWith("#") || !have.containsKey(w[0].toLowerCase())) continue;
                // An id followed by country codes stays for clients whose selectedCountry is one
                // of them. With the line foo 244, a client that has foo loses it unless its
                // country is 244.
                if (Arrays.asList(w).subList(1, w.length).contains(country)) continue;
                String id = w[0].toLowerCase();
                x.append(action("remove", id, have.get(id), "", forceRemove));
                actions.add("remove " + id);
            }
        }
        String appVersion = settings.getProperty("appVersion", "").trim();
        if (!appVersion.isEmpty() && newer(appVersion, clientVersion)) {
            x.append(action("update", APP_UID, appVersion, settings.getProperty("appUri", base + "/NokiaSearch.jad"), false));
            actions.add("application " + appVersion);
        }
        x.append("<details><detail groupId=\"pluginList\">").append(list).append("</detail></details>");
        x.append("</configurationResponse>");
        System.out.println("  actions " + actions + ", logLevel " + level);
        return x.toString();
    }

    static String action(String type, String id, String version, String uri, boolean force) {
        return "<actionRequest type=\"" + type + "\" target=\"" + esc(id) + "\" force=\"" + force + "\">"
                + "<updateDetails id=\"" + esc(id) + "\" uri=\"" + esc(uri) + "\" version=\"" + esc(version) + "\"/>"
                + "</actionRequest>";
    }

    /** true if dotted version a is newer than b */
    static boolean newer(String a, String b) {
        // Missing or non-numeric parts count as 0. For newer("1.2.1","1.2"), index 2 compares 1
        // with 0 and gives true. For newer("1.2.0","1.2") all parts are equal, so the result is
        // false.
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? toInt(x[i], 0) : 0, r = i < y.length ? toInt(y[i], 0) : 0;
            if (p != r) return p > r;
        }
        return false;
    }

    // ---- search back-ends ------------------------------------------------------------------------

    /** records containing every keyword (case-insensitive) in title, description, street, city or country */
    static List<String[]> search(String query) {
        // Matching is plain substring matching of all words, with hits in data.txt order and no
        // ranking. An empty query splits into one empty word, which every record contains, so it
        // matches all rows.
        String[] words = query.toLowerCase().trim().split("\\s+");
        List<String[]> hits = new ArrayList<>();
        for (String[] r : rows) {
            String text = (r[TITLE] + " " + r[DESC] + " " + r[STREET] + " " + r[CITY] + " " + r[COUNTRY]).toLowerCase();
            if (Arrays.stream(words).allMatch(text::contains)) hits.add(r);
        }
        System.out.println("  query \"" + query + "\": " + hits.size() + " hits");
        return hits;
    }

    static List<String[]> slice(List<String[]> hits, int from, int count) {
        return hits.subList(Math.min(Math.max(from, 0), hits.size()), Math.min(Math.max(from, 0) + Math.max(count, 0), hits.size()));
    }

    /** NokiaSearch RSS: ?q=&i=<start index, 0-based>&n=<page size>[&key=][&sId=] */
    static String nokiaSearch(Map<String, String> q, String base) {
        String query = q.getOrDefault("q", "");
        int start = Math.max(0, toInt(q.get("i"), 0)), n = Math.max(1, toInt(q.get("n"), 10));
        // The key is only logged, so a request with a missing or malformed key still gets results.
        checkKey(q.get("key"));
        String sid = md5(query).substring(0, 12);
        if (q.containsKey("sId")) System.out.println("  session " + q.get("sId") + (sid.equals(q.get("sId")) ? " continued" : " is another query's"));
        List<String[]> hits = search(query);
        StringBuilder x = new StringBuilder(XML);
        x.append("<rss version=\"2.0\" xmlns:nsp=\"http://www.nokia.com/nsp\" xmlns:geo=\"http://www.w3.org/2003/01/geo/wgs84_pos#\">");
        x.append("<channel><title>Nokia Search: ").append(esc(query)).append("</title><link>").append(base).append("/nokia/search</link>");
        x.append("<nsp:channelExt numRsltPp=\"").append(n).append("\" sIndx=\"").append(start).append("\" sId=\"").append(sid).append("\"/>");
        x.append("<nsp:mRslt cat=\"tot\" n=\"").append(hits.size()).append("\"/>");
        for (String[] r : slice(hits, start, n)) {
            x.append("<item><title>").append(esc(r[TITLE])).append("</title><link>").append(esc(abs(base, r[LINK])))
                    .append("</link><description>").append(esc(r[DESC])).append("</description><nsp:tel>").append(esc(r[PHONE]))
                    .append("</nsp:tel><nsp:cAddr str=\"").append(esc(r[STREET])).append("\" pCd=\"").append(esc(r[POSTCODE]))
                    .append("\" cty=\"").append(esc(r[CITY])).append("\" ctry=\"").append(esc(r[COUNTRY])).append("\"/><geo:lat>")
                    .append(r[LAT]).append("</geo:lat><geo:long>").append(r[LON]).append("</geo:long><enclosure url=\"")
                    .append(esc(abs(base, r[IMAGE]))).append("\" type=\"image/png\"/></item>");
        }
        return x.append("</channel></rss>").toString();
    }

    /** Yahoo image search: ?query=&start=<1-based, 0 = 1>&results=<page size>; no whitespace between elements */
    static String yahoo(Map<String, String> q, String base) throws IOException {
        String query = q.getOrDefault("query", "");
        int start = Math.max(1, toInt(q.get("start"), 1)), n = Math.min(50, Math.max(1, toInt(q.get("results"), 10)));
        System.out.println("  region " + q.get("region"));
        List<String[]> hits = search(query);
        List<String[]> page = slice(hits, start - 1, n);
        StringBuilder x = new StringBuilder(XML);
        x.append("<ResultSet totalResultsAvailable=\"").append(hits.size()).append("\" totalResultsReturned=\"").append(page.size())
                .append("\" firstResultPosition=\"").append(start).append("\">");
        for (String[] r : page) {
            String image = abs(base, r[IMAGE]);
            String name = image.substring(image.lastIndexOf('/') + 1, image.length() - 4);
            x.append("<Result><Title>").append(esc(r[TITLE])).append("</Title><Summary>").append(esc(r[DESC] + ", " + r[CITY]))
                    .append("</Summary><Url>").append(esc(image)).append("</Url><ClickUrl>").append(esc(image))
                    .append("</ClickUrl><RefererUrl>").append(esc(abs(base, r[LINK]))).append("</RefererUrl><FileSize>")
                    .append(png(name, 96).length).append("</FileSize><FileFormat>png</FileFormat><Height>96</Height><Width>96</Width>")
                    .append("<Thumbnail><Url>").append(esc(image.replace("/img/", "/img/s/")))
                    .append("</Url><Height>40</Height><Width>40</Width></Thumbnail></Result>");
        }
        return x.append("</ResultSet>").toString();
    }

    /** Yandex XML: ?query=&page=<0-based page>&groups=<groups on page>&time=&pwd= ; keywords marked with hlword */
    static String yandex(Map<String, String> q, String base) {
        String query = q.getOrDefault("query", "");
        int pageNo = Math.max(0, toInt(q.get("page"), 0)), n = Math.max(1, toInt(q.get("groups"), 10));
        String time = q.get("time");
        // The signing time and password are only logged. An old, unreadable or absent time does
        // not stop the answer.
        if (time != null) {
            try {
                SimpleDateFormat f = utc("yyyyMMdd'T'HHmmss");
                long age = Math.abs(System.currentTimeMillis() - f.parse(time.toUpperCase()).getTime()) / 1000;
                System.out.println("  signed at " + time + " (" + age + " s ago), password " + (hex(q.get("pwd")) ? "present" : "missing"));
            } catch (Exception e) {
                System.out.println("  unreadable time " + time);
            }
        }
        List<String[]> hits = search(query);
        List<String[]> page = slice(hits, pageNo * n, n);
        StringBuilder x = new StringBuilder(XML);
        x.append("<yandexsearch version=\"1.0\"><request><query>").append(esc(query)).append("</query><page>").append(pageNo)
                .append("</page></request><response date=\"").append(now()).append("\"><reqid>").append(md5(query + pageNo), 0, 16)
                .append("</reqid><found priority=\"all\">").append(hits.size()).append("</found><results><grouping attr=\"d\" mode=\"deep\" groups-on-page=\"")
                .append(n).append("\" docs-in-group=\"1\" curcateg=\"-1\"><found priority=\"all\">").append(hits.size())
                .append("</found><page first=\"").append(pageNo * n + 1).append("\" last=\"").append(pageNo * n + page.size())
                .append("\">").append(pageNo).append("</page>");
        for (String[] r : page) {
            String url = abs(base, r[LINK]);
            String domain = URI.create(url).getAuthority();
            x.append("<group><categ attr=\"d\" name=\"").append(esc(domain)).append("\"/><doccount>1</doccount><doc id=\"")
                    .append(md5(url), 0, 16).append("\"><url>").append(esc(url)).append("</url><domain>").append(esc(domain))
                    .append("</domain><title>").append(mark(r[TITLE], query)).append("</title><passages><passage>")
                    .append(mark(r[DESC] + ". " + r[STREET] + ", " + r[CITY], query)).append("</passage></passages></doc></group>");
        }
        return x.append("</grouping></results></response></yandexsearch>").toString();
    }

    /** Baidu: ?word=&pn=<0-based offset>&rn=<page size> */
    static String baidu(Map<String, String> q, String base) {
        String query = q.getOrDefault("word", "");
        int pn = Math.max(0, toInt(q.get("pn"), 0)), rn = Math.max(1, toInt(q.get("rn"), 10));
        List<String[]> hits = search(query);
        List<String[]> page = slice(hits, pn, rn);
        StringBuilder x = new StringBuilder(XML);
        x.append("<baidu><query>").append(esc(query)).append("</query><WebResults count=\"").append(page.size())
                .append("\" offset=\"").append(pn).append("\" total=\"").append(hits.size()).append("\">");
        for (String[] r : page) {
            x.append("<result><title>").append(esc(r[TITLE])).append("</title><url>").append(esc(abs(base, r[LINK])))
                    .append("</url><abstract>").append(esc(r[DESC] + ". " + r[STREET] + ", " + r[CITY])).append("</abstract></result>");
        }
        return x.append("</WebResults></baidu>").toString();
    }

    /** MSN Live Search (usually POST, form body): q=&first=<0-based>&count=<max 10>&mkt= */
    static String msn(Map<String, String> q, String base) {
        String query = q.getOrDefault("q", "");
        int first = Math.max(0, toInt(q.get("first"), 0)), n = Math.min(10, Math.max(1, toInt(q.get("count"), 10)));
        System.out.println("  market " + q.get("mkt"));
        List<String[]> hits = search(query);
        StringBuilder x = new StringBuilder(XML);
        x.append("<SearchResponse Version=\"1.1\"><Query><SearchTerms>").append(esc(query)).append("</SearchTerms></Query><Responses>")
                .append("<SourceResponse><Source>Web</Source><Offset>").append(first).append("</Offset><Total>").append(hits.size())
                .append("</Total><Results>");
        for (String[] r : slice(hits, first, n)) {
            String url = abs(base, r[LINK]);
            x.append("<Result><Title>").append(esc(r[TITLE])).append("</Title><Description>").append(esc(r[DESC] + ", " + r[CITY]))
                    .append("</Description><Url>").append(esc(url)).append("</Url><DisplayUrl>").append(esc(url.substring(7)))
                    .append("</DisplayUrl></Result>");
        }
        return x.append("</Results></SourceResponse></Responses></SearchResponse>").toString();
    }

    static void page(HttpExchange ex, String path, String base) throws IOException {
        for (String[] r : rows) {
            if (r[LINK].equals(path)) {
                reply(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + esc(r[TITLE]) + "</title></head><body><h1>"
                        + esc(r[TITLE]) + "</h1><p>" + esc(r[DESC]) + "</p><p>" + esc(r[STREET] + ", " + r[POSTCODE] + " " + r[CITY]
                        + ", " + r[COUNTRY]) + "<br>" + esc(r[PHONE]) + "</p><img src=\"" + esc(abs(base, r[IMAGE])) + "\"></body></html>");
                return;
            }
        }
        reply(ex, 404, "text/plain", "no such page");
    }

    /** a coloured square with the name's first letter */
    static byte[] png(String name, int size) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // String.hashCode is fixed for a given string, so a name gets the same colour on every run
        // and at every size.
        g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.55f, 0.8f));
        g.fillRect(0, 0, size, size);
        g.setColor(Color.WHITE);
        try {
            String letter = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size * 3 / 5));
            FontMetrics fm = g.getFontMetrics();
            g.drawString(letter, (size - fm.stringWidth(letter)) / 2, (size + fm.getAscent() - fm.getDescent()) / 2);
        } catch (Throwable noFonts) {
            g.fillOval(size / 4, size / 4, size / 2, size / 2);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- helpers ------------------------------------------------------------------------------------

    static void checkKey(String key) {
        if (key != null) System.out.println("  shared-secret key " + (hex(key) ? "present" : "malformed: " + key));
    }

    /** escapes the text and wraps each keyword found in it in Yandex's hlword element */
    static String mark(String text, String query) {
        String lower = text.toLowerCase();
        StringBuilder out = new StringBuilder();
        int at = 0;
        while (true) {
            int best = -1, length = 0;
            for (String w : query.toLowerCase().trim().split("\\s+")) {
                int i = w.isEmpty() ? -1 : lower.indexOf(w, at);
                if (i >= 0 && (best < 0 || i < best || i == best && w.length() > length)) { best = i; length = w.length(); }
            }
            if (best < 0) return out.append(esc(text.substring(at))).toString();
            out.append(esc(text.substring(at, best))).append("<hlword priority=\"strict\">")
                    .append(esc(text.substring(best, best + length))).append("</hlword>");
            at = best + length;
        }
    }

    static Map<String, String> params(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                m.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return m;
    }

    static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        reply(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String find(String text, String regex, String fallback) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        return m.find() ? m.group(1) : fallback;
    }

    static String abs(String base, String link) {
        return link.startsWith("/") ? base + link : link;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    static boolean hex(String s) {
        return s != null && s.matches("([0-9a-fA-F]{2}){16,}");
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static String now() {
        return utc("yyyyMMdd'T'HHmmss").format(new Date());
    }

    static String stamp() {
        return utc("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
