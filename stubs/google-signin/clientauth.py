#!/usr/bin/env python3
"""A stand-in for Google's account sign-in service (ClientAuth, IssueAuthToken), written for this project's tests.

Google's service can't be had here, so this small HTTP server takes its place on this machine only.
Usage: python3 stubs/google-signin/clientauth.py PORT [PROSODY_ROOT]
(PROSODY_ROOT defaults to $IM_PROSODY_ROOT or target/prosody: the local Prosody of prosody/start.sh).
It listens on 127.0.0.1:PORT; the app is pointed at it with the setting or JAD property
xmpp-gtalk-signin-url = http://127.0.0.1:PORT/accounts/
- POST .../ClientAuth with Email=<user or user@host>&Passwd=<password>: the password is checked
  against the local Prosody's account (PROSODY_ROOT/data/<host>/accounts/<user>.dat, host localhost
  when the e-mail names none). Right: 200 "SID=..\nLSID=..\nAuth=..\n"; wrong or unknown:
  403 "Error=BadAuthentication\n", as the real service answers.
- GET .../IssueAuthToken?SID=..&LSID=..&service=..&Session=..: 200 "<token>\n", a new token for the
  user the SID was issued to (403 "Error=BadAuthentication\n" for an unknown SID/LSID pair). Each token
  is appended as "user@host token" to PROSODY_ROOT/data/google-tokens, which the Prosody module
  stubs/prosody-google-token/mod_google_token.lua reads to accept SASL X-GOOGLE-TOKEN.
"""
import http.server
import os
import re
import sys
import threading
import uuid
from urllib.parse import parse_qs, urlsplit

ROOT = sys.argv[2] if len(sys.argv) > 2 else os.environ.get("IM_PROSODY_ROOT", "target/prosody")
sessions = {}  # SID -> (LSID, "user@host")
lock = threading.Lock()


def password_of(user, host):
    # Prosody's internal storage names a host's files with its dots encoded as %2e.
    path = os.path.join(ROOT, "data", host.replace(".", "%2e"), "accounts", user + ".dat")
    try:
        with open(path, encoding="utf-8") as f:
            found = re.search(r'\["password"\] = "((?:[^"\\]|\\.)*)"', f.read())
    except OSError:
        return None
    return found and re.sub(r"\\(.)", r"\1", found.group(1))


class Handler(http.server.BaseHTTPRequestHandler):
    def answer(self, status, text):
        body = text.encode()
        self.send_response(status)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        if not urlsplit(self.path).path.endswith("/ClientAuth"):
            return self.answer(404, "Error=Unknown\n")
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        email, password = form.get("Email", [""])[0], form.get("Passwd", [""])[0]
        user, _, host = email.partition("@")
        host = host or "localhost"
        if not user or password_of(user.lower(), host) != password:
            self.log_message("refused %s", email)
            return self.answer(403, "Error=BadAuthentication\n")
        sid, lsid = uuid.uuid4().hex, uuid.uuid4().hex
        with lock:
            sessions[sid] = (lsid, user.lower() + "@" + host)
        self.answer(200, "SID=%s\nLSID=%s\nAuth=%s\n" % (sid, lsid, uuid.uuid4().hex))

    def do_GET(self):
        url = urlsplit(self.path)
        if not url.path.endswith("/IssueAuthToken"):
            return self.answer(404, "Error=Unknown\n")
        query = parse_qs(url.query)
        with lock:
            known = sessions.get(query.get("SID", [""])[0])
        if not known or known[0] != query.get("LSID", [""])[0]:
            return self.answer(403, "Error=BadAuthentication\n")
        token = uuid.uuid4().hex
        with lock, open(os.path.join(ROOT, "data", "google-tokens"), "a", encoding="utf-8") as f:
            f.write("%s %s\n" % (known[1], token))
        self.log_message("token for %s", known[1])
        self.answer(200, token + "\n")


if __name__ == "__main__":
    http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
