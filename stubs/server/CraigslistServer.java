// A stand-in for Craigslist's servers (and for the market page and recaptcha service the app also
// calls), for the tests and the start command: a small web site on this machine, which the hosts file
// beside it points the app's host names at. It answers in the markup the app's parsers read,
// computed from the requests and from the data files in data/.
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
  static class City { String key, host, region, state, name; boolean apts; List<Area> areas = new ArrayList<>(); }
  static class Area { String code, name; List<String> hoods; }
  static class Sec { String code, name; boolean price; List<Cat> cats = new ArrayList<>(); }
  static class Cat { String code, name; Sec sec; Cat up; List<Cat> kids = new ArrayList<>(); }
  static class Item { String id, code, title, body, phone, where, owner; City city; Area area; int price, pics; char contact = 'n'; long posted; }
  static class Post { String token, account, title = "", price = "", body = "", email = "", hood, err, url; City city; Area area; Sec sec; Cat cat; int images; String step = "type"; }
  record Res(int code, String type, byte[] body, Map<String, String> headers) {}

  static final long START = System.currentTimeMillis();
  static final String CAPTCHA = "<iframe src=\"http://www.google.com/recaptcha/api/noscript?k=stand-in\" height=\"300\" width=\"500\"></iframe>\n";
  static Path dir;
  static final List<City> cities = new ArrayList<>();
  static final List<Sec> secs = new ArrayList<>();
  static final List<Object[]> types = new ArrayList<>(); // {posting type, its section}
  static final Map<String, Cat> cats = new HashMap<>();
  static final Map<String, String> alias = new HashMap<>(), sessions = new ConcurrentHashMap<>();
  static final Map<String, List<String>> site = new HashMap<>();
  static final Map<String, String[]> accounts = new HashMap<>();
  static final List<Item> items = new CopyOnWriteArrayList<>();
  static final Map<String, Post> posts = new ConcurrentHashMap<>();
  static final Set<String> challenges = ConcurrentHashMap.newKeySet(), codes = ConcurrentHashMap.newKeySet();
  static final Random rnd = new Random();

  /**
   * Serves http (80) and https (443) on the address www.craigslist.org resolves to. A second call does nothing, also from
   * another class loader's copy of this class (as in a second Robolectric sandbox): the mark is a system property.
   */
  public static synchronized void start() {
    if (System.getProperties().putIfAbsent("stub.server.started", "true") != null) return;
    try {
      dir = Paths.get(System.getProperty("stub.dir", "stubs/server"));
      load();
      InetAddress addr = InetAddress.getByName("www.craigslist.org");
      ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
      for (int port : new int[] {80, 443}) {
        HttpServer s = port == 80 ? HttpServer.create(new InetSocketAddress(addr, port), 50) : HttpsServer.create(new InetSocketAddress(addr, port), 50);
        if (s instanceof HttpsServer h) h.setHttpsConfigurator(new HttpsConfigurator(ssl()));
        s.createContext("/", CraigslistServer::handle);
        s.setExecutor(pool);
        s.start();
      }
    } catch (Exception e) {
      System.getProperties().remove("stub.server.started");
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
    return Files.readAllLines(dir.resolve("data/" + file)).stream().filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.split("\\|", -1)).toList();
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
    for (String[] r : rows("categories.txt"))
      if (r[0].startsWith(">")) {
        secs.add(s = new Sec());
        s.code = r[0].substring(1); s.name = r[1]; s.price = r[3].equals("price");
        for (String t : r[2].split(",")) types.add(new Object[] {t, s});
      } else if (r[0].startsWith("~")) alias.put(r[0].substring(1), r[1]);
      else {
        String[] c = r[0].split(":");
        Cat m = cat(c[0], r[1], s, null);
        for (int i = 1; i < c.length; i++) m.kids.add(cat(c[i], r[1] + (i == 1 ? " - by owner" : " - by dealer"), s, m));
        s.cats.add(m);
      }
    for (String[] r : rows("accounts.txt")) accounts.put(r[0], r);
    for (String[] r : rows("site.txt")) site.computeIfAbsent(r[0].split(" ")[0], k -> new ArrayList<>()).add(r[0].substring(r[0].indexOf(' ') + 1).toLowerCase());
    long id = 3800000000L;
    for (String[] r : rows("listings.txt"))
      if (!r[0].startsWith("+")) {
        City c = city(r[1]);
        Item it = item(r[0], c, r[2].isEmpty() ? c.areas.get(0) : area(c, r[2]), r[3], Integer.parseInt(r[4]), r[8], r[9]);
        it.pics = Integer.parseInt(r[5]);
        it.posted = START - Long.parseLong(r[6]) * 3600_000;
        if (!r[7].isEmpty()) { it.contact = r[7].charAt(0); it.phone = r[7].substring(2); }
      } else for (City c : cities) { // generated: so many listings of the category in each city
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
    return it;
  }

  static City city(String key) { return cities.stream().filter(c -> c.key.equals(key) || c.host.equals(key)).findFirst().orElse(null); }

  static Area area(City c, String code) { return c.areas.stream().filter(a -> !a.code.isEmpty() && a.code.equals(code)).findFirst().orElse(null); }

  static Item byId(String id) { return items.stream().filter(it -> it.id.equals(id)).findFirst().orElse(null); }

  static boolean metro(City c) { return !c.areas.get(0).code.isEmpty(); }

  static List<String> hosts() {
    try {
      return Files.readAllLines(dir.resolve("hosts")).stream().flatMap(l -> Arrays.stream(l.replaceAll("#.*", "").trim().split("\\s+")).skip(1)).distinct().toList();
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

  static class Req {
    String method, host, path, account;
    List<String> seg;
    Map<String, String> q, f = new HashMap<>();

    Req(HttpExchange x) throws IOException {
      Headers h = x.getRequestHeaders();
      method = x.getRequestMethod();
      host = ("" + h.getFirst("Host")).toLowerCase().replaceFirst(":\\d+$", "").replace(".en.craigslist.", ".craigslist.");
      path = x.getRequestURI().getPath();
      seg = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toList();
      q = form(x.getRequestURI().getRawQuery(), ISO_8859_1); // the app encodes search words in ISO-8859-1
      Matcher m = Pattern.compile("cl_session=([^;\\s\\]]+)").matcher("" + h.get("Cookie"));
      account = m.find() ? sessions.get(m.group(1)) : null;
      String body = new String(x.getRequestBody().readAllBytes(), ISO_8859_1);
      m = Pattern.compile("(?i)multipart/form-data;.*boundary=\"?([^\";]+)").matcher("" + h.getFirst("Content-Type"));
      if (!m.find()) f = form(body, UTF_8);
      else for (String part : body.split(Pattern.quote("--" + m.group(1)))) {
        Matcher n = Pattern.compile("^\\s*Content-Disposition:[^\r\n]* name=\"([^\"]*)\".*?\r\n\r\n", Pattern.DOTALL).matcher(part);
        if (n.find()) f.put(n.group(1), part.substring(n.end()).replaceFirst("\r\n$", ""));
      }
    }

    String q(String k) { return q.getOrDefault(k, "").trim(); }
    String f(String k) { return f.getOrDefault(k, "").trim(); }
  }

  static Map<String, String> form(String s, java.nio.charset.Charset cs) {
    Map<String, String> m = new HashMap<>();
    for (String kv : s == null ? new String[0] : s.split("&"))
      try { if (kv.indexOf('=') > 0) m.put(kv.split("=")[0], URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), cs)); } catch (IllegalArgumentException e) { }
    return m;
  }

  static void handle(HttpExchange x) {
    try (x) {
      Req r = new Req(x);
      Res res = route(r);
      byte[] b = res.body;
      x.getResponseHeaders().set("Content-Type", res.type);
      res.headers.forEach(x.getResponseHeaders()::add);
      if (("" + x.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip") && b.length > 0) { // the app asks for it on GETs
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

  static Res ok(String body) { return page(200, "craigslist", body); }

  static Res page(int code, String title, String body) {
    return new Res(code, "text/html; charset=utf-8", ("<html><head><title>" + esc(title) + "</title></head>\n<body>\n" + body + "\n</body></html>\n").getBytes(UTF_8), Map.of());
  }

  static Res notFound() { return page(404, "not found", "<p>Nothing is here.</p>"); }

  static String input(String type, String name, Object value) { return "<input type=\"" + type + "\" name=\"" + name + "\" value=\"" + value + "\">"; }

  static String a(String href, String text) { return "<a href=\"" + href + "\">" + text + "</a>"; }

  static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

  static String token(String prefix) { return prefix + Long.toString(rnd.nextLong() & Long.MAX_VALUE, 36); }

  static String time(String pattern, long t) {
    SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
    // All times are written in New York time whatever the city, whereas the real sites show each
    // city's own local time.
    f.setTimeZone(TimeZone.getTimeZone("America/New_York"));
    return f.format(new Date(t));
  }

  static int num(String s, int none) {
    try { return Integer.parseInt(s.replace("$", "").trim()); } catch (NumberFormatException e) { return none; }
  }

  static Res route(Req r) throws IOException {
    switch (r.host) {
      // Only the sites list is served on this host; every other path gets the 404 page, where the
      // real host has many more pages.
      case "www.craigslist.org": return r.path.startsWith("/about/sites") ? sites() : notFound();
      case "accounts.craigslist.org": return r.method.equals("POST") ? login(r) : account(r.path.equals("/login") ? null : r.account);
      case "post.craigslist.org": return post(r);
      case "images.craigslist.org": return png(r.path);
      case "www.google.com": return captcha(r);
      case "market.android.com":
        // Answers only /details, with the version from the site.txt version row whose id matches
        // the id parameter in lower case; a real details page holds much more than this one entry.
        for (String v : site.get("version"))
          if (r.path.equals("/details") && v.startsWith(r.q("id").toLowerCase() + " ")) // an HTML5 page: its charset in the page only
            return new Res(200, "text/html", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><dl><dt>Current Version:</dt><dd>" + esc(v.split(" ")[1]) + "</dd></dl></body></html>").getBytes(UTF_8), Map.of());
        return notFound();
    }
    City c = city(r.host);
    List<String> s = r.seg;
    if (c == null) return notFound();
    if (s.isEmpty() || (s.size() == 1 && area(c, s.get(0)) != null)) return home(c, s.isEmpty() ? null : area(c, s.get(0)));
    String last = s.get(s.size() - 1);
    Item it = byId(last.replaceFirst("\\.html$", ""));
    if (it != null && it.city != c) it = null;
    switch (s.get(0)) {
      case "search": return s.size() == 2 || (s.size() == 3 && area(c, s.get(1)) != null) ? search(r, c, s.size() == 3 ? area(c, s.get(1)) : null, last) : notFound();
      // Only checks that the flagged id exists and records nothing, so a flag never hides or marks
      // the listing as the real site's flags can.
      case "flag": return byId(r.q("postingID")) != null ? ok("<p>Thanks for flagging.</p>") : notFound();
      case "reply": // the words first, then the e-mail (and phone) for the form's key and a good code
        if (it == null) return notFound();
        if (!r.f("replyKey").equals(it.id) || !codes.remove(r.f("recaptcha_challenge_field")))
          return ok("<form action=\"" + r.path + "\" method=\"post\">\n" + CAPTCHA + input("hidden", "replyKey", it.id) + "</form>");
        String e = it.code + "-" + it.id.replace(' ', '-') + "@sale.craigslist.org";
        return ok("<ul><li>" + a("mailto:" + e, e) + "</li>" + (it.contact == 'r' ? "<li>&#9742; " + it.phone + "</li>" : "") + "</ul>");
      case "contactinfo": return it == null || it.contact != 'c' ? notFound() : ok("<p>Call or text " + it.phone + "</p>");
    }
    return it != null && last.endsWith(".html") ? posting(it) : notFound();
  }

  // ---- www: the sites list (cities come in region and state order in the data)

  static Res sites() {
    String b = "<h2>craigslist: choose the site nearest you</h2>", region = "", state = "";
    for (City c : cities) {
      if (!c.region.equals(region)) b += (region.isEmpty() ? "" : "</ul></div></div>") + "\n<h1><a name=\"" + esc(c.region) + "\"></a>" + esc(c.region) + "</h1>\n<div class=\"colmask\">";
      else if (!c.state.equals(state)) b += "</ul></div>";
      if (!c.region.equals(region) || !c.state.equals(state)) b += "\n<div class=\"box\"><h4>" + esc(c.state) + "</h4>\n<ul>\n";
      b += "<li><a href=\"http://" + c.host + "\">" + esc(c.name) + "</a></li>\n";
      region = c.region;
      state = c.state;
    }
    return ok(b + "</ul></div></div>");
  }

  // ---- a city: home page, search, listing page

  static Res home(City c, Area a) {
    String pre = "/search/" + (a == null ? "" : a.code + "/"), b = "<ul><li>" + a("https://post.craigslist.org/c/" + c.key + (a == null ? "" : "/" + a.code), "post to classifieds") + "</li></ul>\n";
    if (metro(c)) b += "<ul class=\"sublinks\">\n" + c.areas.stream().map(x -> "<li><a href=\"/" + x.code + "/\" title=\"" + esc(x.name) + "\">" + x.code + "</a></li>\n").collect(Collectors.joining()) + "</ul>\n";
    for (Sec s : secs) {
      b += "<div class=\"col\"><h4 class=\"ban\">" + a(pre + s.code, esc(s.name)) + "</h4>\n<ul>\n";
      for (Cat k : s.cats)
        b += "<li>" + a(c.apts && k.code.equals("apa") ? "/i/apartments" : k.code.equals("sub") ? "/i/sublets" : pre + k.code, esc(k.name) + "<sup>"
            + items.stream().filter(it -> it.city == c && (a == null || it.area == a) && in(it, k.code)).count() + "</sup>") + "</li>\n";
      b += "</ul></div>\n";
    }
    return ok(b);
  }

  /** Is the listing in category code: its own, its by-owner/dealer parent, or its section's "all"? */
  static boolean in(Item it, String code) {
    Cat k = cats.get(it.code);
    return k.code.equals(code) || (k.up != null && k.up.code.equals(code)) || k.sec.code.equals(code);
  }

  static Res search(Req r, City c, Area a, String code) {
    String cc = alias.getOrDefault(code, code);
    if (!cats.containsKey(cc) && secs.stream().noneMatch(s -> s.code.equals(cc))) return notFound();
    List<String> words = Arrays.stream(r.q("query").toLowerCase().split("\\s+")).filter(w -> !w.isEmpty()).toList();
    boolean titles = r.q("srchType").equals("T"), pic = r.q("hasPic").equals("1");
    int min = num(r.q("minAsk"), -1), max = num(r.q("maxAsk"), -1), from = Math.max(0, num(r.q("s"), 0));
    Comparator<Item> newest = Comparator.comparingLong(it -> -it.posted);
    List<Item> found = items.stream().filter(it -> it.city == c && (a == null || it.area == a) && in(it, cc) && (!pic || it.pics > 0)
        && (min < 0 && max < 0 || it.price > 0 && it.price >= min && (max < 0 || it.price <= max))
        && words.stream().allMatch(w -> it.title.toLowerCase().contains(w) || !titles && it.body.toLowerCase().contains(w))).sorted(switch (r.q("sort")) {
          case "priceasc" -> Comparator.<Item>comparingInt(it -> it.price).thenComparing(newest);
          case "pricedsc" -> Comparator.<Item>comparingInt(it -> -it.price).thenComparing(newest);
          case "rel" -> Comparator.<Item>comparingLong(it -> -words.stream().filter(w -> it.title.toLowerCase().contains(w)).count()).thenComparing(newest);
          default -> newest;
        }).toList();
    int to = Math.min(found.size(), from + 100);
    Map<String, String> next = new TreeMap<>(r.q);
    next.put("s", "" + to);
    StringBuilder b = new StringBuilder(from >= to ? "<p>Nothing found for that search.</p>\n" : "<p>" + (from + 1) + " - " + to + " of <span class=\"totalcount\">" + found.size() + "</span>"
        + (to == found.size() ? "" : " <a href=\"" + r.path + "?" + next.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), UTF_8)).collect(Collectors.joining("&amp;"))
        + "\" class=\"button next\"> next &gt; </a>") + "</p>\n");
    for (Item it : found.subList(Math.min(from, to), to))
      b.append("<p class=\"row\"> " + time("MMM d", it.posted) + " " + a(href(it), esc(it.title)) + (it.price > 0 ? " <span class=\"price\">&#x0024;" + it.price + "</span>" : "")
          + " <small> (" + esc(it.where) + ")</small> <small class=\"gc\">" + a("/search/" + it.code, esc(cats.get(it.code).name)) + "</small></p>\n");
    return ok(b.toString());
  }

  static String href(Item it) { return "/" + (it.area.code.isEmpty() ? "" : it.area.code + "/") + it.code + "/" + it.id + ".html"; }

  static Res posting(Item it) {
    String key = it.city.key + "/" + it.code + "/" + it.id, list = "";
    for (int i = 1; i <= it.pics; i++) list += (i > 1 ? "," : "") + "{\"url\":\"http://images.craigslist.org/" + it.id + "_" + i + ".png\"}";
    String b = "<h2>" + esc(it.title) + (it.price > 0 ? " - $" + it.price : "") + " (" + esc(it.where) + ")</h2>\n<span class=\"replylink\">" + a("/reply/" + key, "reply to this post") + "</span>\n<section id=\"postingbody\">\n" + esc(it.body) + (it.contact == 'c' ? " Call or text <a href=\"/contactinfo/" + key + "\" class=\"showcontact\">show contact info</a>" : "") + "\n</section>\n"
        + (it.pics > 0 ? "<script type=\"text/javascript\"><!--\n\timgList = [" + list + "];\n--></script>\n" : "");
    b += "<p>posted: <time>" + time("yyyy-MM-dd hh:mma z", it.posted) + "</time></p>\n";
    return page(200, it.title, b);
  }

  /** Listings' pictures and the recaptcha picture: a small PNG coloured after its name. */
  static Res png(String name) throws IOException {
    BufferedImage i = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 64 * 48; x++) i.setRGB(x % 64, x / 64, name.hashCode() + x * 3);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ImageIO.write(i, "png", b);
    return new Res(200, "image/png", b.toByteArray(), Map.of());
  }

  // ---- recaptcha: a challenge page, then a code for the right words; a code is good once

  static Res captcha(Req r) throws IOException {
    if (r.path.equals("/recaptcha/api/image")) return png(r.q("c"));
    if (!r.path.equals("/recaptcha/api/noscript")) return notFound();
    String msg = "", ch = token("ch");
    if (r.method.equals("POST")) {
      // Any phrase from the captcha rows of site.txt passes for any open challenge, since the
      // picture shows no words; real reCAPTCHA accepts only the words of the picture it showed.
      if (challenges.remove(r.f("recaptcha_challenge_field")) && site.get("captcha").contains(r.f("recaptcha_response_field").replaceAll("\\s+", " ").trim().toLowerCase())) {
        codes.add(ch = token("03A"));
        return ok("<p>Your answer was correct. Copy this code into the response field:</p>\n<textarea rows=\"5\" cols=\"100\">" + ch + "</textarea>");
      }
      msg = "<p>Incorrect. Please try again.</p>\n";
    }
    challenges.add(ch);
    return ok(msg + "<form action=\"\" method=\"POST\">\n<center><img width=\"300\" height=\"57\" alt=\"\" src=\"image?c=" + ch + "\"></center>\n"
        + "<input type=\"hidden\" name=\"recaptcha_challenge_field\" id=\"recaptcha_challenge_field\" value=\"" + ch + "\">\n"
        + "Type the two words: " + input("text", "recaptcha_response_field", "") + input("submit", "submit", "I'm a human") + "</form>");
  }

  // ---- accounts: login form, login (ok / words / terms / reset), account home with the account's postings

  static final String TERMS = "<h3>CRAIGSLIST TERMS OF USE</h3>\n<textarea rows=\"30\" cols=\"80\" readonly>1. You answer for what you post.\n"
      + "2. MODIFICATIONS TO THIS AGREEMENT. These terms may change; using the site afterwards accepts them.</textarea>\n";

  static Res account(String me) {
    if (me == null)
      return ok("<form action=\"/login\" method=\"post\">\nEmail: " + input("text", "inputEmailHandle", "") + "\nPassword: " + input("password", "inputPassword", "") + input("submit", "go", "Log In") + "</form>");
    String b = "<h2>craigslist account</h2>\n<p>Welcome to the home of " + esc(me) + ".</p>\n<h3>your postings</h3>\n";
    for (Item it : items) if (me.equals(it.owner)) b += "<p>" + a("http://" + it.city.host + href(it), esc(it.title)) + "</p>\n";
    return ok(b);
  }

  static Res login(Req r) {
    String email = r.f("inputEmailHandle").toLowerCase(), pw = r.f.getOrDefault("inputPassword", ""), t = token("s");
    String[] a = accounts.getOrDefault(email, new String[] {"", "", ""});
    if (!a[1].equals(pw) || pw.isEmpty()) return ok("<p>Your email address or password is incorrect. Please try again.</p>");
    if (a[2].equals("captcha") && !codes.remove(r.f("recaptcha_challenge_field"))) return ok("<p>Please type the words in the picture to show you are a person.</p>\n" + CAPTCHA);
    if (a[2].equals("terms")) return ok(TERMS + "<p>Please accept the terms of use on the craigslist web site first.</p>");
    sessions.put(t, email);
    // The app keeps a cookie only with a ';' after value, domain and path, and sends it on GETs only to the very host it names.
    return new Res(302, "text/html", new byte[0], Map.of("Location", "https://accounts.craigslist.org/login/home", "Set-Cookie", "cl_session=" + t + "; domain=accounts.craigslist.org; path=/; "));
  }

  // ---- posting: type, category, area, neighbourhood, compose, images, confirm, terms, words, done.
  // A flow's state stays here under a token, which its pages carry in their form action and hidden field.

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
    if (r.account != null) p.account = r.account;
    p.err = null;
    if (r.method.equals("GET")) return postPage(p);
    Object[] o = options(p).get(r.f(p.step));
    switch (p.step) {
      case "type", "cat", "area", "hood":
        if (o == null) break;
        if (o[1] instanceof Sec x) p.sec = x;
        if (p.sec.cats.size() == 1) p.cat = p.sec.cats.get(0);
        if (o[1] instanceof Cat x) p.cat = x;
        if (o[1] instanceof Area x) p.area = x;
        if (p.step.equals("hood")) p.hood = (String) o[1];
        p.step = p.cat == null ? "cat" : p.area == null ? "area" : p.area.hoods.isEmpty() || p.step.equals("hood") ? "compose" : "hood";
        break;
      case "compose":
        p.title = r.f("PostingTitle"); p.price = r.f("Ask"); p.body = r.f("PostingBody");
        p.email = p.account != null ? p.account : r.f("FromEMail");
        if (p.title.isEmpty() || p.body.isEmpty()) p.err = "Please fill in the posting title and the posting body.";
        else if (p.account == null && (p.email.isEmpty() || !p.email.equalsIgnoreCase(r.f("ConfirmEMail")))) p.err = "Please type your email address twice.";
        else if (site.get("blocked").stream().anyMatch((p.title + " " + p.body).toLowerCase()::contains)) return ok("<p>This posting has been refused as a prohibited offer.</p>");
        else p.step = "images";
        break;
      case "images":
        // Only the count is kept, at most 8; the uploaded bytes are dropped, and the published
        // listing shows generated pictures instead, unlike the real site, which shows the uploaded
        // photos.
        if (r.f("a").equals("add") && !r.f("file").isEmpty()) p.images = Math.min(8, p.images + 1);
        if (r.f("a").equals("fin")) p.step = "confirm";
        break;
      case "confirm": p.step = "terms"; break;
      case "terms": if (r.f("go").toUpperCase().startsWith("ACCEPT")) p.step = "verify"; break;
      case "verify":
        if (!r.f("recaptcha_response_field").equals("manual_challenge") || !codes.remove(r.f("recaptcha_challenge_field"))) p.err = "The words did not match; please try again.";
        else { // published at once
          p.step = "done";
          Item it = item("" + (3900000000L + items.size()), p.city, p.area, p.cat.code, Math.max(0, num(p.price, 0)), p.title, p.body);
          it.where = p.hood != null ? p.hood : it.where;
          it.pics = p.images; it.posted = System.currentTimeMillis(); it.owner = p.account;
          p.url = "http://" + p.city.host + href(it);
        }
    }
    return postPage(p);
  }

  /** The choices of a radio step: the value the form sends under the step's name, then the label and what it chooses. */
  static Map<String, Object[]> options(Post p) {
    Map<String, Object[]> m = new LinkedHashMap<>();
    switch (p.step) {
      case "type" -> types.forEach(t -> m.put("" + m.size(), new Object[] {esc((String) t[0]), t[1]}));
      case "cat" -> p.sec.cats.forEach(k -> (k.kids.isEmpty() ? List.of(k) : k.kids).forEach(x -> m.put(x.code, new Object[] {esc(x.name), x})));
      case "area" -> p.city.areas.forEach(a -> m.put(a.code, new Object[] {esc(a.name), a}));
      case "hood" -> { m.put("-1", new Object[] {"<big>bypass this step</big>", null}); p.area.hoods.forEach(h -> m.put("" + (m.size() - 1), new Object[] {esc(h), h})); }
    }
    return m;
  }

  static Res postPage(Post p) {
    String form = "<form action=\"/k/" + p.token + "\" method=\"post\" enctype=\"multipart/form-data\">\n", hid = input("hidden", "cryptedStepCheck", p.token) + "\n", go = hid + input("submit", "go", "Continue") + "</form>\n", where = p.area == null || p.area.code.isEmpty() ? p.city.name : p.area.name,
        b = "<h2>craigslist | post to classifieds | " + esc(where) + "</h2>\n" + (p.err == null ? "" : "<p>" + esc(p.err) + "</p>\n");
    String head = Map.of("type", "what type of posting is this:", "cat", "please choose a category:", "area", "choose the location that fits best:", "hood", "Which of these locations fits best?")
        .get(p.step);
    if (head != null) {
      b += "<h3>" + head + "</h3>\n" + form;
      for (var e : options(p).entrySet()) b += input("radio", p.step, e.getKey()) + e.getValue()[0] + "<br>\n";
      return ok(b + go);
    }
    return ok(b + switch (p.step) {
      case "compose" -> "<h3>" + esc(p.cat.name) + "</h3>\n" + form + "posting title: " + input("text", "PostingTitle", esc(p.title)) + (p.sec.price ? "\nprice: $<input type=\"text\" name=\"Ask\" size=\"4\" value=\"" + esc(p.price) + "\">" : "")
          + "\nspecific location: " + input("text", "postal", "") + (p.account != null ? "" : "\nyour email: " + input("text", "FromEMail", "") + " again: " + input("text", "ConfirmEMail", ""))
          + "<p>posting body:</p>\n<textarea name=\"PostingBody\" rows=\"10\" cols=\"80\">" + esc(p.body) + "</textarea>\n" + go;
      case "images" -> "<p>You may add up to 8 images to be displayed with this posting; " + p.images + " added so far.</p>\n" + form
          + input("hidden", "a", "add") + input("file", "file", "") + hid + input("submit", "go", "add image") + "</form>\n"
          + form + input("hidden", "a", "fin") + hid + input("submit", "go", "Done with Images") + "</form>";
      case "confirm" -> "<h3>Please review and confirm your posting.</h3>\n<h2>" + esc(p.title) + (p.price.isEmpty() ? "" : " - $" + esc(p.price)) + " ("
          + esc(p.hood != null ? p.hood : where) + ")</h2>\n<p>" + esc(p.body) + "</p>\n<p>" + p.images + " images; replies to " + esc(p.email) + "</p>\n" + form + go;
      case "terms" -> TERMS + form + hid + input("submit", "go", "ACCEPT the terms of use") + "</form>";
      case "verify" -> "<h3>To finalize your post, please type the words in the picture.</h3>\n" + CAPTCHA + form + "<input type=\"hidden\" name=\"recaptcha_response_field\" value=\"manual_challenge\" id=\"recaptcha_response_field\">" + go;
      default -> "<p>Thanks for posting! Your posting can be seen at " + a(p.url, p.url) + ".</p>";
    });
  }
}
