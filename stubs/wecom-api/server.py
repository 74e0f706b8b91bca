#!/usr/bin/env python3
"""STAND-IN for the WeCom server API, which can't be reached here.

It answers only the five calls WeComApiClient makes (gettoken, user/get, user/simplelist,
externalcontact/list, externalcontact/get) from a JSON data file, and listens on 127.0.0.1.

Usage: python3 server.py <data.json> <port>

The data file holds "corpid", "secrets" (the accepted corpsecrets), "users" (userid, name, avatar,
department) and "external_contacts" (external_userid, name, type, gender, avatar, unionid, and
follow_user with userid and createtime). Department 1 is the root: simplelist with fetch_child=1
there lists every user.
"""
import json
import secrets
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

TOKEN_SECONDS = 7200
tokens = {}  # access_token -> expiry (epoch seconds)


def load(path):
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def error(code, message):
    return {"errcode": code, "errmsg": message}


def ok(**fields):
    return {"errcode": 0, "errmsg": "ok", **fields}


def get_token(data, query):
    if query.get("corpid") != data["corpid"]:
        return error(40013, "invalid corpid")
    if query.get("corpsecret") not in data["secrets"]:
        return error(40001, "invalid credential")
    token = secrets.token_hex(32)
    tokens[token] = time.time() + TOKEN_SECONDS
    return ok(access_token=token, expires_in=TOKEN_SECONDS)


def find_user(data, userid):
    return next((u for u in data["users"] if u["userid"] == userid), None)


def user_get(data, query):
    user = find_user(data, query.get("userid"))
    if user is None:
        return error(60111, "userid not found")
    return ok(**user)


def user_simplelist(data, query):
    try:
        department = int(query.get("department_id", ""))
    except ValueError:
        return error(60123, "invalid party id")
    everyone = department == 1 and query.get("fetch_child") == "1"
    users = [u for u in data["users"] if everyone or department in u.get("department", [])]
    return ok(userlist=[{"userid": u["userid"], "name": u["name"], "department": u.get("department", [])}
                        for u in users])


def external_list(data, query):
    userid = query.get("userid")
    if find_user(data, userid) is None:
        return error(60111, "userid not found")
    return ok(external_userid=[c["external_userid"] for c in data["external_contacts"]
                               if any(f["userid"] == userid for f in c.get("follow_user", []))])


def external_get(data, query):
    contact = next((c for c in data["external_contacts"]
                    if c["external_userid"] == query.get("external_userid")), None)
    if contact is None:
        return error(84061, "not external contact")
    profile = {k: v for k, v in contact.items() if k != "follow_user"}
    return ok(external_contact=profile, follow_user=contact.get("follow_user", []))


ROUTES = {
    "/cgi-bin/user/get": user_get,
    "/cgi-bin/user/simplelist": user_simplelist,
    "/cgi-bin/externalcontact/list": external_list,
    "/cgi-bin/externalcontact/get": external_get,
}


def handler_for(data):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlparse(self.path)
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            if url.path == "/cgi-bin/gettoken":
                reply = get_token(data, query)
            elif url.path in ROUTES:
                expiry = tokens.get(query.get("access_token"))
                if expiry is None:
                    reply = error(40014, "invalid access_token")
                elif expiry < time.time():
                    reply = error(42001, "access_token expired")
                else:
                    reply = ROUTES[url.path](data, query)
            else:
                self.send_error(404)
                return
            body = json.dumps(reply, ensure_ascii=False).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    return Handler


def main():
    if len(sys.argv) != 3:
        sys.exit("usage: server.py <data.json> <port>")
    data = load(sys.argv[1])
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2])), handler_for(data))
    print(f"WeCom API stand-in on http://127.0.0.1:{sys.argv[2]} for corp {data['corpid']}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
