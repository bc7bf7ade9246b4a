#!/usr/bin/env python3
"""A stand-in transport (XEP-0100 gateway), written for this project's tests.

No real transport can be had here, so this small external component of the local Prosody
(XEP-0114) takes its place on this machine only.
Usage: python3 stubs/gateway/gateway.py [JID [SECRET [PORT]]]
(defaults gateway.localhost, gatewaysecret, 5347: the Component in prosody/prosody.cfg.lua).
It answers disco#info with identity category "gateway" and the jabber:iq:register get/set/remove
with a username/password form, keeping the registrations it is given in memory (lost on exit).
A registration with the username "refused" is refused (not-acceptable), to test the error path.
"""
import hashlib
import socket
import sys
import uuid
import xml.etree.ElementTree as ET
from xml.sax.saxutils import escape, quoteattr

JID = sys.argv[1] if len(sys.argv) > 1 else "gateway.localhost"
SECRET = sys.argv[2] if len(sys.argv) > 2 else "gatewaysecret"
PORT = int(sys.argv[3]) if len(sys.argv) > 3 else 5347
REG = "jabber:iq:register"
registrations = {}  # bare JID of the user -> (username, password)


def answer(iq, body="", error=None):
    to = iq.get("from", "")
    attrs = "from=%s to=%s id=%s" % (quoteattr(JID), quoteattr(to), quoteattr(iq.get("id", "")))
    if error:
        return ("<iq type='error' %s>%s<error type='%s' code='%s'><%s xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>"
                % (attrs, body, error[0], error[1], error[2]))
    return "<iq type='result' %s>%s</iq>" % (attrs, body)


def handle(el):
    if el.tag != "{jabber:component:accept}iq" or el.get("type") not in ("get", "set"):
        return ""
    query = el.find("*")
    ns = query.tag[1:].split("}")[0] if query is not None and query.tag.startswith("{") else ""
    user = el.get("from", "").split("/")[0]
    if ns == "http://jabber.org/protocol/disco#info" and el.get("type") == "get":
        return answer(el, "<query xmlns='%s'><identity category='gateway' type='legacy' name='Stand-in gateway'/>"
                          "<feature var='%s'/><feature var='%s'/></query>" % (ns, ns, REG))
    if ns == "http://jabber.org/protocol/disco#items":
        return answer(el, "<query xmlns='%s'/>" % ns)
    if ns != REG:
        return answer(el, error=("cancel", "503", "service-unavailable"))
    if el.get("type") == "get":
        name, password = registrations.get(user, ("", ""))
        registered = "<registered/>" if user in registrations else ""
        return answer(el, "<query xmlns='%s'><instructions>Enter your legacy username and password.</instructions>"
                          "%s<username>%s</username><password>%s</password><key>%s</key></query>"
                      % (REG, registered, escape(name), escape(password), uuid.uuid4().hex))
    if query.find("{%s}remove" % REG) is not None:
        if registrations.pop(user, None) is None:
            return answer(el, error=("cancel", "404", "item-not-found"))
        return answer(el)
    name = query.findtext("{%s}username" % REG) or ""
    password = query.findtext("{%s}password" % REG) or ""
    if not name or not password:
        return answer(el, error=("modify", "400", "bad-request"))
    if name == "refused":
        return answer(el, error=("cancel", "406", "not-acceptable"))
    registrations[user] = (name, password)
    return answer(el)


def main():
    sock = socket.create_connection(("127.0.0.1", PORT))
    sock.sendall(("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' "
                  "to=%s>" % quoteattr(JID)).encode())
    parser = ET.XMLPullParser(events=("start", "end"))
    depth = 0
    while True:
        data = sock.recv(65536)
        if not data:
            return
        parser.feed(data)
        for event, el in parser.read_events():
            if event == "start":
                depth += 1
                if depth == 1:
                    root = el  # the server's stream header: authenticate (XEP-0114 handshake)
                    digest = hashlib.sha1((el.get("id", "") + SECRET).encode()).hexdigest()
                    sock.sendall(("<handshake>%s</handshake>" % digest).encode())
                continue
            depth -= 1
            if depth == 1:
                if el.tag == "{http://etherx.jabber.org/streams}error":
                    sys.exit("stream error: " + ET.tostring(el, encoding="unicode"))
                reply = handle(el)
                if reply:
                    sock.sendall(reply.encode())
                root.remove(el)
            elif depth == 0:
                return


if __name__ == "__main__":
    main()
