#!/usr/bin/env python3
"""Stand-in for the app maker's own server, which can't be had here: the licence server and the
update server, under /api/v1/, on 127.0.0.1.

Licences: register, check and release answer in the form LicenseServerClient.post reads. This
stand-in holds no keys and makes none: it always refuses ("rejected" with a reason).
Updates: GET /api/v1/update serves <updates>/update.json (the description: versionCode,
versionName, date, notes, minVersionCode, and apk: the package's address, relative to that one, such
as "update/app.apk"), and /api/v1/update/<file> serves that file of the folder.

    python3 stubs/app_server.py --port 8090 --updates /tmp/updates
"""
import argparse
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ARGS = None
REFUSALS = {
    "register": "Ezt az ügyfélkódot a licencszerver nem ismeri.",
    "check": "Ehhez a telefonhoz nincs kiadott licenc.",
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def send(self, code, data, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            body = None
        call = self.path.removeprefix("/api/v1/")
        if not isinstance(body, dict) or not body.get("device_id"):
            reply = {"error": "bad_request", "message": "Hibás kérés."}
        elif call == "release":
            reply = {"state": "released"}
        elif call in REFUSALS:
            reply = {"state": "rejected", "message": REFUSALS[call]}
        else:
            return self.send(404, b'{"error":"not_found"}', "application/json")
        self.send(200, json.dumps(reply, ensure_ascii=False).encode(), "application/json")

    def do_GET(self):
        name = "update.json" if self.path == "/api/v1/update" else self.path.removeprefix("/api/v1/update/")
        path = os.path.join(ARGS.updates, os.path.basename(name)) if ARGS.updates else ""
        if not self.path.startswith("/api/v1/update") or not os.path.isfile(path):
            return self.send(404, b"Not Found", "text/plain")
        with open(path, "rb") as f:
            data = f.read()
        kind = "application/json" if name == "update.json" else "application/vnd.android.package-archive"
        self.send(200, data, kind)


def main():
    global ARGS
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8090)
    parser.add_argument("--updates", help="folder holding update.json and the APK it names")
    ARGS = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
