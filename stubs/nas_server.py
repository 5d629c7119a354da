#!/usr/bin/env python3
"""Stand-in for the Synology DSM and QNAP QTS file-station web APIs, which can't be had here.

One small HTTP server on 127.0.0.1 over a real folder (the NAS volume: its first-level folders are
the shares). It serves exactly the calls SynologyClient and QnapClient make, checks the password
and the session id, and answers failures in the forms those clients read.

    python3 stubs/nas_server.py --port 5000 --user photo --password secret --root /tmp/nas
"""
import argparse
import base64
import email.parser
import email.policy
import json
import os
import secrets
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ARGS = None
SESSIONS = set()


def local(path):
    """The folder or file under the root for a NAS path; None for a path leaving the root."""
    parts = [p for p in path.replace("\\", "/").split("/") if p]
    if any(p in (".", "..") for p in parts):
        return None
    return os.path.join(ARGS.root, *parts)


def share_exists(path):
    parts = [p for p in path.split("/") if p]
    return bool(parts) and os.path.isdir(os.path.join(ARGS.root, parts[0]))


def multipart(content_type, body):
    """(fields, (file name, bytes)) of a multipart/form-data body."""
    message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
    fields, upload = {}, None
    for part in message.iter_parts():
        name = part.get_param("name", header="content-disposition")
        if part.get_filename() is not None:
            upload = (part.get_filename(), part.get_payload(decode=True))
        else:
            fields[name] = part.get_content().strip()
    return fields, upload


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def do_GET(self):
        self.route(b"", "")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        self.route(body, self.headers.get("Content-Type") or "")

    def route(self, body, content_type):
        url = urllib.parse.urlsplit(self.path)
        params = {k: v[0] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        upload = None
        if content_type.startswith("multipart/form-data"):
            fields, upload = multipart(content_type, body)
            params.update(fields)
        elif body:
            params.update({k: v[0] for k, v in urllib.parse.parse_qs(body.decode(), keep_blank_values=True).items()})
        handler = {
            "/webapi/entry.cgi": self.synology,
            "/cgi-bin/filemanager/wfm2Login.cgi": self.qnap_login,
            "/cgi-bin/authLogin.cgi": self.qnap_auth_login,
            "/cgi-bin/filemanager/wfm2Logout.cgi": self.qnap_logout,
            "/cgi-bin/filemanager/utilRequest.cgi": self.qnap_util,
        }.get(url.path)
        if handler is None:
            self.send(404, b"Not Found", "text/plain")
        else:
            handler(params, upload)

    def send(self, code, data, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def json(self, obj):
        self.send(200, json.dumps(obj).encode(), "application/json")

    def file(self, path, error):
        if path and os.path.isfile(path):
            with open(path, "rb") as f:
                self.send(200, f.read(), "image/jpeg")
        else:
            self.json(error)

    # ---------------- Synology: /webapi/entry.cgi ----------------

    def synology(self, p, upload):
        fail = lambda code: self.json({"success": False, "error": {"code": code}})
        api, method = p.get("api", ""), p.get("method", "")
        if api == "SYNO.API.Auth" and method == "login":
            if p.get("account") != ARGS.user or p.get("passwd") != ARGS.password:
                return fail(400)
            sid = secrets.token_hex(12)
            SESSIONS.add(sid)
            return self.json({"success": True, "data": {"sid": sid}})
        if p.get("_sid") not in SESSIONS:
            return fail(119)
        if api == "SYNO.API.Auth" and method == "logout":
            SESSIONS.discard(p["_sid"])
            return self.json({"success": True})
        if api == "SYNO.FileStation.CreateFolder":
            parent, name = json.loads(p["folder_path"])[0], json.loads(p["name"])[0]
            target = local(parent + "/" + name)
            if target is None or not share_exists(parent) or (p.get("force_parent") != "true" and not os.path.isdir(local(parent))):
                return fail(408)
            os.makedirs(target, exist_ok=True)
            return self.json({"success": True, "data": {"folders": [{"isdir": True, "name": name, "path": parent + "/" + name}]}})
        if api == "SYNO.FileStation.Upload":
            folder = local(p.get("path", ""))
            if upload is None or folder is None or not share_exists(p.get("path", "")):
                return fail(408) if upload else fail(101)
            if not os.path.isdir(folder):
                if p.get("create_parents") != "true":
                    return fail(408)
                os.makedirs(folder)
            target = os.path.join(folder, os.path.basename(upload[0]))
            if os.path.exists(target) and p.get("overwrite") != "true":
                return fail(414)
            with open(target, "wb") as f:
                f.write(upload[1])
            return self.json({"success": True, "data": {}})
        if api == "SYNO.FileStation.List":
            folder = local(p.get("folder_path", ""))
            if folder is None or not os.path.isdir(folder):
                return fail(408)
            files = []
            for name in sorted(os.listdir(folder)):
                full = os.path.join(folder, name)
                files.append({"isdir": os.path.isdir(full), "name": name, "path": p["folder_path"] + "/" + name,
                              "additional": {"size": os.path.getsize(full), "time": {"mtime": int(os.path.getmtime(full))}}})
            return self.json({"success": True, "data": {"files": files, "offset": 0, "total": len(files)}})
        if api == "SYNO.FileStation.Download":
            return self.file(local(json.loads(p.get("path", "[\"\"]"))[0]), {"success": False, "error": {"code": 408}})
        if api == "SYNO.FileStation.Thumb":
            return self.file(local(p.get("path", "")), {"success": False, "error": {"code": 408}})
        return fail(102)

    # ---------------- QNAP: /cgi-bin/... ----------------

    def password_ok(self, p):
        try:
            return p.get("user") == ARGS.user and base64.b64decode(p.get("pwd", "")).decode() == ARGS.password
        except ValueError:
            return False

    def qnap_login(self, p, upload):
        if not self.password_ok(p):
            return self.json({"status": 0})
        sid = secrets.token_hex(12)
        SESSIONS.add(sid)
        self.json({"status": 1, "sid": sid})

    def qnap_auth_login(self, p, upload):
        sid = ""
        if self.password_ok(p):
            sid = secrets.token_hex(12)
            SESSIONS.add(sid)
        xml = "<QDocRoot><authPassed><![CDATA[%d]]></authPassed><authSid><![CDATA[%s]]></authSid></QDocRoot>" % (bool(sid), sid)
        self.send(200, xml.encode(), "text/xml")

    def qnap_logout(self, p, upload):
        SESSIONS.discard(p.get("sid"))
        self.json({"status": 1})

    def qnap_util(self, p, upload):
        if p.get("sid") not in SESSIONS:
            return self.json({"status": 3})
        func = p.get("func")
        if func == "get_list":
            folder = local(p.get("path", ""))
            if folder is None or not os.path.isdir(folder):
                return self.json({"status": 5})
            datas = []
            for name in sorted(os.listdir(folder)):
                full = os.path.join(folder, name)
                datas.append({"filename": name, "isfolder": int(os.path.isdir(full)),
                              "filesize": str(os.path.getsize(full)), "epochmt": int(os.path.getmtime(full))})
            return self.json({"total": len(datas), "datas": datas})
        if func == "createdir":
            parent = local(p.get("dest_path", ""))
            if parent is None or not os.path.isdir(parent):
                return self.json({"status": 5})
            target = os.path.join(parent, os.path.basename(p.get("dest_folder", "")))
            if os.path.isdir(target):
                return self.json({"status": 33})
            os.mkdir(target)
            return self.json({"status": 1})
        if func == "upload":
            folder = local(p.get("dest_path", ""))
            if upload is None or folder is None or not os.path.isdir(folder):
                return self.json({"status": 5})
            target = os.path.join(folder, os.path.basename(upload[0]))
            if os.path.exists(target) and p.get("overwrite") != "1":
                return self.json({"status": 2})
            with open(target, "wb") as f:
                f.write(upload[1])
            return self.json({"status": 1})
        if func == "download":
            return self.file(local(p.get("source_path", "") + "/" + p.get("source_file", "")), {"status": 5})
        if func == "get_thumb":
            return self.file(local(p.get("path", "") + "/" + p.get("name", "")), {"status": 5})
        self.json({"status": 0})


def main():
    global ARGS
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=5000)
    parser.add_argument("--user", required=True)
    parser.add_argument("--password", required=True)
    parser.add_argument("--root", required=True)
    ARGS = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
