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


HOST_KINDS = {"site": Site, "edge": EdgeSite, "trace": Trace, "beacon": Beacon, "control": Control}



class IpGeo(Host):
    """
    An IP geolocation API (ipwho.is): GET / locates the caller's address, GET /<ip> the one
    named, from the places it holds; an address it doesn't know answers success false.
    """

    PLACES = {
        "198.51.100.1": ("Tromsø", "Troms", "Norway", "NO", 69.6492, 18.9553),
        "203.0.113.7": ("Reykjavík", "Capital Region", "Iceland", "IS", 64.1466, -21.9426),
    }

    def route(self, request):
        ip = request.path.strip("/") or request.client_ip
        place = self.PLACES.get(ip)
        if place is None:
            answer = {"ip": ip, "success": False, "message": "Reserved range"}
        else:
            city, region, country, code, lat, lon = place
            answer = {"ip": ip, "success": True, "type": "IPv4", "country": country, "country_code": code,
                      "region": region, "city": city, "latitude": lat, "longitude": lon}
        return 200, "application/json", json.dumps(answer).encode(), {}


class OpenMeteo(Host):
    """
    A weather API (Open-Meteo): GET /v1/forecast?latitude=&longitude=&current=... gives the
    current fields asked for at the station nearest the point, from the readings it holds (in
    °C and km/h), converted to the units asked (temperature_unit=fahrenheit, wind_speed_unit=mph).
    """

    # lat, lon, then the readings: temperature, apparent temperature, is_day, WMO code, cloud
    # cover, wind speed, relative humidity.
    STATIONS = [
        (69.65, 18.96, {"temperature_2m": -3.5, "apparent_temperature": -9.0, "is_day": 0, "weather_code": 71,
                        "cloud_cover": 92, "wind_speed_10m": 19.3, "relative_humidity_2m": 86}),
        (64.15, -21.94, {"temperature_2m": 4.2, "apparent_temperature": 0.4, "is_day": 1, "weather_code": 61,
                         "cloud_cover": 100, "wind_speed_10m": 31.0, "relative_humidity_2m": 93}),
        (37.77, -122.42, {"temperature_2m": 16.0, "apparent_temperature": 15.1, "is_day": 1, "weather_code": 1,
                          "cloud_cover": 30, "wind_speed_10m": 14.5, "relative_humidity_2m": 71}),
    ]
    UNITS = {"temperature_2m": "°C", "apparent_temperature": "°C", "is_day": "", "weather_code": "wmo code",
             "cloud_cover": "%", "wind_speed_10m": "km/h", "relative_humidity_2m": "%"}

    def route(self, request):
        if request.path != "/v1/forecast":
            return 404, "application/json", json.dumps({"error": True, "reason": "Not Found"}).encode(), {}
        try:
            lat = float(request.query["latitude"][0])
            lon = float(request.query["longitude"][0])
        except (KeyError, ValueError):
            reason = "Parameter 'latitude' and 'longitude' must be given as numbers"
            return 400, "application/json", json.dumps({"error": True, "reason": reason}).encode(), {}
        fields = [f for f in request.query.get("current", [""])[0].split(",") if f in self.UNITS]
        fahrenheit = request.query.get("temperature_unit", [""])[0] == "fahrenheit"
        mph = request.query.get("wind_speed_unit", [""])[0] == "mph"
        slat, slon, readings = min(self.STATIONS, key=lambda s: (s[0] - lat) ** 2 + (s[1] - lon) ** 2)
        current, units = {"time": time.strftime("%Y-%m-%dT%H:%M", time.gmtime()), "interval": 900}, {}
        for field in fields:
            value, unit = readings[field], self.UNITS[field]
            if unit == "°C" and fahrenheit:
                value, unit = round(value * 9 / 5 + 32, 1), "°F"
            elif unit == "km/h" and mph:
                value, unit = round(value / 1.609344, 1), "mp/h"
            current[field], units[field] = value, unit
        answer = {"latitude": slat, "longitude": slon, "timezone": "GMT", "current_units": units, "current": current}
        return 200, "application/json", json.dumps(answer).encode(), {}


class SocialHub(Host):
    """
    A site of the ecosystem's social hub: GET / is its home page, linking the channels the hub
    lists for that site; other paths 404.
    """

    CHANNELS = {
        "hub.example": ["https://discord.com/api/webhooks/1207/citadel-hall", "https://x.com/valos_citadel",
                        "https://x.com/intent/tweet?text=valos", "https://github.com/example-org"],
        "os.hub.example": ["https://discord.com/api/webhooks/1208/os-relay", "https://mastodon.valhalla.internal/@citadel"],
        "radio.hub.example": ["https://youtube.com/@valos-radio"],
    }

    def route(self, request):
        if request.method not in ("GET", "HEAD"):
            return page(405, self.name, {"Allow": "GET, HEAD"})
        if request.path != "/":
            return page(404, self.name)
        links = "".join(f'<li><a href="{url}">{url}</a></li>' for url in self.CHANNELS.get(self.name, []))
        body = f"<!doctype html>\n<html><head><title>{self.name}</title></head>" \
               f"<body><h1>{self.name}</h1><ul>{links}</ul></body></html>\n"
        return self.status, "text/html; charset=utf-8", body.encode(), {}


class DiscordWebhook(Host):
    """
    A chat service's incoming webhooks (Discord): POST /api/webhooks/<id>/<token> with a JSON
    content posts it (204); an unknown id 404, a wrong token 401, no content 400, with its error
    JSON. GET of a webhook gives it. The webhooks are those it holds.
    """

    WEBHOOKS = {"1207": ("citadel-hall", "Citadel Hall"), "1208": ("os-relay", "OS Relay")}

    def route(self, request):
        parts = request.path.strip("/").split("/")
        if len(parts) != 4 or parts[:2] != ["api", "webhooks"]:
            return page(404, self.name)
        hook = self.WEBHOOKS.get(parts[2])
        if hook is None:
            return discord_error(404, 10015, "Unknown Webhook")
        if hook[0] != parts[3]:
            return discord_error(401, 50027, "Invalid Webhook Token")
        if request.method == "GET":
            answer = {"id": parts[2], "type": 1, "name": hook[1], "token": hook[0]}
            return 200, "application/json", json.dumps(answer).encode(), {}
        if request.method != "POST":
            return discord_error(405, 0, "405: Method Not Allowed")
        try:
            content = str(json.loads(request.body or b"{}").get("content") or "").strip()
        except (ValueError, AttributeError):
            return discord_error(400, 50109, "The request body contains invalid JSON.")
        if not content:
            return discord_error(400, 50006, "Cannot send an empty message")
        return 204, "application/json", b"", {}


def discord_error(status, code, message):
    return status, "application/json", json.dumps({"message": message, "code": code}).encode(), {}


HOST_KINDS.update({"ip-geo": IpGeo, "open-meteo": OpenMeteo, "social-hub": SocialHub, "discord-webhook": DiscordWebhook})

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
