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
import hashlib
import json
import random
import re
import ssl
import sys
import threading
import time
from fractions import Fraction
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


HOST_KINDS = {"site": Site, "edge": EdgeSite, "trace": Trace, "beacon": Beacon, "control": Control}
# ---- Solana: a JSON-RPC ledger per cluster, and the price, market and swap APIs ----
# --- The feed sources: each answers its real API's routes from a small catalogue it holds. ---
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


HOST_KINDS.update({"radiodirectory": RadioDirectory, "stream": Stream})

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


HOST_KINDS.update({"nasa-images": NasaImages, "internet-archive": InternetArchive, "sepiasearch": SepiaSearch,
                   "hacker-news": HackerNews})

B58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
SYSTEM_PROGRAM = "11111111111111111111111111111111"
TOKEN_PROGRAM = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"
TOKEN_2022_PROGRAM = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb"
SWAP_PROGRAM = "JUP6LkbZbjS1jKKwapdHNy74zcZ3tLUZoi5QNyVTaV4"
SWAP_ROUTE = hashlib.sha256(b"global:route").digest()[:8]
WSOL = "So11111111111111111111111111111111111111112"

# The price tables: one row a token, with its chain, pool and 24 h figures.
MARKET = [
    {"chain": "solana", "mint": WSOL, "symbol": "SOL", "name": "Wrapped SOL", "decimals": 9, "price": 150.0,
     "change": 2.4, "volume": 1.2e9, "liquidity": 3.1e8, "cap": 7.2e10, "dex": "raydium", "label": "Raydium CLMM"},
    {"chain": "solana", "mint": "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v", "symbol": "USDC", "name": "USD Coin",
     "decimals": 6, "price": 1.0, "change": 0.01, "volume": 9.0e8, "liquidity": 5.5e8, "cap": 3.4e10, "dex": "orca",
     "label": "Whirlpool"},
    {"chain": "solana", "mint": "Es9vMFrzaCERmJfrF4H2FYD4KCoNkY11McCe8BenwNYB", "symbol": "USDT", "name": "USDT",
     "decimals": 6, "price": 1.0, "change": -0.02, "volume": 2.1e8, "liquidity": 1.9e8, "cap": 2.1e9, "dex": "orca",
     "label": "Whirlpool"},
    {"chain": "solana", "mint": "JUPyiwrYJFskUPiHa7hkeR8VUtAeFoSYbKedZNsDvCN", "symbol": "JUP", "name": "Jupiter",
     "decimals": 6, "price": 0.85, "change": -3.1, "volume": 6.4e7, "liquidity": 2.2e7, "cap": 1.1e9, "dex": "meteora",
     "label": "Meteora DLMM"},
    {"chain": "solana", "mint": "DezXAZ8z7PnrnRJjz3wXBoRgixCa6xjnB7YaB1pPB263", "symbol": "Bonk", "name": "Bonk",
     "decimals": 5, "price": 0.000021, "change": 5.6, "volume": 8.8e7, "liquidity": 1.4e7, "cap": 1.6e9, "dex": "raydium",
     "label": "Raydium"},
    {"chain": "solana", "mint": "EKpQGSJtjMFqKZ9KQanSqYXRcF8fBopzLHYxdM65zcjm", "symbol": "$WIF", "name": "dogwifhat",
     "decimals": 6, "price": 1.9, "change": -1.2, "volume": 1.5e8, "liquidity": 2.6e7, "cap": 1.9e9, "dex": "raydium",
     "label": "Raydium"},
    {"chain": "solana", "mint": "4k3Dyjzvzp8eMZWUXbBCjEvwSkkk59S5iCNLY3QrkX6R", "symbol": "RAY", "name": "Raydium",
     "decimals": 6, "price": 2.1, "change": 0.8, "volume": 3.3e7, "liquidity": 1.1e7, "cap": 5.6e8, "dex": "raydium",
     "label": "Raydium"},
    {"chain": "ethereum", "mint": "0xD31a59c85aE9D8edEFeC411D448f90841571b89c", "symbol": "SOL",
     "name": "Wrapped SOL (Wormhole)", "decimals": 9, "price": 149.6, "change": 2.2, "volume": 1.8e6,
     "liquidity": 2.4e6, "cap": 0.0, "dex": "uniswap", "label": "Uniswap V3"},
]


def solana_token(mint):
    return next((t for t in MARKET if t["chain"] == "solana" and t["mint"] == mint), None)


def b58encode(data):
    n = int.from_bytes(data, "big")
    text = ""
    while n:
        n, r = divmod(n, 58)
        text = B58[r] + text
    return "1" * (len(data) - len(data.lstrip(b"\0"))) + text


def b58decode(text):
    """The bytes of Base58 text; ValueError for a character outside the alphabet."""
    n = 0
    for ch in text:
        n = n * 58 + B58.index(ch)
    return b"\0" * (len(text) - len(text.lstrip("1"))) + n.to_bytes((n.bit_length() + 7) // 8, "big")


def address_bytes(text):
    """The 32 bytes of a Solana address, or None."""
    try:
        raw = b58decode(text) if isinstance(text, str) and 32 <= len(text) <= 44 else b""
    except ValueError:
        return None
    return raw if len(raw) == 32 else None


# Ed25519 signature check, after the reference arithmetic of RFC 8032 (section 6).
ED_P = 2 ** 255 - 19
ED_L = 2 ** 252 + 27742317777372353535851937790883648493
ED_D = -121665 * pow(121666, ED_P - 2, ED_P) % ED_P
ED_I = pow(2, (ED_P - 1) // 4, ED_P)


def ed_recover_x(y, sign):
    if y >= ED_P:
        return None
    x2 = (y * y - 1) * pow(ED_D * y * y + 1, ED_P - 2, ED_P) % ED_P
    if x2 == 0:
        return None if sign else 0
    x = pow(x2, (ED_P + 3) // 8, ED_P)
    if (x * x - x2) % ED_P:
        x = x * ED_I % ED_P
    if (x * x - x2) % ED_P:
        return None
    return ED_P - x if (x & 1) != sign else x


def ed_decode(data):
    y = int.from_bytes(data, "little")
    sign, y = y >> 255, y & ((1 << 255) - 1)
    x = ed_recover_x(y, sign)
    return None if x is None else (x, y, 1, x * y % ED_P)


def ed_add(p, q):
    a = (p[1] - p[0]) * (q[1] - q[0]) % ED_P
    b = (p[1] + p[0]) * (q[1] + q[0]) % ED_P
    c = 2 * p[3] * q[3] * ED_D % ED_P
    d = 2 * p[2] * q[2] % ED_P
    e, f, g, h = b - a, d - c, d + c, b + a
    return e * f % ED_P, g * h % ED_P, f * g % ED_P, e * h % ED_P


def ed_mul(s, p):
    q = (0, 1, 1, 0)
    while s:
        if s & 1:
            q = ed_add(q, p)
        p, s = ed_add(p, p), s >> 1
    return q


ED_G = ed_decode((4 * pow(5, ED_P - 2, ED_P) % ED_P).to_bytes(32, "little"))


def ed25519_verify(public, message, signature):
    a, r = ed_decode(public), ed_decode(signature[:32])
    s = int.from_bytes(signature[32:], "little")
    if a is None or r is None or s >= ED_L:
        return False
    h = int.from_bytes(hashlib.sha512(signature[:32] + public + message).digest(), "little") % ED_L
    left, right = ed_mul(s, ED_G), ed_add(r, ed_mul(h, a))
    return (left[0] * right[2] - right[0] * left[2]) % ED_P == 0 and \
        (left[1] * right[2] - right[1] * left[2]) % ED_P == 0


def read_compact(data, i):
    value = 0
    for k in range(3):
        byte = data[i + k]
        value |= (byte & 0x7F) << (7 * k)
        if not byte & 0x80:
            return value, i + k + 1
    raise ValueError("compact-u16 too long")


def write_compact(value):
    out = bytearray()
    while True:
        low, value = value & 0x7F, value >> 7
        out.append(low | (0x80 if value else 0))
        if not value:
            return bytes(out)


def parse_transaction(raw):
    """(signatures, message, header, account keys, blockhash, instructions) of a legacy or v0 transaction."""
    count, i = read_compact(raw, 0)
    signatures = [raw[i + 64 * k:i + 64 * (k + 1)] for k in range(count)]
    message = raw[i + 64 * count:]
    j = 1 if message[0] & 0x80 else 0
    header = message[j:j + 3]
    n, j = read_compact(message, j + 3)
    keys = [message[j + 32 * k:j + 32 * (k + 1)] for k in range(n)]
    j += 32 * n
    blockhash = message[j:j + 32]
    n, j = read_compact(message, j + 32)
    instructions = []
    for _ in range(n):
        program = message[j]
        m, j = read_compact(message, j + 1)
        accounts = list(message[j:j + m])
        m, j = read_compact(message, j + m)
        instructions.append((program, accounts, message[j:j + m]))
        j += m
    if len(keys) < header[0] or len(signatures) != header[0] or len(blockhash) != 32 or \
            any(p >= len(keys) or any(a >= len(keys) for a in accs) for p, accs, _ in instructions):
        raise ValueError("malformed")
    return signatures, message, header, keys, blockhash, instructions


class RpcError(Exception):
    def __init__(self, code, message, data=None):
        super().__init__(message)
        self.code, self.message, self.data = code, message, data


LEDGERS = {}


class SolanaRpc(Host):
    """
    A Solana JSON-RPC node keeping a small ledger: lamports by address, SPL token balances by
    owner and mint, the transactions it confirmed, slots and blockhashes. POST / answers the
    methods the app calls (health, balance, epoch, performance samples, token accounts, signatures,
    transactions, latest blockhash, sendTransaction, requestAirdrop); a sent transaction's
    signatures are checked (Ed25519), its blockhash must be recent, its fee (5000 lamports a
    signature) and System Program transfers move lamports, and a swap route instruction moves
    the balances it names. GET /health answers ok. Option faucet=SOL: the largest airdrop; a
    cluster without it (mainnet) has no requestAirdrop.
    """

    FEE = 5000

    def __init__(self, name, options):
        super().__init__(name, options)
        self.lock = threading.Lock()
        self.lamports = {}
        self.tokens = {}
        self.transactions = {}
        self.history = {}
        self.slot = 280_000_000
        self.blockhashes = []
        self.next_block()
        LEDGERS[name] = self

    def next_block(self):
        self.slot += 1
        digest = hashlib.sha256(f"{self.name}:{self.slot}".encode()).digest()
        self.blockhashes = (self.blockhashes + [b58encode(digest)])[-150:]

    def route(self, request):
        if request.method == "GET" and request.path == "/health":
            return self.status, "text/plain", b"ok", {}
        if request.method != "POST" or request.path != "/":
            return page(405 if request.path == "/" else 404, self.name)
        try:
            call = json.loads(request.body)
            method, params = call["method"], call.get("params", [])
        except (ValueError, KeyError, TypeError):
            return json_answer({"jsonrpc": "2.0", "id": None, "error": {"code": -32700, "message": "Parse error"}})
        handler = getattr(self, "rpc_" + method, None)
        reply = {"jsonrpc": "2.0", "id": call.get("id")}
        try:
            if handler is None:
                raise RpcError(-32601, "Method not found")
            with self.lock:
                reply["result"] = handler(*params)
        except RpcError as e:
            reply["error"] = {"code": e.code, "message": e.message, **({"data": e.data} if e.data else {})}
        except (TypeError, ValueError, IndexError, KeyError, AttributeError):
            reply["error"] = {"code": -32602, "message": "Invalid params"}
        return json_answer(reply)

    def context(self, value):
        return {"context": {"apiVersion": "2.1.0", "slot": self.slot}, "value": value}

    @staticmethod
    def address(text):
        if address_bytes(text) is None:
            raise RpcError(-32602, "Invalid param: Invalid")
        return text

    def rpc_getHealth(self):
        return "ok"

    def rpc_getBalance(self, address, config=None):
        return self.context(self.lamports.get(self.address(address), 0))

    def rpc_getEpochInfo(self, config=None):
        return {"absoluteSlot": self.slot, "blockHeight": self.slot - 18_000_000, "epoch": self.slot // 432_000,
                "slotIndex": self.slot % 432_000, "slotsInEpoch": 432_000, "transactionCount": len(self.transactions)}

    def rpc_getRecentPerformanceSamples(self, limit=720):
        now, samples = time.time(), []
        for k in range(min(int(limit), 720)):
            start, end = now - 60 * (k + 1), now - 60 * k
            count = sum(1 for t in self.transactions.values() if start < t["time"] <= end)
            samples.append({"slot": self.slot, "numSlots": 150, "numTransactions": count,
                            "numNonVoteTransactions": count, "samplePeriodSecs": 60})
        return samples

    def rpc_getTokenAccountsByOwner(self, owner, selector, config=None):
        owner = self.address(owner)
        program = selector.get("programId", TOKEN_PROGRAM)
        if program not in (TOKEN_PROGRAM, TOKEN_2022_PROGRAM):
            raise RpcError(-32602, "Invalid param: unrecognized Token program id")
        accounts = []
        for (holder, mint), amount in sorted(self.tokens.items()):
            token = solana_token(mint)
            if holder != owner or program != TOKEN_PROGRAM or selector.get("mint", mint) != mint:
                continue
            ui = amount / 10 ** token["decimals"]
            info = {"isNative": False, "mint": mint, "owner": owner, "state": "initialized",
                    "tokenAmount": {"amount": str(amount), "decimals": token["decimals"], "uiAmount": ui,
                                    "uiAmountString": repr(ui)}}
            accounts.append({"pubkey": b58encode(hashlib.sha256(f"{owner}:{mint}".encode()).digest()),
                             "account": {"data": {"parsed": {"info": info, "type": "account"}, "program": "spl-token",
                                                  "space": 165},
                                         "executable": False, "lamports": 2_039_280, "owner": program, "space": 165}})
        return self.context(accounts)

    def rpc_getSignaturesForAddress(self, address, config=None):
        limit = int((config or {}).get("limit", 1000))
        found = [self.transactions[s] for s in reversed(self.history.get(self.address(address), []))][:limit]
        return [{"signature": t["signature"], "slot": t["slot"], "err": None, "memo": None, "blockTime": int(t["time"]),
                 "confirmationStatus": "finalized"} for t in found]

    def rpc_getTransaction(self, signature, config=None):
        t = self.transactions.get(signature)
        if t is None:
            return None
        keys = [{"pubkey": k, "signer": i < t["signers"], "writable": k not in t["readonly"], "source": "transaction"}
                for i, k in enumerate(t["keys"])]
        return {"slot": t["slot"], "blockTime": int(t["time"]), "version": t["version"],
                "meta": {"err": None, "fee": t["fee"], "preBalances": t["pre"], "postBalances": t["post"],
                         "logMessages": t["logs"], "status": {"Ok": None}},
                "transaction": {"signatures": [t["signature"]],
                                "message": {"accountKeys": keys, "recentBlockhash": t["blockhash"]}}}

    def rpc_getLatestBlockhash(self, config=None):
        return self.context({"blockhash": self.blockhashes[-1], "lastValidBlockHeight": self.slot - 18_000_000 + 150})

    def rpc_requestAirdrop(self, address, lamports, config=None):
        if "faucet" not in self.options:
            raise RpcError(-32601, "Method not found")
        address, lamports = self.address(address), int(lamports)
        if not 0 < lamports <= float(self.options["faucet"]) * 1_000_000_000:
            raise RpcError(-32602, f"Invalid param: airdrop of {lamports} lamports is over the faucet limit")
        faucet = b58encode(hashlib.sha256(f"faucet:{self.name}".encode()).digest())
        signature = b58encode(hashlib.sha512(f"{faucet}:{address}:{lamports}:{self.slot}".encode()).digest())
        keys = [faucet, address, SYSTEM_PROGRAM]
        self.lamports.setdefault(faucet, 500_000_000 * 1_000_000_000)
        changes = {faucet: -lamports - self.FEE, address: lamports}
        self.commit(signature, keys, 1, {SYSTEM_PROGRAM}, changes, {}, self.FEE, self.system_logs(1))
        return signature

    @staticmethod
    def system_logs(count):
        return [f"Program {SYSTEM_PROGRAM} {w}" for _ in range(count) for w in ("invoke [1]", "success")]

    def rpc_sendTransaction(self, encoded, config=None):
        try:
            raw = base64.b64decode(encoded) if (config or {}).get("encoding") == "base64" else b58decode(encoded)
            signatures, message, header, raw_keys, blockhash, instructions = parse_transaction(raw)
        except (ValueError, IndexError):
            raise RpcError(-32602, "invalid transaction: Transaction failed to sanitize accounts offsets correctly")
        if not all(ed25519_verify(raw_keys[i], message, sig) for i, sig in enumerate(signatures)):
            raise RpcError(-32003, "Transaction signature verification failure")
        keys = [b58encode(k) for k in raw_keys]
        signature = b58encode(signatures[0])
        if signature in self.transactions:
            raise RpcError(-32002, "Transaction simulation failed: This transaction has already been processed")
        if b58encode(blockhash) not in self.blockhashes:
            raise RpcError(-32002, "Transaction simulation failed: Blockhash not found")
        fee = self.FEE * len(signatures)
        if self.lamports.get(keys[0], 0) < fee:
            raise RpcError(-32002, "Transaction simulation failed: Attempt to debit an account but found no record of a prior credit.")
        signers, readonly = header[0], {keys[i] for i in range(len(keys))
                                        if (i < header[0] and i >= header[0] - header[1]) or i >= len(keys) - header[2]}
        lamports, tokens, logs = {keys[0]: -fee}, {}, []
        for index, (program, accounts, data) in enumerate(instructions):
            failed = self.run_instruction(keys, signers, keys[program], [keys[a] for a in accounts], data,
                                          lamports, tokens, logs)
            if failed:
                raise RpcError(-32002, f"Transaction simulation failed: Error processing Instruction {index}: {failed}",
                               {"logs": logs, "err": {"InstructionError": [index, failed]}})
        self.commit(signature, keys, signers, readonly, lamports, tokens, fee, logs, b58encode(blockhash),
                    0 if message[0] & 0x80 else "legacy")
        return signature

    def run_instruction(self, keys, signers, program, accounts, data, lamports, tokens, logs):
        """Applies one instruction to the pending changes; the failure's text, or None."""
        held = lambda who: self.lamports.get(who, 0) + lamports.get(who, 0)
        logs.append(f"Program {program} invoke [1]")
        if program == SYSTEM_PROGRAM and len(data) == 12 and int.from_bytes(data[:4], "little") == 2:
            amount, (source, target) = int.from_bytes(data[4:], "little"), accounts[:2]
            if keys.index(source) >= signers:
                return "missing required signature for instruction"
            if held(source) < amount:
                logs += [f"Transfer: insufficient lamports {held(source)}, need {amount}",
                         f"Program {program} failed: custom program error: 0x1"]
                return "custom program error: 0x1"
            lamports[source] = lamports.get(source, 0) - amount
            lamports[target] = lamports.get(target, 0) + amount
        elif program == SWAP_PROGRAM and data[:8] == SWAP_ROUTE and len(data) == 24:
            user, in_mint, out_mint = accounts[:3]
            in_amount, out_amount = int.from_bytes(data[8:16], "little"), int.from_bytes(data[16:], "little")
            logs.append("Program log: Instruction: Route")
            have = held(user) if in_mint == WSOL else self.tokens.get((user, in_mint), 0) + tokens.get((user, in_mint), 0)
            if keys.index(user) >= signers or have < in_amount:
                logs.append(f"Program {program} failed: custom program error: 0x1")
                return "custom program error: 0x1"
            for mint, delta in ((in_mint, -in_amount), (out_mint, out_amount)):
                book, key = (lamports, user) if mint == WSOL else (tokens, (user, mint))
                book[key] = book.get(key, 0) + delta
        else:
            return "invalid instruction data" if program in (SYSTEM_PROGRAM, SWAP_PROGRAM) else \
                "Attempt to load a program that does not exist"
        logs.append(f"Program {program} success")
        return None

    def commit(self, signature, keys, signers, readonly, lamports, tokens, fee, logs, blockhash=None, version="legacy"):
        pre = [self.lamports.get(k, 0) for k in keys]
        for who, delta in lamports.items():
            self.lamports[who] = self.lamports.get(who, 0) + delta
        for key, delta in tokens.items():
            self.tokens[key] = self.tokens.get(key, 0) + delta
        self.transactions[signature] = {
            "signature": signature, "slot": self.slot, "time": time.time(), "keys": keys, "signers": signers,
            "version": version, "readonly": readonly, "fee": fee, "logs": logs, "pre": pre,
            "post": [self.lamports.get(k, 0) for k in keys], "blockhash": blockhash or self.blockhashes[-1]}
        for k in keys:
            if k not in (SYSTEM_PROGRAM, SWAP_PROGRAM) and not solana_token(k):
                self.history.setdefault(k, []).append(signature)
        self.next_block()


class JupiterPrice(Host):
    """The price API: GET /price/v2?ids=a,b gives each listed Solana mint's USD price (null if unknown)."""

    def route(self, request):
        if request.path != "/price/v2":
            return page(404, self.name)
        ids = [i for i in request.query.get("ids", [""])[0].split(",") if i]
        data = {i: (lambda t: t and {"id": i, "type": "derivedPrice", "price": repr(t["price"])})(solana_token(i))
                for i in ids}
        return json_answer({"data": data, "timeTaken": 0.002})


class JupiterSwap(Host):
    """
    The swap API: GET /swap/v1/quote prices an exact-in swap between two Solana mints from the
    price table (less a 0.25% pool fee, with the slippage's floor); POST /swap/v1/swap turns a
    quote into an unsigned v0 transaction for userPublicKey, with a recent blockhash of the
    ledger named by option rpc=.
    """

    def route(self, request):
        if request.path == "/swap/v1/quote" and request.method in ("GET", "HEAD"):
            return self.quote(request)
        if request.path == "/swap/v1/swap" and request.method == "POST":
            return self.swap(request)
        return page(404, self.name)

    def quote(self, request):
        q = {k: v[0] for k, v in request.query.items()}
        source, target = solana_token(q.get("inputMint")), solana_token(q.get("outputMint"))
        for mint, token in ((q.get("inputMint"), source), (q.get("outputMint"), target)):
            if token is None:
                return json_answer({"error": f"The token {mint} is not tradable", "errorCode": "TOKEN_NOT_TRADABLE"}, 400)
        try:
            amount, slippage = int(q.get("amount", "0")), int(q.get("slippageBps", "50"))
        except ValueError:
            amount = 0
        if amount <= 0 or source is target:
            return json_answer({"error": "Invalid amount or circular swap", "errorCode": "INVALID_REQUEST"}, 400)
        value = amount / 10 ** source["decimals"] * source["price"]
        fee = int(amount * 0.0025)
        rate = Fraction(repr(source["price"])) / Fraction(repr(target["price"]))
        out = int((amount - fee) * rate * 10 ** target["decimals"] / 10 ** source["decimals"])
        pool = source if source["mint"] != WSOL else target
        return json_answer({
            "inputMint": source["mint"], "inAmount": str(amount), "outputMint": target["mint"], "outAmount": str(out),
            "otherAmountThreshold": str(out * (10_000 - slippage) // 10_000), "swapMode": "ExactIn",
            "slippageBps": slippage, "priceImpactPct": f"{value / pool['liquidity']:.8f}",
            "routePlan": [{"percent": 100, "swapInfo": {
                "ammKey": b58encode(hashlib.sha256(f"{source['mint']}:{target['mint']}".encode()).digest()),
                "label": pool["label"], "inputMint": source["mint"], "outputMint": target["mint"],
                "inAmount": str(amount), "outAmount": str(out), "feeAmount": str(fee), "feeMint": source["mint"]}}],
            "contextSlot": LEDGERS[self.options["rpc"]].slot, "timeTaken": 0.004})

    def swap(self, request):
        try:
            body = json.loads(request.body)
            quote, user = body["quoteResponse"], address_bytes(body["userPublicKey"])
            mints = [address_bytes(quote["inputMint"]), address_bytes(quote["outputMint"])]
            amounts = int(quote["inAmount"]).to_bytes(8, "little") + int(quote["outAmount"]).to_bytes(8, "little")
        except (ValueError, KeyError, TypeError):
            user = None
        if user is None or None in mints:
            return json_answer({"error": "Invalid quoteResponse or userPublicKey", "errorCode": "INVALID_REQUEST"}, 400)
        ledger = LEDGERS[self.options["rpc"]]
        with ledger.lock:
            blockhash, height = b58decode(ledger.blockhashes[-1]), ledger.slot - 18_000_000 + 150
        data = SWAP_ROUTE + amounts
        message = b"\x80" + bytes([1, 0, 3]) + write_compact(4) + user + b58decode(SWAP_PROGRAM) + mints[0] + \
            mints[1] + blockhash + write_compact(1) + bytes([1]) + write_compact(3) + bytes([0, 2, 3]) + \
            write_compact(len(data)) + data + write_compact(0)
        tx = write_compact(1) + bytes(64) + message
        return json_answer({"swapTransaction": base64.b64encode(tx).decode(), "lastValidBlockHeight": height,
                                 "prioritizationFeeLamports": 0})


class DexScreener(Host):
    """The pair search: GET /latest/dex/search?q= lists the table's pairs whose symbol, name or address holds q."""

    def route(self, request):
        if request.path != "/latest/dex/search":
            return page(404, self.name)
        q = request.query.get("q", [""])[0].lower()
        rows = sorted((t for t in MARKET if q and any(q in t[k].lower() for k in ("symbol", "name", "mint"))),
                      key=lambda t: -t["liquidity"])
        pairs = [{"chainId": t["chain"], "dexId": t["dex"],
                  "pairAddress": b58encode(hashlib.sha256(f"pair:{t['mint']}".encode()).digest()),
                  "baseToken": {"address": t["mint"], "name": t["name"], "symbol": t["symbol"]},
                  "quoteToken": {"symbol": "USDC" if t["symbol"] != "USDC" else "SOL"},
                  "priceUsd": repr(t["price"]), "priceChange": {"h24": t["change"]}, "volume": {"h24": t["volume"]},
                  "liquidity": {"usd": t["liquidity"]}, "fdv": t["cap"], **({"marketCap": t["cap"]} if t["cap"] else {})}
                 for t in rows]
        return json_answer({"schemaVersion": "1.0.0", "pairs": pairs})


HOST_KINDS.update({"solana-rpc": SolanaRpc, "jupiter-price": JupiterPrice, "jupiter-swap": JupiterSwap,
              "dex-screener": DexScreener})


class SearchApi(Host):
    """What the Loki search sources share: JSON answers and word matching."""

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
        if request.path != "/" or arg(request, "format") != "json":
            return page(200, self.name)
        words = self.words(arg(request, "q"))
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
            if arg(request, "action") != "query":
                return self.json({"error": {"code": "badvalue", "info": "Unrecognized value for parameter \"action\"."}})
            if arg(request, "generator") == "search":
                # The feed's media search (generator=search with imageinfo), as MediaWiki answers it.
                return MediaWiki.route(self, request)
            if arg(request, "meta") == "siteinfo":
                return self.json({"batchcomplete": "", "query": {"general": {"sitename": self.SITES.get(self.name, self.name), "servername": self.name}}})
            if arg(request, "list") != "search":
                return self.json({"batchcomplete": ""})
            words = self.words(arg(request, "srsearch"))
            spaces = arg(request, "srnamespace", "0").split("|")
            hits = [p for p in pages if str(p[1]) in spaces and self.hit(words, p[2], p[3])]
            shown = hits[:max(int(arg(request, "srlimit", "10")), 1)]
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
        status = arg(request, "status")
        if status:
            markets = [m for m in markets if m["status"] == self.STATUS.get(status)]
        for key in ("event_ticker", "series_ticker"):
            wanted = arg(request, key)
            if wanted:
                markets = [m for m in markets if (m["event_ticker"] if key == "event_ticker" else m["ticker"].split("-")[0]) == wanted]
        if arg(request, "tickers"):
            markets = [m for m in markets if m["ticker"] in arg(request, "tickers").split(",")]
        start = int(arg(request, "cursor") or 0)
        limit = min(max(int(arg(request, "limit", "100")), 1), 1000)
        shown = markets[start:start + limit]
        cursor = str(start + limit) if start + limit < len(markets) else ""
        return self.json({"cursor": cursor, "markets": [dict(m, market_type="binary") for m in shown]})


HOST_KINDS.update({"duckduckgo": DuckDuckGo, "wiki": WikiApi, "kalshi": KalshiMarkets})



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

class ControlApi(Host):
    """
    A control plane the executive key slots reach: any path answers a request carrying the key
    header the host asks for (option auth=, a Bearer token when it is Authorization) with what it
    did, the key known only by a fingerprint; no key, or a bare Authorization value, 401.
    """

    def principal(self, request):
        header = self.options.get("auth", "Authorization")
        value = request.headers.get(header, "").strip()
        if header == "Authorization":
            value = value[7:].strip() if value.startswith("Bearer ") else ""
        return header, hashlib.sha256(value.encode()).hexdigest()[:16] if value else None

    def route(self, request):
        header, key = self.principal(request)
        if key is None:
            return json_answer({"success": False, "error": f"missing or malformed {header}"}, 401)
        return json_answer({"success": True, "method": request.method, "path": request.path,
                            "principal": key, "bodyBytes": len(request.body or b"")})


class CloudflareApi(ControlApi):
    """The edge API's token check: GET /client/v4/user/tokens/verify with a Bearer token."""

    def route(self, request):
        if request.path != "/client/v4/user/tokens/verify":
            return json_answer({"success": False, "errors": [{"code": 7003, "message": "No route for that URI"}]}, 404)
        _, key = self.principal(request)
        if key is None:
            return json_answer({"success": False, "errors": [{"code": 1000, "message": "Invalid API Token"}]}, 400)
        return json_answer({"success": True, "errors": [], "result": {"id": key, "status": "active"},
                            "messages": [{"code": 10000, "message": "This API Token is valid and active"}]})


class QloraTrainer(ControlApi):
    """
    A QLoRA trainer: POST /api/v1/qlora/jobs with a Bearer token and a job manifest queues the job
    (202) when its dataset hash matches the JSONL it carries whole; GET lists the queued jobs.
    """

    def __init__(self, name, options):
        super().__init__(name, options)
        self.jobs = []

    def route(self, request):
        if request.path != "/api/v1/qlora/jobs":
            return page(404, self.name)
        _, key = self.principal(request)
        if key is None:
            return json_answer({"error": "unauthorized"}, 401)
        if request.method == "GET":
            return json_answer({"jobs": self.jobs})
        try:
            job = json.loads(request.body or b"{}")
            jsonl, sha, count = str(job["jsonlPreview"]), str(job["datasetSha256"]), int(job["sampleCount"])
        except (ValueError, KeyError, TypeError):
            return json_answer({"error": "a job manifest with jsonlPreview, datasetSha256 and sampleCount is required"}, 400)
        if count < 1 or (len(jsonl) < 32000 and hashlib.sha256(jsonl.encode()).hexdigest() != sha):
            return json_answer({"error": "the dataset does not match its hash"}, 422)
        queued = {"jobId": f"qlora-{len(self.jobs) + 1}", "status": "queued", "baseModel": job.get("baseModel"),
                  "datasetSha256": sha, "sampleCount": count, "submittedBy": key}
        self.jobs.append(queued)
        return json_answer(queued, 202)


class OrdersApi(ControlApi):
    """
    A store backend's admin routes, with a Bearer token: GET /api/orders?limit=N gives its newest
    N orders and their total, GET /api/revenue the count and total of all; no token 401.
    """

    SKUS = [("valos_xonk_credits_500k", 99), ("valos_xonk_credits_5m", 499), ("valos_sol_network_starter", 999)]

    def __init__(self, name, options):
        super().__init__(name, options)
        self.orders = [{"id": f"ord_{i:03d}", "sku": sku, "usd_cents": cents}
                       for i, (sku, cents) in enumerate(self.SKUS * 12)]

    def route(self, request):
        if request.method not in ("GET", "HEAD") or request.path not in ("/api/orders", "/api/revenue"):
            return page(404, self.name)
        if self.principal(request)[1] is None:
            return json_answer({"error": "unauthorized"}, 401)
        if request.path == "/api/revenue":
            return json_answer({"orders_count": len(self.orders), "total_usd_cents": sum(o["usd_cents"] for o in self.orders)})
        orders = self.orders[::-1][:max(0, number(request, "limit", 50))]
        return json_answer({"orders": orders, "total_usd_cents": sum(o["usd_cents"] for o in orders)})


HOST_KINDS.update({"control-api": ControlApi, "cloudflare-api": CloudflareApi, "qlora-trainer": QloraTrainer,
                   "orders-api": OrdersApi})

# --- Play billing: the servers the XONK packs' purchases are posted to before they are credited. ---
class PlayBillingServer(Host):
    """
    The XONK billing server: POST /api/v1/billing/google-play/verify (credit packs) and
    /api/v1/onramp/google-play/settle (SOL top-ups) check a Play receipt against the catalogue it
    holds and the orders it settled: the app's package (option package=, com.example by default), a
    product of the route's kind granting the micros and SOL the body claims, and the token's SHA3-256
    digest. A bad receipt gets 400 with the reason; a token settled under another order 409; the same
    order again is answered as before (a retry). A good one: 200 with the order and its grant.
    """

    CATALOGUE = {
        "valos_xonk_credits_500k": ("XONK_CREDIT", 500_000, 0.0),
        "valos_xonk_credits_5m": ("XONK_CREDIT", 5_000_000, 0.0),
        "valos_xonk_credits_25m": ("XONK_CREDIT", 25_000_000, 0.0),
        "valos_space_pro_boost": ("XONK_CREDIT", 3_000_000, 0.0),
        "valos_sol_network_starter": ("SOL_TOPUP", 250_000, 0.05),
        "valos_sol_network_treasury": ("SOL_TOPUP", 1_500_000, 0.25),
    }
    ROUTES = {"/api/v1/billing/google-play/verify": "XONK_CREDIT", "/api/v1/onramp/google-play/settle": "SOL_TOPUP"}

    def __init__(self, name, options):
        super().__init__(name, options)
        self.orders = {}  # token digest -> order id

    def route(self, request):
        kind = self.ROUTES.get(request.path)
        if kind is None:
            return page(404, self.name)
        if request.method != "POST":
            return page(405, self.name, {"Allow": "POST"})
        try:
            body = json.loads(request.body or b"{}")
        except ValueError:
            return json_answer({"verified": False, "error": "invalid JSON"}, 400)
        product = self.CATALOGUE.get(body.get("productId"))
        token = str(body.get("purchaseToken") or "")
        digest = hashlib.sha3_256(token.encode()).hexdigest()
        if body.get("packageName") != self.options.get("package", "com.example"):
            problem = "unknown package"
        elif product is None or product[0] != body.get("kind") or product[0] != kind:
            problem = "unknown product for this route"
        elif body.get("xonkMicros") != product[1] or abs(float(body.get("estimatedSolAmount") or 0) - product[2]) > 1e-9:
            problem = "grant differs from the catalogue"
        elif not token or body.get("purchaseTokenDigest") != digest:
            problem = "token digest mismatch"
        else:
            problem = None
        if problem:
            return json_answer({"verified": False, "error": problem}, 400)
        order = str(body.get("orderId") or "")
        if self.orders.setdefault(digest, order) != order:
            return json_answer({"verified": False, "error": "token already settled under another order"}, 409)
        return json_answer({"verified": True, "orderId": order, "productId": body["productId"], "xonkMicros": product[1]})


HOST_KINDS.update({"play-billing": PlayBillingServer})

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
