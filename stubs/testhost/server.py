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
from urllib.parse import parse_qs, urlsplit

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
        return self.status, "text/plain", ("\n".join(lines) + "\n").encode(), {}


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


# --- The feed sources: each answers its real API's routes from a small catalogue it holds. ---

def json_answer(data, status=200):
    return status, "application/json; charset=utf-8", json.dumps(data).encode(), {}


def arg(request, key, default=""):
    return request.query.get(key, [default])[0]


def number(request, key, default):
    try:
        return int(arg(request, key, str(default)))
    except ValueError:
        return default


def matches(words, *texts):
    """True when every word of the search occurs, case-insensitively, in the texts."""
    hay = " ".join(texts).lower()
    return all(w in hay for w in words)


NASA_VIDEOS = [
    # nasa_id, title, center, description, keywords
    ("KSC-20221116-Artemis-I", "Artemis I Launch", "KSC",
     "The Space Launch System rocket lifts Orion toward the Moon.", ["Artemis", "SLS", "space"]),
    ("JSC-ISS-EVA-2023", "Spacewalk Outside the Station", "JSC",
     "Two astronauts replace a solar array outside the International Space Station.", ["ISS", "EVA", "space"]),
    ("JPL-Perseverance-EDL", "Perseverance Rover Landing", "JPL",
     "Cameras follow the rover's descent through the Martian sky.", ["Mars", "rover", "space"]),
    ("GSFC-Hubble-Deep-Field", "Hubble Deep Field Tour", "GSFC",
     "A flight through thousands of galaxies seen by the Hubble Space Telescope.", ["Hubble", "galaxies"]),
    ("GSFC-Ocean-Currents", "Ocean Currents from Orbit", "GSFC",
     "Sea surface currents traced by Earth science satellites.", ["ocean", "earth"]),
]


class NasaImages(Host):
    """
    The NASA Image and Video Library: images-api.nasa.gov's /search (q over title, description
    and keywords; media_type; page and page_size, 100 a page by default) and images-assets.nasa.gov's
    /video/<id>/collection.json, the list of an asset's files.
    """

    ASSETS = "https://images-assets.nasa.gov/video"

    def route(self, request):
        parts = request.path.strip("/").split("/")
        if request.path == "/search":
            return self.search(request)
        if len(parts) == 3 and parts[0] == "video" and parts[2] == "collection.json":
            nasa_id = parts[1]
            if not any(v[0] == nasa_id for v in NASA_VIDEOS):
                return page(404, self.name)
            base = f"{self.ASSETS}/{nasa_id}/{nasa_id}"
            return json_answer([f"{base}~orig.mp4", f"{base}~medium.mp4", f"{base}~small.mp4",
                                f"{base}~thumb_00001.png", f"{self.ASSETS}/{nasa_id}/metadata.json"])
        return page(404, self.name)

    def search(self, request):
        words = arg(request, "q").lower().split()
        kinds = arg(request, "media_type", "video").split(",")
        hits = [v for v in NASA_VIDEOS if "video" in kinds and matches(words, v[1], v[3], *v[4])]
        size, page_no = max(number(request, "page_size", 100), 1), max(number(request, "page", 1), 1)
        items = [{
            "href": f"{self.ASSETS}/{v[0]}/collection.json",
            "data": [{"nasa_id": v[0], "title": v[1], "center": v[2], "description": v[3],
                      "keywords": v[4], "media_type": "video", "date_created": "2023-01-01T00:00:00Z"}],
            "links": [{"href": f"{self.ASSETS}/{v[0]}/{v[0]}~thumb_00001.png", "rel": "preview", "render": "image"}],
        } for v in hits[(page_no - 1) * size:page_no * size]]
        return json_answer({"collection": {"version": "1.0", "href": f"https://{self.name}/search",
                                           "items": items, "metadata": {"total_hits": len(hits)}}})


ARCHIVE_ITEMS = [
    # identifier, mediatype, title, description, creator, downloads
    ("apollo-11-moon-landing", "movies", "Apollo 11 Moon Landing", "The space race's <b>first</b> crewed landing.", "NASA", 98000),
    ("gemini-4-spacewalk", "movies", "Gemini 4 Spacewalk", "America's first walk in space, 1965.", "NASA", 54000),
    ("sts-1-columbia", "movies", "Space Shuttle Columbia STS-1", "The first space shuttle flight.", "NASA", 41000),
    ("voyager-grand-tour", "movies", "Voyager: The Grand Tour", "Two probes leave for the outer planets and deep space.", "JPL", 30000),
    ("skylab-space-station", "movies", "Skylab Space Station", "Life aboard the first American space station.", "NASA", 22000),
    ("sputnik-newsreel-1957", "movies", "Sputnik Newsreel 1957", "The space age begins with a beeping satellite.", "Universal Newsreels", 9000),
    ("ocean-liner-1930s", "movies", "Ocean Liner Crossing", "A transatlantic crossing filmed in the 1930s.", "Prelinger Archives", 15000),
    ("space-handbook-1958", "texts", "Space Handbook", "A 1958 report on astronautics and space flight.", "US Congress", 5000),
]


class InternetArchive(Host):
    """
    The Internet Archive's /advancedsearch.php: q as mediatype:(X) AND (words), the fields of
    fl[], sort[] by a field asc or desc, rows a page (50 by default) and page, JSON output.
    """

    FIELDS = ("identifier", "mediatype", "title", "description", "creator", "downloads")

    def route(self, request):
        if request.path != "/advancedsearch.php":
            return page(404, self.name)
        q = arg(request, "q")
        kind = re.search(r"mediatype:\(([^)]*)\)", q)
        words = re.sub(r"mediatype:\([^)]*\)|\bAND\b|[()]", " ", q).lower().split()
        docs = [dict(zip(self.FIELDS, item)) for item in ARCHIVE_ITEMS]
        docs = [d for d in docs if (not kind or d["mediatype"] == kind.group(1))
                and matches(words, d["title"], d["description"])]
        for key in reversed(request.query.get("sort[]", [])):
            field, _, order = key.partition(" ")
            docs.sort(key=lambda d: d.get(field, ""), reverse=order == "desc")
        fields = [f for value in request.query.get("fl[]", []) for f in value.split(",") if f] or list(self.FIELDS)
        rows, page_no = max(number(request, "rows", 50), 1), max(number(request, "page", 1), 1)
        start = (page_no - 1) * rows
        shown = [{f: d[f] for f in fields if f in d} for d in docs[start:start + rows]]
        return json_answer({"responseHeader": {"status": 0, "QTime": 1, "params": {"query": q, "rows": rows, "start": start}},
                            "response": {"numFound": len(docs), "start": start, "docs": shown}})


PEERTUBE_VIDEOS = [
    # uuid, name, description, channel, instance, duration, views, tags
    ("0b1c1e6a-1f00-4c1b-9a11-cubesat000001", "Building a CubeSat in the Open", "Open hardware for a tiny space mission.",
     "Open Orbit Lab", "framatube.org", 1260, 8100, ["cubesat", "space"]),
    ("0b1c1e6a-1f00-4c1b-9a11-telemetry00002", "Open Source Rocket Telemetry", "Reading a sounding rocket's radio downlink from space.",
     "Rocketry Club", "tube.example.org", 840, 5300, ["rocketry", "space"]),
    ("0b1c1e6a-1f00-4c1b-9a11-hamradio00003", "Ham Radio Contact with the Space Station", "A school talks to astronauts overhead.",
     "Radio Amateurs", "peertube.example.net", 600, 12400, ["radio", "iss"]),
    ("0b1c1e6a-1f00-4c1b-9a11-sourdough0004", "Sourdough Basics", "Flour, water and patience.",
     "Kitchen Commons", "tube.example.org", 900, 20100, ["baking"]),
]


class SepiaSearch(Host):
    """
    SepiaSearch, the PeerTube video index: /api/v1/search/videos with search (over name,
    description and tags), start and count (15 by default), nsfw and sort (-views or views).
    """

    def route(self, request):
        if request.path != "/api/v1/search/videos":
            return page(404, self.name)
        words = arg(request, "search").lower().split()
        hits = [v for v in PEERTUBE_VIDEOS if matches(words, v[1], v[2], *v[7])]
        order = arg(request, "sort")
        if order.lstrip("-") == "views":
            hits.sort(key=lambda v: v[6], reverse=order.startswith("-"))
        start, count = max(number(request, "start", 0), 0), max(number(request, "count", 15), 1)
        data = [{
            "uuid": v[0], "shortUUID": v[0][-8:], "name": v[1], "description": v[2], "duration": v[5],
            "views": v[6], "nsfw": False, "tags": v[7],
            "url": f"https://{v[4]}/w/{v[0][-8:]}", "embedUrl": f"https://{v[4]}/videos/embed/{v[0]}",
            "thumbnailUrl": f"https://{v[4]}/lazy-static/thumbnails/{v[0]}.jpg",
            "channel": {"name": v[3].lower().replace(" ", "_"), "displayName": v[3], "host": v[4]},
        } for v in hits[start:start + count]]
        return json_answer({"total": len(hits), "data": data})


COMMONS_FILES = [
    # page id, file title, mime, searchable text
    (101, "File:Earth from the International Space Station.webm", "video/webm", "orbit timelapse space station earth"),
    (102, "File:Aurora seen from space.ogv", "video/ogg", "aurora australis from orbit"),
    (103, "File:Rocket launch at dawn.webm", "video/webm", "launch pad rocket liftoff into space"),
    (104, "File:Earth from space.jpg", "image/jpeg", "blue marble photograph"),
    (105, "File:Coral reef survey.webm", "video/webm", "underwater reef fish"),
]


class MediaWiki(Host):
    """
    Wikimedia Commons' /w/api.php: action=query with generator=search (gsrsearch words over the
    title and text, filetype:video for videos only, gsrlimit a page (10 by default), gsroffset) and
    prop=imageinfo with the iiprop fields (url, mime, extmetadata); a search without hits answers
    without a query part.
    """

    def route(self, request):
        if request.path != "/w/api.php" or arg(request, "action") != "query" or arg(request, "generator") != "search":
            return json_answer({"error": {"code": "badvalue", "info": "Unsupported request."}})
        words = arg(request, "gsrsearch").lower().split()
        video_only = "filetype:video" in words
        words = [w for w in words if not w.startswith("filetype:")]
        hits = [f for f in COMMONS_FILES if (not video_only or f[2].startswith("video/")) and matches(words, f[1], f[3])]
        limit, offset = max(number(request, "gsrlimit", 10), 1), max(number(request, "gsroffset", 0), 0)
        shown = hits[offset:offset + limit]
        if not shown:
            return json_answer({"batchcomplete": ""})
        props = arg(request, "iiprop", "timestamp|user").split("|")
        pages = {}
        for index, (pageid, title, mime, _) in enumerate(shown, offset + 1):
            name = title.removeprefix("File:").replace(" ", "_")
            info = {}
            if "url" in props:
                info.update(url=f"https://upload.wikimedia.org/wikipedia/commons/{pageid % 10}/{pageid}/{name}",
                            descriptionurl=f"https://{self.name}/wiki/{title.replace(' ', '_')}")
            if "mime" in props:
                info["mime"] = mime
            if "extmetadata" in props:
                info["extmetadata"] = {"LicenseShortName": {"value": "CC BY-SA 4.0", "source": "commons-desc-page"}}
            pages[str(pageid)] = {"pageid": pageid, "ns": 6, "title": title, "index": index,
                                  "imagerepository": "local", "imageinfo": [info]}
        answer = {"batchcomplete": "", "query": {"pages": pages}}
        if offset + limit < len(hits):
            answer["continue"] = {"gsroffset": offset + limit, "continue": "gsroffset||"}
        return json_answer(answer)


HN_ITEMS = [
    # id, by, title, url (None for a text post), score
    (39000001, "orbitdev", "Show HN: An open-source star tracker for CubeSats", "https://startracker.example.org/", 412),
    (39000002, "curious", "Ask HN: How did you learn orbital mechanics?", None, 230),
    (39000003, "physicist", "The physics of reusable rockets", "https://physics.example.org/reusable-rockets", 388),
    (39000004, "optics", "A tour of the James Webb telescope's mirrors", "http://webb.example.org/mirrors", 301),
    (39000005, "kernelnews", "Rust in the Linux kernel, two years on", "https://lwn.example.net/rust-kernel", 276),
    (39000006, "baker", "Why sourdough rises", "https://food.example.com/sourdough", 190),
    (39000007, "founder", "Launch HN: Orbital refueling as a service", "https://orbital.example.com/", 150),
]


class HackerNews(Host):
    """
    The Hacker News Firebase API: /v0/topstories.json lists the story ids, highest score first;
    /v0/item/<id>.json is one item, or null for an id it does not hold.
    """

    def route(self, request):
        if request.path == "/v0/topstories.json":
            return json_answer([i[0] for i in sorted(HN_ITEMS, key=lambda i: -i[4])])
        found = re.fullmatch(r"/v0/item/(\d+)\.json", request.path)
        if not found:
            return page(404, self.name)
        item = next((i for i in HN_ITEMS if i[0] == int(found.group(1))), None)
        if item is None:
            return json_answer(None)
        story = {"by": item[1], "id": item[0], "score": item[4], "time": 1700000000 + item[0] % 1000,
                 "title": item[2], "type": "story", "descendants": 0}
        if item[3]:
            story["url"] = item[3]
        else:
            story["text"] = "What worked for you?"
        return json_answer(story)


HOST_KINDS = {"site": Site, "trace": Trace, "beacon": Beacon, "control": Control}
HOST_KINDS.update({"nasa-images": NasaImages, "internet-archive": InternetArchive, "sepiasearch": SepiaSearch,
                   "mediawiki": MediaWiki, "hacker-news": HackerNews})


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
        return "valhalla-testhost/1.0"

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
