#!/usr/bin/env python3
"""Stand-in for the QuanoRen alerts server (the real one reads Telegram channels and analyses them
with an AI; it is not rebuilt here). Python 3 standard library only. It serves the data in
stubs/data/ (times relative to its own start) and the app's own area list, in the shapes the app
parses, on 127.0.0.1.

    python3 stubs/alerts_server.py [port]        # default 8787
"""
import hashlib
import json
import os
import secrets
import sys
import threading
import time
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlparse
from zoneinfo import ZoneInfo

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")
AREAS_FILE = os.path.join(HERE, "..", "src", "main", "assets", "areas.json")
KYIV = ZoneInfo("Europe/Kyiv")


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


def now_ms():
    return int(time.time() * 1000)


class State:
    """Everything the server knows; requests read and change it under one lock."""

    def __init__(self):
        self.lock = threading.Lock()
        start = now_ms()
        with open(AREAS_FILE, encoding="utf-8") as f:
            self.areas = json.load(f)
        self.by_id = {a["id"]: a for a in self.areas}
        self.channels = load("channels.json")
        self.messages = [self.message(m, start - m["ago_s"] * 1000) for m in load("messages.json")]
        self.summaries = []
        for s in load("ai.json"):
            s = dict(s)
            s["ts"] = start - s.pop("ago_s") * 1000
            self.summaries.append(s)
        spans = load("alarm_spans.json")
        self.covered_from = start - spans["covered_days"] * 86_400_000
        self.regions = spans["regions"]
        self.spans = [{"area": s["area"], "level": s["level"],
                       "from": start - s["start_ago_min"] * 60_000,
                       "to": start - (s["start_ago_min"] - s["dur_min"]) * 60_000} for s in spans["spans"]]
        self.pair_keys = {}      # device -> key
        self.homes = {}          # device -> home id
        self.login_codes = set()
        self.claude = "online"
        self.release_body = b"QuanoRen update placeholder package, version 1.2.0\n" * 64
        self.release = {"version": "1.2.0", "code": 120, "url": "/api/app/download",
                        "sha256": hashlib.sha256(self.release_body).hexdigest(),
                        "size": len(self.release_body), "notes": "Стабільніша сирена", "min_code": 100}

    def message(self, m, ts):
        """A data entry as the app reads it: places filled from the area list, spans found in the text."""
        out = {k: v for k, v in m.items() if k not in ("chat", "post", "ago_s", "highlight", "places")}
        out["id"] = f'{m["chat"]}:{m["post"]}' if "chat" in m else m.get("id") or secrets.token_hex(6)
        out["ts"] = ts
        chan = next((c for c in self.channels if c["id"] == m.get("chat")), None)
        out.setdefault("channel", chan["name"] if chan else m.get("chat", ""))
        places = []
        for p in m.get("places", []):
            a = self.by_id.get(p["id"])
            if a:
                places.append({"name": a["name"], "lat": a["lat"], "lon": a["lon"], **p})
        out["places"] = places
        spans = []
        for word in m.get("highlight", []):
            i = out["text"].find(word)
            if i >= 0:
                spans.append([i, len(word), "place"])
        out["spans"] = spans
        return out


STATE = None


def day_bounds(d):
    start = datetime(d.year, d.month, d.day, tzinfo=KYIV)
    end = start + timedelta(days=1)
    return int(start.timestamp() * 1000), int(end.timestamp() * 1000)


def alarm_days(area, to, count):
    now = now_ms()
    days = []
    for i in range(count - 1, -1, -1):
        d = to - timedelta(days=i)
        start, end = day_bounds(d)
        cut = min(end, now)
        spans, red, yellow, total = [], 0, 0, 0
        for s in STATE.spans:
            if s["area"] != area:
                continue
            a, b = max(s["from"], start), min(s["to"], cut)
            if a >= b:
                continue
            spans.append({"from": a, "to": b, "level": s["level"]})
            secs = (b - a) // 1000
            total += secs
            if s["level"] == "yellow":
                yellow += secs
            else:
                red += secs
        days.append({"date": d.isoformat(), "area": area, "region": STATE.regions.get(area, area),
                     "day_start": start, "day_end": end, "now": now, "complete": end <= now,
                     "has_data": end > STATE.covered_from and start <= now,
                     "spans": spans, "total": {"red_s": red, "yellow_s": yellow, "alarm_s": total}})
    return days


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        sys.stderr.write("stand-in: " + (fmt % args) + "\n")

    def send(self, code, body, ctype="application/json; charset=utf-8", headers=()):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        try:
            return json.loads(raw or b"{}")
        except ValueError:
            return {}

    def device(self):
        return self.headers.get("X-QuanoRen-Device", "")

    def authorised(self):
        auth = self.headers.get("Authorization", "")
        key = STATE.pair_keys.get(self.device())
        return key is not None and auth == f"Bearer {key}"

    def base(self):
        return f"http://{self.headers.get('Host')}"

    def do_GET(self):
        u = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        with STATE.lock:
            if u.path == "/api/health":
                return self.send(200, {"telegram": "ok", "detail": "", "ts": now_ms(),
                                       "claude": STATE.claude, "claude_detail": ""})
            if u.path == "/api/messages":
                since = int(q.get("since", 0))
                limit = int(q.get("limit", 500))
                rows = sorted((m for m in STATE.messages if m["ts"] >= since), key=lambda m: m["ts"])
                return self.send(200, rows[:limit])
            if u.path == "/api/channels":
                out = []
                for c in STATE.channels:
                    ts = [m["ts"] for m in STATE.messages if m["channel"] == c["name"]]
                    out.append({**c, "last_ts": max(ts) if ts else None, "ok": True})
                return self.send(200, out)
            if u.path == "/api/areas":
                return self.send(200, STATE.areas)
            if u.path == "/api/ai/latest":
                home = q.get("home", "")
                mine = [s for s in STATE.summaries if s["home"] == home]
                if not mine:
                    return self.send(404, {"state": "error", "detail": "no summary for this home"})
                return self.send(200, max(mine, key=lambda s: s["ts"]))
            if u.path == "/api/alarms/days":
                area = q.get("area", "")
                if area not in STATE.regions:
                    return self.send(404, {"state": "error", "detail": "unknown area"})
                to = date.fromisoformat(q.get("to") or datetime.now(KYIV).date().isoformat())
                return self.send(200, alarm_days(area, to, max(1, min(int(q.get("count", 7)), 60))))
            if u.path == "/api/claude/state":
                return self.send(200, {"state": STATE.claude})
            if u.path == "/api/app/latest":
                return self.send(200, STATE.release)
            if u.path == "/api/app/download":
                return self.send(200, STATE.release_body, "application/vnd.android.package-archive")
            if u.path == "/oauth/authorize":
                code = secrets.token_urlsafe(12)
                STATE.login_codes.add(code)
                target = q.get("redirect_uri", "") + "?" + urlencode({"code": code, "state": q.get("state", "")})
                return self.send(302, b"", "text/plain", [("Location", target)])
            if u.path == "/oauth/code/callback":
                return self.send(200, f"<p>Код: {q.get('code', '')}#{q.get('state', '')}</p>".encode(), "text/html; charset=utf-8")
        self.send(404, {"state": "error", "detail": "not found"})

    def do_POST(self):
        u = urlparse(self.path)
        body = self.body()
        with STATE.lock:
            if u.path == "/api/messages":
                m = STATE.message(body, int(body.get("ts") or now_ms()))
                STATE.messages.append(m)
                return self.send(200, m)
            if u.path == "/api/pair":
                dev = self.device()
                if not dev:
                    return self.send(400, {"state": "error", "detail": "no device id"})
                key = STATE.pair_keys.setdefault(dev, secrets.token_hex(16))
                return self.send(200, {"state": "sent", "key": key, "device": dev})
            if u.path == "/api/home":
                home = body.get("id", "")
                if home not in STATE.by_id:
                    return self.send(400, {"state": "error", "detail": f"unknown place {home}"})
                STATE.homes[self.device()] = home
                return self.send(200, {"state": "ok", "topic": f"quanoren-home-{home}"})
            if u.path in ("/api/claude/login", "/api/claude/code", "/api/ai/refresh") and not self.authorised():
                return self.send(401, {"state": "unauthorized", "detail": "pair first"})
            if u.path == "/api/claude/login":
                st = secrets.token_urlsafe(8)
                redirect = self.base() + "/oauth/code/callback"
                url = self.base() + "/oauth/authorize?" + urlencode({"redirect_uri": redirect, "state": st})
                return self.send(200, {"state": "awaiting_code", "url": url, "session": st})
            if u.path == "/api/claude/code":
                code = str(body.get("code", "")).split("#")[0]
                if code in STATE.login_codes:
                    STATE.login_codes.discard(code)
                    STATE.claude = "online"
                    return self.send(200, {"state": "ok", "detail": "Авторизовано"})
                return self.send(200, {"state": "error", "detail": "Невірний код"})
            if u.path == "/api/ai/refresh":
                home = STATE.homes.get(self.device(), "hostomel")
                mine = [s for s in STATE.summaries if s["home"] == home]
                if mine:
                    latest = max(mine, key=lambda s: s["ts"])
                    STATE.summaries.append({**latest, "ts": now_ms(), "refreshed": True})
                return self.send(200, {"state": "queued"})
        self.send(404, {"state": "error", "detail": "not found"})


def main():
    global STATE
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    STATE = State()
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"stand-in alerts server on http://127.0.0.1:{port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
