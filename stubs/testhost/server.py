"""
The project's test host: one small server standing in for the outside web hosts the app calls,
which can't be reached here. start.sh runs it inside the network namespace valhalla-th at
198.51.100.10, on :443 with the test certificate and on :80 in plain HTTP. It answers by the
Host header: each name of hosts.txt is served by one host object of the kind the list names
(HOST_KINDS below), and a name the list lacks gets 421 Misdirected Request. Every answer carries
Server, Date, Content-Type and Content-Length and comes after the host's latency. Every request
to a host other than the control host is recorded (method, host, path, headers, body) and can
be read back from https://testhost.valhalla.test/__received. Standard library only.
"""
import argparse
import base64
import json
import random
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
    recorded requests as JSON (?host= keeps one host's); DELETE /__received empties the list.
    """

    recorded = False

    def route(self, request):
        if request.path == "/":
            return 200, "text/plain", b"up\n", {}
        if request.path != "/__received":
            return page(404, self.name)
        with RECEIVED_LOCK:
            if request.method == "DELETE":
                RECEIVED.clear()
                return 204, "text/plain", b"", {}
            wanted = request.query.get("host", [None])[0]
            items = [r for r in RECEIVED if wanted in (None, r["host"])]
        return 200, "application/json", json.dumps(items).encode(), {}


class RadioDirectory(Host):
    """
    A radio-browser API mirror: GET /json/stations/search answers its station list as JSON,
    filtered as the API does (name, language and tag by case-insensitive part, countrycode
    exactly, hidebroken=true drops stations whose last check failed), sorted by order (reverse
    for descending), then offset and limit.
    """

    STATIONS = [
        {"stationuuid": "6f1c2a8e-0001-4a51-9b1e-1c0a5e7d0001", "name": "Fjord FM",
         "url": "https://live.stream.valhalla.test/fjord.mp3", "tags": "ambient,nordic",
         "country": "Finland", "countrycode": "FI", "language": "finnish", "codec": "MP3",
         "bitrate": 128, "votes": 420, "lastcheckok": 1},
        {"stationuuid": "6f1c2a8e-0002-4a51-9b1e-1c0a5e7d0002", "name": "Fjordside Legacy",
         "url": "http://legacy.stream.valhalla.test/fjordside.mp3", "tags": "ambient",
         "country": "Finland", "countrycode": "FI", "language": "finnish", "codec": "MP3",
         "bitrate": 64, "votes": 12, "lastcheckok": 1},
        {"stationuuid": "6f1c2a8e-0003-4a51-9b1e-1c0a5e7d0003", "name": "Tokyo Night Jazz",
         "url": "https://live.stream.valhalla.test/tokyo-jazz.aac", "tags": "jazz,lounge",
         "country": "Japan", "countrycode": "JP", "language": "japanese", "codec": "AAC",
         "bitrate": 96, "votes": 310, "lastcheckok": 1},
        {"stationuuid": "6f1c2a8e-0004-4a51-9b1e-1c0a5e7d0004", "name": "Tokyo Talk Line",
         "url": "https://dead.stream.valhalla.test/talk.mp3", "tags": "talk,news",
         "country": "Japan", "countrycode": "JP", "language": "japanese", "codec": "MP3",
         "bitrate": 64, "votes": 45, "lastcheckok": 1},
        {"stationuuid": "6f1c2a8e-0005-4a51-9b1e-1c0a5e7d0005", "name": "Berlin House Depot",
         "url": "https://live.stream.valhalla.test/berlin-house.mp3", "tags": "house,electronic",
         "country": "Germany", "countrycode": "DE", "language": "german", "codec": "MP3",
         "bitrate": 192, "votes": 880, "lastcheckok": 1},
        {"stationuuid": "6f1c2a8e-0006-4a51-9b1e-1c0a5e7d0006", "name": "Neon Drive Radio",
         "url": "https://live.stream.valhalla.test/neon-drive.mp3", "tags": "synthwave,electronic",
         "country": "The United States Of America", "countrycode": "US", "language": "english",
         "codec": "MP3", "bitrate": 320, "votes": 150, "lastcheckok": 1},
        {"stationuuid": "6f1c2a8e-0007-4a51-9b1e-1c0a5e7d0007", "name": "Buenos Aires Noticias",
         "url": "https://live.stream.valhalla.test/ba-noticias.mp3", "tags": "news",
         "country": "Argentina", "countrycode": "AR", "language": "spanish", "codec": "MP3",
         "bitrate": 64, "votes": 30, "lastcheckok": 0},
    ]

    def route(self, request):
        if request.path != "/json/stations/search":
            return page(404, self.name)
        if request.method not in ("GET", "HEAD"):
            return page(405, self.name, {"Allow": "GET, HEAD"})
        q = {k: v[0] for k, v in request.query.items()}
        stations = [dict(s, url_resolved=s["url"]) for s in self.STATIONS]
        for key in ("name", "language", "tags"):
            wanted = q.get("tag" if key == "tags" else key, "").lower()
            stations = [s for s in stations if wanted in s[key].lower()]
        if q.get("countrycode"):
            stations = [s for s in stations if s["countrycode"].lower() == q["countrycode"].lower()]
        if q.get("hidebroken") == "true":
            stations = [s for s in stations if s["lastcheckok"] == 1]
        order = q.get("order", "name")
        if stations and order in stations[0]:
            stations.sort(key=lambda s: s[order], reverse=q.get("reverse") == "true")
        offset = int(q.get("offset", 0))
        stations = stations[offset:offset + int(q.get("limit", 100000))]
        return 200, "application/json", json.dumps(stations).encode(), {}


class Stream(Host):
    """
    A radio stream server: GET or HEAD of any mount answers 200 with audio of the mount's type
    (by its extension, MPEG audio without one) and a live stream's first frames; other methods
    405. A dead server is listed with status= (an error status answers every request).
    """

    TYPES = {".mp3": "audio/mpeg", ".aac": "audio/aac", ".ogg": "audio/ogg"}

    def route(self, request):
        if request.method not in ("GET", "HEAD"):
            return page(405, self.name, {"Allow": "GET, HEAD"})
        ext = request.path[request.path.rfind("."):] if "." in request.path else ""
        frames = (b"\xff\xfb\x90\x64" + bytes(413)) * 4
        return self.status, self.TYPES.get(ext, "audio/mpeg"), frames, {"icy-name": self.name}


HOST_KINDS = {"site": Site, "trace": Trace, "beacon": Beacon, "control": Control,
              "radiodirectory": RadioDirectory, "stream": Stream}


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
