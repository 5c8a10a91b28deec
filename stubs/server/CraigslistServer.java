// A stand-in for Craigslist's servers (and the two other sites the app calls: the Android market
// page and the recaptcha service), for the tests and the start command. It is a small web site on
// this machine: the JVM's hosts file (stubs/server/hosts) points the app's host names at it, and it
// answers in the markup the app's parsers read, computed from the requests and from the data files
// in data/ beside it: sites list, city pages, search, listings, reply and contact pages, flagging,
// images, accounts with login and recaptcha words, the posting flow and the app's current version.
package server;

import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.*;

public final class CraigslistServer {
    static final class City { String key, host, region, state, name; boolean apts; List<Area> areas = new ArrayList<>(); }
    static final class Area { String code, name; List<String> hoods; }
    static final class Sec { String code, name; boolean price; List<Cat> cats = new ArrayList<>(); }
    static final class Cat { String code, name; Sec sec; Cat up; List<Cat> kids = new ArrayList<>(); }
    static final class Item { String id, code, title, body, phone, where, owner; City city; Area area; int price, pics; char contact = 'n'; long posted, updated; }
    static final class Post { String token, account, title = "", price = "", postal = "", body = "", email = "", hood, err, url; City city; Area area; Sec sec; Cat cat; int images; String step = "type"; }
    record Res(int code, String type, byte[] body, Map<String, String> headers) {}

    static final long START = System.currentTimeMillis();
    static final String COOKIE = "cl_session", CAPTCHA = "http://www.google.com/recaptcha/api/noscript?k=stand-in";
    static boolean started;
    static Path dir;
    static final List<City> cities = new ArrayList<>();
    static final List<Sec> secs = new ArrayList<>();
    static final List<String[]> types = new ArrayList<>(); // {posting type, section code}
    static final Map<String, Cat> cats = new HashMap<>();
    static final Map<String, String> alias = new HashMap<>(), sessions = new ConcurrentHashMap<>();
    static final Map<String, List<String>> site = new HashMap<>();
    static final Map<String, String[]> accounts = new HashMap<>();
    static final List<Item> items = new CopyOnWriteArrayList<>();
    static final Map<String, Item> byId = new ConcurrentHashMap<>();
    static final Map<String, Post> posts = new ConcurrentHashMap<>();
    static final Set<String> challenges = ConcurrentHashMap.newKeySet(), codes = ConcurrentHashMap.newKeySet(), agreed = ConcurrentHashMap.newKeySet();
    static final Random rnd = new Random();

    /** Serves http (80) and https (443) on the address www.craigslist.org resolves to; a second call does nothing. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        try {
            dir = Paths.get(System.getProperty("stub.dir", "stubs/server"));
            load();
            InetAddress addr;
            try { addr = InetAddress.getByName("www.craigslist.org"); } catch (UnknownHostException e) { addr = InetAddress.getLoopbackAddress(); }
            ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
            SSLContext ssl = ssl();
            for (int port : new int[] {80, 443}) {
                HttpServer s;
                try {
                    s = port == 80 ? HttpServer.create(new InetSocketAddress(addr, port), 50) : HttpsServer.create(new InetSocketAddress(addr, port), 50);
                } catch (BindException e) {
                    System.err.println("stand-in server: " + addr + ":" + port + " is taken, left to whoever holds it");
                    continue;
                }
                if (s instanceof HttpsServer h) h.setHttpsConfigurator(new HttpsConfigurator(ssl));
                s.createContext("/", CraigslistServer::handle);
                s.setExecutor(pool);
                s.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Craigslist stand-in server running for " + hosts());
        new CountDownLatch(1).await();
    }

    // ---- data files

    static List<String[]> rows(String file) throws IOException {
        return Files.readAllLines(dir.resolve("data/" + file)).stream().filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.split("\\|", -1)).collect(Collectors.toList());
    }

    static void load() throws IOException {
        for (String[] r : rows("sites.txt")) {
            City c = new City();
            c.region = r[0]; c.state = r[1]; c.host = r[2]; c.key = r[2].split("\\.")[0]; c.name = r[3]; c.apts = r[5].equals("apts");
            for (String a : r[4].split(";")) {
                String[] p = a.split(":", -1);
                Area ar = new Area();
                ar.code = p[0]; ar.name = p[1]; ar.hoods = p[2].isEmpty() ? List.of() : List.of(p[2].split(","));
                c.areas.add(ar);
            }
            cities.add(c);
        }
        Sec s = null;
        for (String[] r : rows("categories.txt")) {
            if (r[0].startsWith(">")) {
                secs.add(s = new Sec());
                s.code = r[0].substring(1); s.name = r[1]; s.price = r[3].equals("price");
                for (String t : r[2].split(",")) types.add(new String[] {t, s.code});
            } else if (r[0].startsWith("~")) alias.put(r[0].substring(1), r[1]);
            else {
                String[] c = r[0].split(":");
                Cat m = cat(c[0], r[1], s, null);
                for (int i = 1; i < c.length; i++) m.kids.add(cat(c[i], r[1] + (i == 1 ? " - by owner" : " - by dealer"), s, m));
                s.cats.add(m);
            }
        }
        for (String[] r : rows("accounts.txt")) accounts.put(r[0].toLowerCase(), new String[] {r[1], r[2]});
        for (String[] r : rows("site.txt")) site.computeIfAbsent(r[0].split(" ")[0], k -> new ArrayList<>()).add(r[0].substring(r[0].indexOf(' ') + 1).toLowerCase());
        long id = 3800000000L;
        for (String[] r : rows("listings.txt"))
            if (!r[0].startsWith("+")) {
                City c = city(r[1]);
                Item it = item(r[0], c, r[2].isEmpty() ? c.areas.get(0) : area(c, r[2]), r[3], Integer.parseInt(r[4]), r[8], r[9]);
                it.pics = Integer.parseInt(r[5]);
                it.posted = START - Long.parseLong(r[6]) * 3600_000;
                if (!r[7].isEmpty()) { it.contact = r[7].charAt(0); it.phone = r[7].substring(2); }
            } else for (City c : cities) { // generated: count listings of the category in each city
                Random g = new Random((c.key + r[0]).hashCode());
                String[] first = r[4].split(","), second = r[5].split(",");
                int min = Integer.parseInt(r[2]), max = Integer.parseInt(r[3]);
                for (int i = 0; i < Integer.parseInt(r[1]); i++) {
                    Area a = c.areas.get(i % c.areas.size());
                    Item it = item("" + id++, c, a, r[0].substring(1), max == 0 ? 0 : (min + g.nextInt(max - min + 1)) / 5 * 5,
                            first[g.nextInt(first.length)] + " " + second[g.nextInt(second.length)], r[6]);
                    if (!a.hoods.isEmpty()) it.where = a.hoods.get(g.nextInt(a.hoods.size()));
                    it.body += " Located in " + it.where + ".";
                    it.pics = i % 4;
                    it.posted = START - (i * 97L + g.nextInt(60)) * 60_000;
                    it.updated = i % 7 == 3 ? it.posted + 3600_000 : 0;
                    it.contact = "rcn".charAt(i % 3);
                    it.phone = String.format("(%d) 555-%04d", 201 + Math.abs(c.key.hashCode()) % 700, g.nextInt(10000));
                }
            }
    }

    static Cat cat(String code, String name, Sec s, Cat up) {
        Cat c = new Cat();
        c.code = code; c.name = name; c.sec = s; c.up = up;
        cats.put(code, c);
        return c;
    }

    static Item item(String id, City c, Area a, String code, int price, String title, String body) {
        Item it = new Item();
        it.id = id; it.city = c; it.area = a; it.code = code; it.price = price; it.title = title; it.body = body;
        it.where = a.code.isEmpty() ? c.name : a.name;
        items.add(it);
        byId.put(id, it);
        return it;
    }

    static City city(String key) { return cities.stream().filter(c -> c.key.equals(key) || c.host.equals(key)).findFirst().orElse(null); }

    static Area area(City c, String code) { return c.areas.stream().filter(a -> !a.code.isEmpty() && a.code.equals(code)).findFirst().orElse(null); }

    static Sec sec(String code) { return secs.stream().filter(s -> s.code.equals(code)).findFirst().orElse(null); }

    static boolean metro(City c) { return !c.areas.get(0).code.isEmpty(); }

    static List<String> hosts() {
        try {
            return Files.readAllLines(dir.resolve("hosts")).stream().map(l -> l.replaceAll("#.*", "").trim()).filter(l -> !l.isEmpty())
                    .flatMap(l -> Arrays.stream(l.split("\\s+")).skip(1)).distinct().collect(Collectors.toList());
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Key of the https side: target/stub-keystore.jks (or -Dstub.keystore), made by keytool when missing; clients trust the same file. */
    static SSLContext ssl() throws Exception {
        Path ks = Paths.get(System.getProperty("stub.keystore", "target/stub-keystore.jks")).toAbsolutePath();
        char[] pw = "changeit".toCharArray();
        if (!Files.exists(ks)) {
            Files.createDirectories(ks.getParent());
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "stub",
                    "-dname", "CN=craigslist.org", "-validity", "3650", "-ext", "SAN=" + hosts().stream().map(h -> "dns:" + h).collect(Collectors.joining(",")),
                    "-keystore", ks.toString(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed for " + ks);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(ks.toFile(), pw), pw);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    // ---- requests and replies

    static final class Req {
        String method, host, path;
        List<String> seg;
        Map<String, String> q, f = new HashMap<>(), cookies = new HashMap<>();

        Req(HttpExchange x) throws IOException {
            method = x.getRequestMethod();
            host = ("" + x.getRequestHeaders().getFirst("Host")).toLowerCase().replaceFirst(":\\d+$", "").replace(".en.craigslist.", ".craigslist.");
            path = x.getRequestURI().getPath();
            seg = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
            q = form(x.getRequestURI().getRawQuery());
            for (String c : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String kv : c.split(";")) if (kv.contains("=")) cookies.put(kv.split("=")[0].trim(), kv.substring(kv.indexOf('=') + 1).trim());
            String body = new String(x.getRequestBody().readAllBytes(), ISO_8859_1);
            Matcher m = Pattern.compile("(?i)multipart/form-data;.*boundary=\"?([^\";]+)").matcher("" + x.getRequestHeaders().getFirst("Content-Type"));
            if (!m.find()) f = form(body);
            else for (String part : body.split(Pattern.quote("--" + m.group(1)))) {
                Matcher n = Pattern.compile("^\\s*Content-Disposition:[^\r\n]* name=\"([^\"]*)\".*?\r\n\r\n", Pattern.DOTALL).matcher(part);
                if (n.find()) f.put(n.group(1), part.substring(n.end()).replaceFirst("\r\n$", ""));
            }
        }

        String q(String k) { return q.getOrDefault(k, "").trim(); }
        String f(String k) { return f.getOrDefault(k, "").trim(); }
        String account() { return sessions.get(cookies.getOrDefault(COOKIE, "")); }
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s == null ? new String[0] : s.split("&"))
            try { if (kv.indexOf('=') > 0) m.put(kv.split("=")[0], URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), UTF_8)); } catch (IllegalArgumentException e) { }
        return m;
    }

    static void handle(HttpExchange x) {
        try (x) {
            Req r = new Req(x);
            Res res = route(r);
            if (Boolean.getBoolean("stub.log")) System.err.println("stub " + r.method + " " + r.host + x.getRequestURI() + " -> " + res.code);
            byte[] b = res.body;
            x.getResponseHeaders().set("Content-Type", res.type);
            res.headers.forEach(x.getResponseHeaders()::add);
            if (("" + x.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip") && b.length > 0) { // the app asks for gzip on GETs
                ByteArrayOutputStream z = new ByteArrayOutputStream();
                try (GZIPOutputStream g = new GZIPOutputStream(z)) { g.write(b); }
                b = z.toByteArray();
                x.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            x.sendResponseHeaders(res.code, b.length == 0 ? -1 : b.length);
            x.getResponseBody().write(b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Res ok(String title, String body) { return page(200, title, body); }

    static Res page(int code, String title, String body) {
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n<body>\n" + body + "\n</body></html>\n";
        return new Res(code, "text/html; charset=utf-8", html.getBytes(UTF_8), Map.of());
    }

    static Res notFound() { return page(404, "not found", "<p>Nothing is here.</p>"); }

    static Res redirect(String to, String cookie) {
        return new Res(302, "text/html", new byte[0], cookie == null ? Map.of("Location", to) : Map.of("Location", to, "Set-Cookie", cookie));
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static String token(String prefix) { return prefix + Long.toString(rnd.nextLong() & Long.MAX_VALUE, 36); }

    static String time(String pattern, long t) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        return f.format(new Date(t));
    }

    static int num(String s, int none) {
        try { return Integer.parseInt(s.replace("$", "").trim()); } catch (NumberFormatException e) { return none; }
    }

    static Res route(Req r) throws IOException {
        switch (r.host) {
            case "www.craigslist.org": return r.path.startsWith("/about/sites") ? sites() : redirect("http://www.craigslist.org/about/sites", null);
            case "accounts.craigslist.org": return r.method.equals("POST") ? login(r) : account(r.path.equals("/login") ? null : r.account());
            case "post.craigslist.org": return post(r);
            case "images.craigslist.org": return png(r.path);
            case "www.google.com": return captcha(r);
            case "market.android.com":
                for (String v : site.get("version"))
                    if (r.path.equals("/details") && v.startsWith(r.q("id").toLowerCase() + " "))
                        return ok(r.q("id"), "<div class=\"doc-metadata\"><dl><dt>Current Version:</dt><dd>" + esc(v.split(" ")[1]) + "</dd></dl></div>");
                return notFound();
        }
        City c = city(r.host);
        List<String> s = r.seg;
        if (c == null) return notFound();
        if (s.isEmpty() || (s.size() == 1 && area(c, s.get(0)) != null)) return home(c, s.isEmpty() ? null : area(c, s.get(0)));
        String last = s.get(s.size() - 1);
        Item it = byId.get(last.replaceFirst("\\.html$", ""));
        if (it != null && it.city != c) it = null;
        switch (s.get(0)) {
            case "search": return s.size() == 2 || (s.size() == 3 && area(c, s.get(1)) != null) ? search(r, c, s.size() == 3 ? area(c, s.get(1)) : null, last) : notFound();
            case "flag": return byId.containsKey(r.q("postingID")) ? ok("flagged", "<p>Thanks for flagging.</p>") : notFound();
            case "reply":
                if (it == null) return notFound();
                String e = it.code + "-" + it.id.replace(' ', '-') + "@sale.craigslist.org";
                return ok("reply to " + it.title, "<div class=\"reply_options\"><b>send an email to:</b><ul><li><a href=\"mailto:" + e + "\">" + e + "</a></li></ul>"
                        + (it.contact == 'r' ? "<b>call or text:</b><ul><li>&#9742; " + it.phone + "</li></ul>" : "") + "</div>");
            case "contactinfo": return it == null || it.contact != 'c' ? notFound() : ok("contact info", "<p>Call or text " + it.phone + "</p>");
        }
        return it != null && last.endsWith(".html") ? posting(it) : notFound();
    }

    // ---- www: the sites list (cities come in region and state order in the data)

    static Res sites() {
        String b = "<h2>craigslist: choose the site nearest you</h2>", region = null, state = null;
        for (City c : cities) {
            if (!c.state.equals(state) || !c.region.equals(region)) b += state == null ? "" : "</ul></div>\n";
            if (!c.region.equals(region)) b += (region == null ? "" : "</div>") + "\n<h1><a name=\"" + esc(c.region) + "\"></a>" + esc(c.region) + "</h1>\n<div class=\"colmask\">\n";
            if (!c.state.equals(state) || !c.region.equals(region)) b += "<div class=\"box\"><h4>" + esc(c.state) + "</h4>\n<ul>\n";
            b += "<li><a href=\"http://" + c.host + "\">" + esc(c.name) + "</a></li>\n";
            region = c.region;
            state = c.state;
        }
        return ok("craigslist: site list", b + "</ul></div>\n</div>");
    }

    // ---- a city: home page, search, listing page

    static Res home(City c, Area a) {
        String b = "<ul id=\"postlks\"><li><a href=\"https://post.craigslist.org/c/" + c.key + (a == null ? "" : "/" + a.code) + "\">post to classifieds</a></li>\n"
                + "<li><a href=\"https://accounts.craigslist.org/\">my account</a></li></ul>\n", pre = "/search/" + (a == null ? "" : a.code + "/");
        if (metro(c)) b += "<ul class=\"sublinks\">\n" + c.areas.stream().map(x -> "<li><a href=\"/" + x.code + "/\" title=\"" + esc(x.name) + "\">" + x.code + "</a></li>\n").collect(Collectors.joining()) + "</ul>\n";
        for (Sec s : secs) {
            b += "<div class=\"col\"><h4 class=\"ban\"><a href=\"" + pre + s.code + "\">" + esc(s.name) + "</a></h4>\n<ul>\n";
            for (Cat k : s.cats)
                b += "<li><a href=\"" + (c.apts && k.code.equals("apa") ? "/i/apartments" : pre + k.code) + "\">" + esc(k.name) + "<sup class=\"c\">"
                        + items.stream().filter(it -> it.city == c && (a == null || it.area == a) && in(it, k.code)).count() + "</sup></a></li>\n";
            b += "</ul></div>\n";
        }
        return ok("craigslist: " + c.name + (a == null ? "" : " - " + a.name), b);
    }

    /** Is the listing in category code: its own, its by-owner/dealer parent, or its section's "all"? */
    static boolean in(Item it, String code) {
        Cat k = cats.get(it.code);
        return k.code.equals(code) || (k.up != null && k.up.code.equals(code)) || k.sec.code.equals(code);
    }

    static Res search(Req r, City c, Area a, String code) {
        String cc = alias.getOrDefault(code, code);
        if (!cats.containsKey(cc) && sec(cc) == null) return notFound();
        List<String> words = Arrays.stream(r.q("query").toLowerCase().split("\\s+")).filter(w -> !w.isEmpty()).collect(Collectors.toList());
        boolean titles = r.q("srchType").equals("T"), pic = r.q("hasPic").equals("1");
        int min = num(r.q("minAsk"), -1), max = num(r.q("maxAsk"), -1), from = Math.max(0, num(r.q("s"), 0));
        List<Item> found = items.stream().filter(it -> it.city == c && (a == null || it.area == a) && in(it, cc) && (!pic || it.pics > 0)
                && (min < 0 && max < 0 || it.price > 0 && it.price >= min && (max < 0 || it.price <= max))
                && words.stream().allMatch(w -> it.title.toLowerCase().contains(w) || !titles && it.body.toLowerCase().contains(w))).collect(Collectors.toList());
        Comparator<Item> newest = Comparator.comparingLong(it -> -it.posted);
        found.sort(switch (r.q("sort")) {
            case "priceasc" -> Comparator.<Item>comparingInt(it -> it.price).thenComparing(newest);
            case "pricedsc" -> Comparator.<Item>comparingInt(it -> -it.price).thenComparing(newest);
            case "rel" -> Comparator.<Item>comparingLong(it -> -words.stream().filter(w -> it.title.toLowerCase().contains(w)).count()).thenComparing(newest);
            default -> newest;
        });
        int to = Math.min(found.size(), from + 100);
        String b = "Nothing found for that search.";
        if (from < to) {
            Map<String, String> next = new TreeMap<>(r.q);
            next.put("s", "" + to);
            b = "<span class=\"pagelinks\">" + (from + 1) + " - " + to + " of <span class=\"totalcount\">" + found.size() + "</span>" + (to == found.size() ? "" : " <a href=\""
                    + r.path + "?" + next.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), UTF_8)).collect(Collectors.joining("&amp;")) + "\" class=\"button next\"> next &gt; </a>") + "</span>";
        }
        StringBuilder rows = new StringBuilder("<div class=\"toc_legend\">" + b + "</div>\n<div class=\"content\">\n");
        for (Item it : found.subList(Math.min(from, to), to))
            rows.append("<p class=\"row\" data-pid=\"" + esc(it.id) + "\"> <span class=\"date\">" + time("MMM d", it.posted) + "</span> <a href=\"" + href(it) + "\">" + esc(it.title) + "</a> "
                    + (it.price > 0 ? "<span class=\"price\">&#x0024;" + it.price + "</span> " : "") + "<small> (" + esc(it.where) + ")</small> <small class=\"gc\"><a href=\"/"
                    + it.code + "/\">" + esc(cats.get(it.code).name) + "</a></small>" + (it.pics > 0 ? " <span class=\"p\"> pic</span>" : "") + "</p>\n");
        return ok("craigslist: search", rows + "</div>");
    }

    static String href(Item it) { return "/" + (it.area.code.isEmpty() ? "" : it.area.code + "/") + it.code + "/" + it.id + ".html"; }

    static Res posting(Item it) {
        String key = it.city.key + "/" + it.code + "/" + it.id, img = "", list = "";
        for (int i = 1; i <= it.pics; i++) {
            String u = "http://images.craigslist.org/" + it.id + "_" + i + ".png";
            img += "<img src=\"" + u + "\" alt=\"\">";
            list += (i > 1 ? "," : "") + "{\"url\":\"" + u + "\"}";
        }
        String b = "<h2 class=\"postingtitle\">" + esc(it.title) + (it.price > 0 ? " - $" + it.price : "") + " (" + esc(it.where) + ")</h2>\n<span class=\"replylink\"><a href=\"/reply/"
                + key + "\">reply to this post</a></span>\n<section id=\"postingbody\">\n" + esc(it.body) + (it.contact == 'c' ? " Call or text <a href=\"/contactinfo/" + key
                + "\" class=\"showcontact\" title=\"click to show contact info\">show contact info</a>" : "") + "\n</section>\n"
                + (it.pics > 0 ? "<div id=\"thumbs\">" + img + "</div>\n<script type=\"text/javascript\"><!--\n\timgList = [" + list + "];\n--></script>\n" : "")
                + "<p class=\"postinginfo\">Posting ID: " + esc(it.id) + "</p>\n";
        for (long t : it.updated > 0 ? new long[] {it.posted, it.updated} : new long[] {it.posted})
            b += "<p class=\"postinginfo\">" + (t == it.posted ? "posted" : "updated") + ": <time>" + time("yyyy-MM-dd hh:mma z", t) + "</time></p>\n";
        return ok(it.title, b);
    }

    /** Listings' pictures and the recaptcha picture: a small PNG coloured after its name. */
    static Res png(String name) throws IOException {
        BufferedImage i = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64 * 48; x++) i.setRGB(x % 64, x / 64, name.hashCode() + x * 3);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(i, "png", b);
        return new Res(200, "image/png", b.toByteArray(), Map.of());
    }

    // ---- recaptcha: a challenge page, then a code for the right words; the code is good once

    static Res captcha(Req r) throws IOException {
        if (r.path.equals("/recaptcha/api/image")) return png(r.q("c"));
        if (!r.path.equals("/recaptcha/api/noscript")) return notFound();
        String msg = "";
        if (r.method.equals("POST")) {
            if (challenges.remove(r.f("recaptcha_challenge_field")) && site.get("captcha").contains(r.f("recaptcha_response_field").replace('+', ' ').trim().replaceAll("\\s+", " ").toLowerCase())) {
                String code = token("03A");
                codes.add(code);
                return ok("reCAPTCHA", "<p>Your answer was correct. Copy this code into the response field:</p>\n<textarea rows=\"5\" cols=\"100\">" + code + "</textarea>");
            }
            msg = "<p>Incorrect. Please try again.</p>\n";
        }
        String ch = token("ch");
        challenges.add(ch);
        return ok("reCAPTCHA", msg + "<form action=\"\" method=\"POST\">\n<center><img width=\"300\" height=\"57\" alt=\"\" src=\"image?c=" + ch + "\"></center>\n"
                + "<input type=\"hidden\" name=\"recaptcha_challenge_field\" id=\"recaptcha_challenge_field\" value=\"" + ch + "\">\n"
                + "Type the two words: <input type=\"text\" name=\"recaptcha_response_field\">\n<input type=\"submit\" name=\"submit\" value=\"I'm a human\">\n</form>");
    }

    // ---- accounts: login form, login (ok / words / terms / reset), account home with the account's postings

    static final String TERMS = "<h3>CRAIGSLIST TERMS OF USE</h3>\n<textarea rows=\"30\" cols=\"80\" readonly>1. ACCEPTANCE. Using craigslist means agreeing to these terms.\n"
            + "2. CONTENT. You answer for what you post: nothing unlawful, misleading or spam.\n3. MODIFICATIONS TO THIS AGREEMENT. These terms may change; using the site afterwards accepts the change.</textarea>\n";

    static Res account(String me) {
        if (me == null)
            return ok("craigslist account log in", "<form name=\"login\" action=\"https://accounts.craigslist.org/login\" method=\"post\">\n<input type=\"hidden\" name=\"step\" value=\"confirmation\">"
                    + "<input type=\"hidden\" name=\"rt\" value=\"\"><input type=\"hidden\" name=\"rp\" value=\"\"><input type=\"hidden\" name=\"p\" value=\"0\">\n"
                    + "Email / Handle: <input type=\"text\" name=\"inputEmailHandle\" value=\"\">\nPassword: <input type=\"password\" name=\"inputPassword\" value=\"\">\n<button type=\"submit\">Log In</button>\n</form>");
        String b = "<h2>craigslist account</h2>\n<p>Welcome to the home of " + esc(me) + ".</p>\n<h3>your postings</h3>\n";
        for (Item it : items) if (me.equals(it.owner)) b += "<p><a href=\"http://" + it.city.host + href(it) + "\">" + esc(it.title) + "</a> " + time("MMM d", it.posted) + "</p>\n";
        return ok("craigslist account", b);
    }

    static Res login(Req r) {
        String email = r.f("inputEmailHandle").toLowerCase(), pw = r.f.getOrDefault("inputPassword", ""), t = token("s");
        String[] a = accounts.get(email);
        if (a == null || !a[0].equals(pw)) return ok("craigslist account", "<p class=\"error\">Your email address or password is incorrect. Please try again.</p>");
        if (a[1].equals("captcha") && !codes.remove(r.f("recaptcha_challenge_field")))
            return ok("craigslist account", "<p>Please type the words in the picture to show you are a person.</p>\n<iframe src=\"" + CAPTCHA + "\" height=\"300\" width=\"500\"></iframe>");
        if (a[1].equals("terms") && r.path.equals("/login/terms")) agreed.add(email);
        if (a[1].equals("terms") && !agreed.contains(email))
            return ok("craigslist terms of use", TERMS + "<form action=\"/login/terms\" method=\"post\"><input type=\"hidden\" name=\"inputEmailHandle\" value=\"" + esc(email)
                    + "\"><input type=\"hidden\" name=\"inputPassword\" value=\"" + esc(pw) + "\"><button type=\"submit\">I ACCEPT</button></form>");
        if (a[1].equals("reset")) return ok("craigslist account", "<p>You must reset your account password before logging in; a link was sent to " + esc(email) + ".</p>");
        sessions.put(t, email);
        return redirect("https://accounts.craigslist.org/login/home", COOKIE + "=" + t + "; domain=.craigslist.org; path=/; "); // the app needs the ';'s
    }

    // ---- posting: type, category, area, neighbourhood, compose, images, confirm, terms, words, done.
    // A flow's state stays here under a token, which the pages carry in their form action and hidden field.

    static Res post(Req r) {
        List<String> s = r.seg;
        Post p = s.size() == 2 && s.get(0).equals("k") ? posts.get(s.get(1)) : null;
        if (s.size() >= 2 && s.size() <= 3 && s.get(0).equals("c") && city(s.get(1)) != null) {
            p = new Post();
            p.token = "" + (1_000_000_000L + rnd.nextInt(1_000_000_000));
            p.city = city(s.get(1));
            p.area = s.size() == 3 ? area(p.city, s.get(2)) : metro(p.city) ? null : p.city.areas.get(0);
            posts.put(p.token, p);
        }
        if (p == null) return notFound();
        if (r.account() != null) p.account = r.account();
        Res res = r.method.equals("POST") ? advance(p, r) : null;
        return res != null ? res : postPage(p);
    }

    static String afterCategory(Post p) { return p.area == null ? "area" : p.area.hoods.isEmpty() ? "compose" : "hood"; }

    static Res advance(Post p, Req r) {
        p.err = null;
        int n = num(r.f("id"), -1);
        switch (p.step) {
            case "type":
                if (n < 0 || n >= types.size()) break;
                p.sec = sec(types.get(n)[1]);
                p.cat = p.sec.cats.size() == 1 ? p.sec.cats.get(0) : null;
                p.step = p.cat == null ? "cat" : afterCategory(p);
                break;
            case "cat":
                p.cat = cats.get(r.f("id"));
                if (p.cat != null && p.cat.sec == p.sec) p.step = afterCategory(p);
                break;
            case "area":
                p.area = area(p.city, r.f("n"));
                if (p.area != null) p.step = p.area.hoods.isEmpty() ? "compose" : "hood";
                break;
            case "hood":
                n = num(r.f("nh"), -2);
                if (n >= -1 && n < p.area.hoods.size()) { p.hood = n < 0 ? null : p.area.hoods.get(n); p.step = "compose"; }
                break;
            case "compose":
                p.title = r.f("PostingTitle"); p.price = r.f("Ask"); p.postal = r.f("postal"); p.body = r.f("PostingBody");
                p.email = p.account != null ? p.account : r.f("FromEMail");
                if (p.title.isEmpty() || p.body.isEmpty()) p.err = "Please fill in the posting title and the posting body.";
                else if (p.account == null && (p.email.isEmpty() || !p.email.equalsIgnoreCase(r.f("ConfirmEMail")))) p.err = "Please type your email address twice.";
                else if (!p.price.isEmpty() && num(p.price, -1) < 0) p.err = "The price must be a whole number of dollars.";
                else if (site.get("blocked").stream().anyMatch((p.title + " " + p.body).toLowerCase()::contains))
                    return ok("posting refused", "<p>This posting has been refused as a prohibited offer. Please read the posting rules.</p>");
                else if (Pattern.compile("[\\w.+-]+@[\\w-]+\\.\\w").matcher(p.body).find())
                    return ok("email in posting", "<p>It looks like your email address is included in the body of your posting. Please remove it and submit again.</p>");
                else p.step = "images";
                break;
            case "images":
                if (r.f("a").equals("add") && !r.f("file").isEmpty()) p.images = Math.min(8, p.images + 1);
                if (r.f("a").equals("fin")) p.step = "confirm";
                break;
            case "confirm": p.step = "terms"; break;
            case "terms": if (r.f("go").toUpperCase().startsWith("ACCEPT")) p.step = "verify"; break;
            case "verify":
                if (!codes.remove(r.f("recaptcha_challenge_field"))) p.err = "The words did not match; please try again.";
                else if ((p.step = "done") != null && p.account != null) { // published at once for a logged-in account
                    Item it = item("" + (3900000000L + items.size()), p.city, p.area, p.cat.code, Math.max(0, num(p.price, 0)), p.title, p.body);
                    it.where = p.hood != null ? p.hood : it.where;
                    it.pics = p.images; it.posted = System.currentTimeMillis(); it.owner = p.account;
                    p.url = "http://" + p.city.host + href(it);
                }
        }
        return null;
    }

    static String radio(String name, Object value, String text) {
        return "<label><input type=\"radio\" name=\"" + name + "\" value=\"" + value + "\">" + esc(text) + "</label><br>\n";
    }

    static Res postPage(Post p) {
        String form = "<form action=\"/k/" + p.token + "\" method=\"post\" enctype=\"multipart/form-data\">\n", hid = "<input type=\"hidden\" name=\"cryptedStepCheck\" value=\"" + p.token + "\">\n",
                go = hid + "<button type=\"submit\" name=\"go\" value=\"Continue\">Continue</button>\n</form>\n", where = p.city.name + (p.area == null || p.area.code.isEmpty() ? "" : " - " + p.area.name),
                b = "<h2>craigslist | post to classifieds | " + esc(where) + "</h2>\n" + (p.err == null ? "" : "<p class=\"error\">" + esc(p.err) + "</p>\n");
        switch (p.step) {
            case "type":
                b += "<h3>what type of posting is this:</h3>\n" + form;
                for (int i = 0; i < types.size(); i++) b += radio("id", i, types.get(i)[0]);
                return ok("post", b + go);
            case "cat":
                b += "<h3>please choose a category:</h3>\n" + form;
                for (Cat k : p.sec.cats) for (Cat x : k.kids.isEmpty() ? List.of(k) : k.kids) b += radio("id", x.code, x.name);
                return ok("post", b + go);
            case "area":
                b += "<h3>choose the location that fits best:</h3>\n" + form;
                for (Area a : p.city.areas) b += radio("n", a.code, a.name);
                return ok("post", b + go);
            case "hood":
                b += "<h3>Which of these locations fits best?</h3>\n" + form + "<label><input type=\"radio\" name=\"nh\" value=\"-1\"><big>bypass this step</big></label><br>\n";
                for (int i = 0; i < p.area.hoods.size(); i++) b += radio("nh", i, p.area.hoods.get(i));
                return ok("post", b + go);
            case "compose":
                return ok("post", b + "<h3>" + esc(p.cat.name) + "</h3>\n" + form + "posting title: <input type=\"text\" name=\"PostingTitle\" size=\"40\" value=\"" + esc(p.title) + "\">\n"
                        + (p.sec.price ? "price: $<input type=\"text\" name=\"Ask\" size=\"4\" value=\"" + esc(p.price) + "\">\n" : "")
                        + "specific location: <input type=\"text\" name=\"postal\" size=\"20\" value=\"" + esc(p.postal) + "\">\n"
                        + (p.account != null ? "" : "your email: <input type=\"text\" name=\"FromEMail\" value=\"\"> again: <input type=\"text\" name=\"ConfirmEMail\" value=\"\">\n")
                        + radio("Privacy", "C", "reply through craigslist mail relay") + radio("Privacy", "A", "hide my email")
                        + "<p>posting body:</p>\n<textarea name=\"PostingBody\" rows=\"10\" cols=\"80\">" + esc(p.body) + "</textarea>\n" + go);
            case "images":
                return ok("post", b + "<p>You may add up to 8 images to be displayed with this posting; " + p.images + " added so far.</p>\n" + form
                        + "<input type=\"hidden\" name=\"a\" value=\"add\">\n<input type=\"file\" name=\"file\">\n" + hid + "<button type=\"submit\" name=\"go\" value=\"add image\">add image</button>\n</form>\n"
                        + form + "<input type=\"hidden\" name=\"a\" value=\"fin\">\n" + hid + "<button type=\"submit\" name=\"go\" value=\"Done with Images\">Done with Images</button>\n</form>");
            case "confirm":
                return ok("post", b + "<h3>Please review and confirm your posting.</h3>\n<div class=\"preview\"><h2>" + esc(p.title) + (p.price.isEmpty() ? "" : " - $" + esc(p.price))
                        + " (" + esc(p.hood != null ? p.hood : where) + ")</h2>\n<p>" + esc(p.body) + "</p>\n<p>" + p.images + " images; replies to " + esc(p.email) + "</p></div>\n" + form + go);
            case "terms":
                return ok("post", b + TERMS + form + hid + "<button type=\"submit\" name=\"go\" value=\"ACCEPT the terms of use\">ACCEPT the terms of use</button>\n</form>");
            case "verify":
                return ok("post", b + "<h3>To finalize your post, please type the words in the picture.</h3>\n<iframe src=\"" + CAPTCHA + "\" height=\"300\" width=\"500\"></iframe>\n"
                        + form + "<input type=\"hidden\" name=\"recaptcha_response_field\" value=\"manual_challenge\">\n" + go);
        }
        return ok("post", b + (p.url != null ? "<p>Thanks for posting! Your posting can be seen at <a href=\"" + p.url + "\">" + p.url + "</a>.</p>"
                : "<p>Thanks! You should receive an email shortly at " + esc(p.email) + ", with a link to publish your ad.</p>"));
    }
}
