#!/usr/bin/env python3
"""A stand-in for an XEP-0025 (Jabber HTTP Polling) gateway, written for this project's tests.

No packaged server offers XEP-0025, so this small relay takes its place on this machine only.
Usage: python3 stubs/http-polling/xep0025.py PORT [XMPP_PORT]
It listens on 127.0.0.1:PORT (any path) and keeps one TCP connection to the XMPP server on
127.0.0.1:XMPP_PORT (default 5222, the local Prosody) per polling session. Each POST body is
"id[;key[;new_key]],[xml]": id 0 opens a new session. The xml is written to the session's
connection as it is, and the answer carries what the server sent since the last poll, with the
cookie ID=<id>. Errors as XEP-0025 names them: ID=0:0 (unknown error, here an unknown or ended
session), ID=-1:0 (server error: no XMPP connection), ID=-2:0 (bad request), ID=-3:0 (key sequence).
"""
import base64
import hashlib
import http.server
import socket
import sys
import threading
import uuid

XMPP_PORT = 5222
WAIT = 1.0  # how long a request that carried xml waits for the server's first answer bytes


class Session:
    def __init__(self, sid):
        self.sid = sid
        self.sock = socket.create_connection(("127.0.0.1", XMPP_PORT), timeout=5)
        self.sock.settimeout(None)
        self.data = bytearray()
        self.open = True
        self.key = None
        self.lock = threading.Lock()  # one request of a session at a time
        self.arrived = threading.Condition()
        threading.Thread(target=self.read, daemon=True).start()

    def read(self):
        while True:
            try:
                chunk = self.sock.recv(65536)
            except OSError:
                chunk = b""
            with self.arrived:
                if not chunk:
                    self.open = False
                    sys.stderr.write("xep0025: the server closed session %s\n" % self.sid)
                else:
                    self.data += chunk
                self.arrived.notify_all()
            if not chunk:
                return

    def exchange(self, xml):
        if xml:
            self.sock.sendall(xml)
        with self.arrived:
            if xml and not self.data and self.open:
                self.arrived.wait(WAIT)
            if self.data:  # let the rest of a reply that comes in parts arrive
                self.arrived.wait(0.1)
            out = bytes(self.data)
            self.data.clear()
            return out, self.open or bool(out)

    def close(self):
        try:
            self.sock.close()
        except OSError:
            pass


sessions = {}


def sha1_b64(key):
    return base64.b64encode(hashlib.sha1(key.encode()).digest()).decode()


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        head, comma, xml = body.partition(b",")
        parts = head.decode("ascii", "replace").strip().split(";")
        sid = parts[0]
        if not comma or not sid or len(parts) > 3:
            return self.answer("-2:0")
        if sid == "0":
            sid = uuid.uuid4().hex
            try:
                session = sessions[sid] = Session(sid)
            except OSError:
                return self.answer("-1:0")
        else:
            session = sessions.get(sid)
            if session is None:
                return self.answer("0:0")
        with session.lock:
            if len(parts) > 1:  # the key sequence, when the client uses one
                if session.key is not None and sha1_b64(parts[1]) != session.key:
                    return self.answer("-3:0")
                session.key = parts[-1]
            try:
                out, alive = session.exchange(xml)
            except OSError:
                out, alive = b"", False
            if not alive:
                sessions.pop(sid, None)
                session.close()
                return self.answer("0:0")
            self.answer(sid, out)

    def answer(self, sid, out=b""):
        self.send_response(200)
        self.send_header("Content-Type", "text/xml; charset=utf-8")
        self.send_header("Set-Cookie", "ID=%s; expires=-1" % sid)
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def log_message(self, fmt, *args):
        sys.stderr.write("xep0025: %s\n" % (fmt % args))


if __name__ == "__main__":
    if len(sys.argv) > 2:
        XMPP_PORT = int(sys.argv[2])
    server = http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.daemon_threads = True
    print("xep0025: listening on 127.0.0.1:%d, relaying to 127.0.0.1:%d" % (server.server_port, XMPP_PORT), flush=True)
    server.serve_forever()
