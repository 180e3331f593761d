"""
The project's test host: one small server standing in for the outside web hosts the app calls,
which can't be reached here. start.sh runs it inside the network namespace valhalla-th at
198.51.100.10, on :443 with the test certificate and on :80 in plain HTTP. It answers by the
Host header: each name of hosts.txt is served by one host object of the kind the list names
(HOST_KINDS below), and a name the list lacks gets 421 Misdirected Request. Every answer carries
Server, Date, Content-Type and Content-Length and comes after the host's latency. Every request
to a host other than the control host is recorded (method, host, path, headers, body) and can
be read back from https://testhost.valhalla.test/__received, and a host's status can be set
there too (PUT /__status). Standard library only.
"""
import argparse
import base64
import json
import random
import re
import ssl
import sys
import threading
import time
from http import HTTPStatus
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

# Requests received, oldest first, for the control host's /__received.
RECEIVED = []
RECEIVED_LOCK = threading.Lock()


class Request:
    """One request as a host sees it."""

    def __init__(self, method, host, target, headers, body, client_ip, tls):
        parts = urlsplit(target)
        self.method = method
        self.host = host
        self.path = parts.path or "/"
        self.query = parse_qs(parts.query)
        self.headers = headers
        self.body = body
        self.client_ip = client_ip
        self.tls = tls

    def record(self):
        """The request as /__received lists it; a body that isn't UTF-8 comes as base64."""
        try:
            body, encoding = self.body.decode("utf-8"), "utf-8"
        except UnicodeDecodeError:
            body, encoding = base64.b64encode(self.body).decode("ascii"), "base64"
        return {
            "time": int(time.time() * 1000),
            "method": self.method,
            "host": self.host,
            "path": self.path,
            "query": {k: v[0] if len(v) == 1 else v for k, v in self.query.items()},
            "headers": dict(self.headers.items()),
            "body": body,
            "bodyEncoding": encoding,
        }


class Host:
    """
    A host answering for one name. Options: status (an error status answers every request
    with that status) and latency (milliseconds, varied by a fifth either way). Kinds answer
    their routes in route().
    """

    recorded = True

    def __init__(self, name, options):
        self.name = name
        self.status = int(options.get("status", 200))
        self.latency_ms = int(options.get("latency", 8))
        self.options = options

    def answer(self, request):
        """(status, content type, body, extra headers) for the request."""
        if self.status >= 400:
            return page(self.status, self.name)
        return self.route(request)

    def route(self, request):
        return page(404, self.name)


def page(status, title, extra=None):
    """A short HTML page with the status's reason phrase, as a web server gives."""
    phrase = HTTPStatus(status).phrase
    html = f"<!doctype html>\n<html><head><title>{status} {phrase}</title></head>" \
           f"<body><h1>{status} {phrase}</h1><p>{title}</p></body></html>\n"
    return status, "text/html; charset=utf-8", html.encode(), extra or {}


class Site(Host):
    """A web site or node front: GET and HEAD of any path give its page, other methods 405."""

    def route(self, request):
        if request.method not in ("GET", "HEAD"):
            return page(405, self.name, {"Allow": "GET, HEAD"})
        body = f"<!doctype html>\n<html><head><title>{self.name}</title></head>" \
               f"<body><h1>{self.name}</h1><p>{request.path}</p></body></html>\n"
        return self.status, "text/html; charset=utf-8", body.encode(), {}


class Trace(Host):
    """
    A connectivity address: /cdn-cgi/trace lists what the host saw of the request, one
    key=value a line (its own colo and loc from the options).
    """

    def route(self, request):
        if request.path != "/cdn-cgi/trace":
            return page(404, self.name)
        lines = [
            f"h={request.host}",
            f"ip={request.client_ip}",
            f"ts={time.time():.3f}",
            f"visit_scheme={'https' if request.tls else 'http'}",
            f"uag={request.headers.get('User-Agent', '')}",
            f"colo={self.options.get('colo', '')}",
            "http=http/1.1",
            f"loc={self.options.get('loc', '')}",
            f"tls={request.tls or 'off'}",
        ]
        return self.status, "text/plain", ("\n".join(lines) + "\n").encode(), edge_headers(self.options)


def edge_headers(options):
    """
    The headers a CDN edge adds to each answer: its Server name (option server=, cloudflare by
    default) and CF-RAY, a fresh ray id ending in the edge's data center (option colo=).
    """
    ray = f"{random.getrandbits(64):016x}-{options.get('colo', 'TST')}"
    return {"Server": options.get("server", "cloudflare"), "CF-RAY": ray}


class EdgeSite(Site):
    """
    A site served through a CDN edge (the spatial hub, the Starlink home page): answers as Site
    does, error statuses included, with the edge's headers.
    """

    def answer(self, request):
        status, content_type, body, extra = super().answer(request)
        return status, content_type, body, {**extra, **edge_headers(self.options)}


class Beacon(Host):
    """A relay beacon: a POST is taken (202, no body); HEAD and GET answer that it is up."""

    def route(self, request):
        if request.method == "POST":
            return 202, "text/plain", b"", {}
        return self.status, "text/plain", b"", {}


class Control(Host):
    """
    The test host's own name: GET / answers when the server is up; GET /__received lists the
    recorded requests as JSON (?host= keeps one host's); DELETE /__received empties the list;
    PUT /__status?host=X&status=N makes host X answer with status N from then on (200 restores).
    """

    recorded = False
    hosts = {}

    def route(self, request):
        if request.path == "/":
            return 200, "text/plain", b"up\n", {}
        if request.path == "/__status" and request.method == "PUT":
            target = self.hosts.get(request.query.get("host", [""])[0].lower())
            if target is None:
                return page(404, self.name)
            target.status = int(request.query.get("status", ["200"])[0])
            return 204, "text/plain", b"", {}
        if request.path != "/__received":
            return page(404, self.name)
        with RECEIVED_LOCK:
            if request.method == "DELETE":
                RECEIVED.clear()
                return 204, "text/plain", b"", {}
            wanted = request.query.get("host", [None])[0]
            items = [r for r in RECEIVED if wanted in (None, r["host"])]
        return 200, "application/json", json.dumps(items).encode(), {}


class SearchApi(Host):
    """What the Loki search sources share: query parameters, JSON answers and word matching."""

    @staticmethod
    def param(request, name, default=""):
        return request.query.get(name, [default])[0]

    @staticmethod
    def json(obj, status=200, extra=None):
        return status, "application/json; charset=utf-8", json.dumps(obj).encode(), extra or {}

    @staticmethod
    def words(text):
        return [w for w in re.split(r"\W+", text.lower()) if w]

    @classmethod
    def hit(cls, words, *texts):
        """True when every query word is part of the texts (case-insensitive)."""
        haystack = " ".join(texts).lower()
        return bool(words) and all(w in haystack for w in words)


class DuckDuckGo(SearchApi):
    """
    The instant-answer API: GET /?q=...&format=json answers the topic whose heading holds every
    query word (its abstract and related topics), or empty fields when none does. Without
    format=json it answers a page, as the site does.
    """

    TOPICS = [
        ("Aurora", "An aurora is a natural light display in Earth's sky, seen mostly in high-latitude regions.",
         "https://en.wikipedia.org/wiki/Aurora",
         [("Aurora australis - The southern lights, seen around Antarctica.", "https://duckduckgo.com/Aurora_australis"),
          ("Aurora borealis - The northern lights of the Arctic sky.", "https://duckduckgo.com/Aurora_borealis"),
          ("Aurora, Colorado - A city in the Denver metropolitan area.", "https://duckduckgo.com/Aurora_Colorado")]),
        ("Federal funds rate", "The federal funds rate is the rate at which banks lend reserve balances overnight.",
         "https://en.wikipedia.org/wiki/Federal_funds_rate",
         [("FOMC - The Federal Open Market Committee, which sets the target range.", "https://duckduckgo.com/FOMC")]),
    ]

    def route(self, request):
        if request.path != "/" or self.param(request, "format") != "json":
            return page(200, self.name)
        words = self.words(self.param(request, "q"))
        topic = next((t for t in self.TOPICS if self.hit(words, t[0])), None)
        if topic is None:
            return self.json({"Heading": "", "AbstractText": "", "AbstractURL": "", "AbstractSource": "", "RelatedTopics": []})
        heading, text, url, related = topic
        return self.json({
            "Heading": heading, "AbstractText": text, "AbstractURL": url, "AbstractSource": "Wikipedia",
            "RelatedTopics": [{"FirstURL": u, "Text": t, "Result": f'<a href="{u}">{t}</a>'} for t, u in related],
        })


class WikiApi(SearchApi):
    """
    A MediaWiki site (the encyclopedia, the media commons) from its pages below:
    /w/api.php?action=query&list=search (srsearch words over title and text, srnamespace, srlimit;
    snippets with the matches marked) and meta=siteinfo; /wiki/<title> is the page itself (title,
    meta description, links to its linked pages, HSTS), 404 for a page it lacks; other paths answer
    as a site.
    """

    SITES = {"en.wikipedia.org": "Wikipedia", "commons.wikimedia.org": "Wikimedia Commons"}
    PAGES = {
        # host: (page id, namespace, title, text, linked titles)
        "en.wikipedia.org": [
            (2081, 0, "Aurora", "An aurora is a natural light display in Earth's sky, seen mostly around the Arctic and Antarctic.",
             ["Geomagnetic storm", "Solar wind", "Magnetosphere"]),
            (4410, 0, "Aurora (singer)", "Aurora Aksnes is a Norwegian singer and songwriter.", ["Norway"]),
            (5120, 0, "Geomagnetic storm", "A geomagnetic storm disturbs the magnetosphere and brings the aurora far from the poles.",
             ["Aurora", "Solar wind"]),
            (6230, 0, "Solar wind", "The solar wind is a stream of charged particles released from the Sun's corona.", ["Aurora"]),
            (7340, 0, "Federal funds rate", "The federal funds rate is the rate at which banks lend reserve balances overnight.", []),
        ],
        "commons.wikimedia.org": [
            (9001, 6, "File:Aurora borealis over Tromso.jpg", "Green aurora borealis over Tromso, Norway, in January.", []),
            (9002, 6, "File:Aurora australis from the ISS.jpg", "The aurora australis seen from the International Space Station.", []),
            (9003, 6, "File:Solar wind diagram.svg", "Diagram of the solar wind meeting the magnetosphere.", []),
            (9004, 0, "Aurora", "Gallery of aurora photographs.", []),
        ],
    }

    def route(self, request):
        pages = self.PAGES.get(self.name, [])
        if request.path == "/w/api.php":
            if self.param(request, "action") != "query":
                return self.json({"error": {"code": "badvalue", "info": "Unrecognized value for parameter \"action\"."}})
            if self.param(request, "meta") == "siteinfo":
                return self.json({"batchcomplete": "", "query": {"general": {"sitename": self.SITES.get(self.name, self.name), "servername": self.name}}})
            if self.param(request, "list") != "search":
                return self.json({"batchcomplete": ""})
            words = self.words(self.param(request, "srsearch"))
            spaces = self.param(request, "srnamespace", "0").split("|")
            hits = [p for p in pages if str(p[1]) in spaces and self.hit(words, p[2], p[3])]
            shown = hits[:max(int(self.param(request, "srlimit", "10")), 1)]
            marked = re.compile("|".join(map(re.escape, words)), re.IGNORECASE) if words else None
            return self.json({"batchcomplete": "", "query": {"searchinfo": {"totalhits": len(hits)}, "search": [
                {"ns": ns, "title": title, "pageid": pid, "size": len(text), "wordcount": len(text.split()),
                 "snippet": marked.sub(lambda m: f'<span class="searchmatch">{m.group(0)}</span>', text),
                 "timestamp": "2025-01-15T10:00:00Z"}
                for pid, ns, title, text, _ in shown]}})
        if request.path.startswith("/wiki/"):
            title = unquote(request.path[len("/wiki/"):]).replace("_", " ")
            found = next((p for p in pages if p[2] == title), None)
            if found is None:
                return page(404, self.name)
            links = "".join(f'<li><a href="https://{self.name}/wiki/{t.replace(" ", "_")}">{t}</a></li>' for t in found[4])
            body = f'<!doctype html>\n<html><head><title>{title} - {self.SITES.get(self.name, self.name)}</title>' \
                   f'<meta name="description" content="{found[3]}"></head>' \
                   f'<body><h1>{title}</h1><p>{found[3]}</p><ul>{links}</ul></body></html>\n'
            return 200, "text/html; charset=utf-8", body.encode(), {
                "Strict-Transport-Security": "max-age=106384710; includeSubDomains; preload",
                "Cache-Control": "private, s-maxage=0, max-age=0, must-revalidate"}
        return Site.route(self, request)


class KalshiMarkets(SearchApi):
    """
    The public forecast markets API: GET /trade-api/v2/markets lists the markets below, filtered
    by status (open is the active ones), event_ticker, series_ticker and tickers, paged by limit
    (100 by default) and cursor. Prices are in cents.
    """

    MARKETS = [
        {"ticker": "AURORA-26MAR31-KP7", "event_ticker": "AURORA-26MAR31", "status": "active", "category": "Science",
         "title": "Will a Kp 7 geomagnetic storm bring aurora to the northern US by Mar 31?", "yes_sub_title": "Kp 7 or above",
         "yes_bid": 40, "yes_ask": 45, "last_price": 0, "volume": 18250, "volume_24h": 2310, "open_interest": 9120,
         "close_time": "2026-03-31T23:59:00Z"},
        {"ticker": "FED-26APR-T4.25", "event_ticker": "FED-26APR", "status": "active", "category": "Economics",
         "title": "Will the Fed's upper bound be above 4.25% after the April meeting?", "subtitle": "Above 4.25%",
         "yes_bid": 61, "yes_ask": 64, "last_price": 63, "volume": 412800, "volume_24h": 35120, "open_interest": 120400,
         "close_time": "2026-04-29T18:00:00Z"},
        {"ticker": "STARSHIP-26JUN30-ORBIT", "event_ticker": "STARSHIP-26JUN30", "status": "active",
         "title": "Will Starship reach orbit by June 30?", "yes_bid": 28, "yes_ask": 0, "last_price": 0,
         "volume": 5300, "open_interest": 2100, "close_time": "2026-06-30T23:59:00Z"},
        {"ticker": "OSCARS-26-PIC", "event_ticker": "OSCARS-26", "status": "closed", "category": "Culture",
         "title": "Which film wins Best Picture?", "yes_bid": 0, "yes_ask": 0, "last_price": 71,
         "volume": 90210, "open_interest": 0, "close_time": "2026-03-02T04:00:00Z"},
    ]
    STATUS = {"open": "active", "unopened": "initialized", "closed": "closed", "settled": "settled"}

    def route(self, request):
        if request.path != "/trade-api/v2/markets":
            return self.json({"error": {"code": "not_found", "message": "not found"}}, 404)
        markets = self.MARKETS
        status = self.param(request, "status")
        if status:
            markets = [m for m in markets if m["status"] == self.STATUS.get(status)]
        for key in ("event_ticker", "series_ticker"):
            wanted = self.param(request, key)
            if wanted:
                markets = [m for m in markets if (m["event_ticker"] if key == "event_ticker" else m["ticker"].split("-")[0]) == wanted]
        if self.param(request, "tickers"):
            markets = [m for m in markets if m["ticker"] in self.param(request, "tickers").split(",")]
        start = int(self.param(request, "cursor") or 0)
        limit = min(max(int(self.param(request, "limit", "100")), 1), 1000)
        shown = markets[start:start + limit]
        cursor = str(start + limit) if start + limit < len(markets) else ""
        return self.json({"cursor": cursor, "markets": [dict(m, market_type="binary") for m in shown]})


HOST_KINDS = {"site": Site, "edge": EdgeSite, "trace": Trace, "beacon": Beacon, "control": Control,
              "duckduckgo": DuckDuckGo, "wiki": WikiApi, "kalshi": KalshiMarkets}


def load_hosts(path):
    """name -> host object, from the host list."""
    hosts = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            words = line.split("#", 1)[0].split()
            if not words:
                continue
            name, kind = words[0].lower(), words[1]
            options = dict(w.split("=", 1) for w in words[2:])
            hosts[name] = HOST_KINDS[kind](name, options)
    Control.hosts = hosts
    return hosts


class Handler(BaseHTTPRequestHandler):
    """Reads one request, finds its host by the Host header, waits its latency and answers."""

    protocol_version = "HTTP/1.1"
    timeout = 30

    def version_string(self):
        return getattr(self, "edge_server", None) or "valhalla-testhost/1.0"

    def setup(self):
        # The TLS handshake runs here, in the connection's own thread.
        if self.server.tls_context is not None:
            self.request = self.server.tls_context.wrap_socket(self.request, server_side=True)
        super().setup()

    def handle_one_request(self):
        try:
            super().handle_one_request()
        except (ConnectionError, ssl.SSLError, TimeoutError):
            self.close_connection = True

    def dispatch(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        name = (self.headers.get("Host") or "").rsplit(":", 1)[0].strip("[]").lower()
        tls = self.request.version() if isinstance(self.request, ssl.SSLSocket) else None
        request = Request(self.command, name, self.path, self.headers, body, self.client_address[0], tls)
        host = self.server.hosts.get(name)
        if host is None:
            status, content_type, payload, extra = page(421, name)
        else:
            if host.recorded:
                with RECEIVED_LOCK:
                    RECEIVED.append(request.record())
            time.sleep(host.latency_ms / 1000 * random.uniform(0.8, 1.2))
            status, content_type, payload, extra = host.answer(request)
        # A host's own Server name (an edge's) stands in for the test host's.
        self.edge_server = extra.pop("Server", None)
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        for key, value in extra.items():
            self.send_header(key, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(payload)

    do_GET = do_HEAD = do_POST = do_PUT = do_DELETE = do_PATCH = do_OPTIONS = dispatch


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, address, hosts, tls_context):
        self.hosts = hosts
        self.tls_context = tls_context
        super().__init__(address, Handler)

    def handle_error(self, request, client_address):
        print(f"error with {client_address}: {sys.exc_info()[1]!r}", file=sys.stderr)


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[1])
    parser.add_argument("--address", default="198.51.100.10")
    parser.add_argument("--hosts", required=True)
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    args = parser.parse_args()

    hosts = load_hosts(args.hosts)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    context.set_alpn_protocols(["http/1.1"])
    servers = [Server((args.address, 443), hosts, context), Server((args.address, 80), hosts, None)]
    threads = [threading.Thread(target=s.serve_forever) for s in servers]
    for t in threads:
        t.start()
    print(f"test host up at {args.address} for {len(hosts)} names", file=sys.stderr, flush=True)
    for t in threads:
        t.join()


if __name__ == "__main__":
    main()
