"""Stand-in for Google's sign-in (OAuth authorisation page, token endpoint, userinfo), Gmail and
Tasks, as the app calls them; not Google. It issues tokens to anyone (no real accounts), serves the
mailbox folder MAILBOX (one sub-folder per message: message.json with subject, from, snippet and
internalDate in ms, plus its PDF attachments) and keeps task lists and tasks in memory.
"""
import base64
import json
import os
import time
import uuid
from urllib.parse import urlencode

MAILBOX = "."
CODES = {}     # authorisation code -> e-mail
TOKENS = {}    # access token -> (e-mail, expiry in epoch s)
REFRESH = {}   # refresh token -> e-mail
LISTS = []     # {"id", "title", "tasks": [...]}
DENY = "deny@example.com"  # an account the stand-in refuses, so a failed sign-in can be tried


def access_token(email):
    token = "ya29." + uuid.uuid4().hex
    TOKENS[token] = (email, time.time() + 3600)
    return token


def bearer(req):
    """The e-mail the request's unexpired access token was issued to, or None."""
    email, expiry = TOKENS.get(req.headers.get("Authorization", "").removeprefix("Bearer "), (None, 0))
    return email if expiry > time.time() else None


def token_endpoint(req):
    form = req.form()
    if form.get("grant_type") == "authorization_code":
        email = CODES.pop(form.get("code"), None)
        if email is None:
            return 400, {"error": "invalid_grant"}, {}
        refresh = "1//" + uuid.uuid4().hex
        REFRESH[refresh] = email
        return 200, {"access_token": access_token(email), "refresh_token": refresh, "expires_in": 3600,
                     "token_type": "Bearer", "scope": form.get("scope", "")}, {}
    refresh = form.get("refresh_token", "")
    if not refresh or not form.get("client_id"):
        return 400, {"error": "invalid_grant"}, {}
    # A refresh token it did not issue itself (no real accounts here) is taken for a new account.
    email = REFRESH.setdefault(refresh, "utente@example.com")
    return 200, {"access_token": access_token(email), "expires_in": 3600, "token_type": "Bearer"}, {}


def authorise(req):
    """The sign-in page: answers at once with the redirect to the app's callback."""
    q = req.query
    email = q.get("login_hint") or "utente@example.com"
    if email == DENY:
        params = {"error": "access_denied", "state": q.get("state", "")}
    else:
        code = "4/" + uuid.uuid4().hex
        CODES[code] = email
        params = {"code": code, "state": q.get("state", "")}
    return 302, b"", {"Location": q.get("redirect_uri", "") + "?" + urlencode(params)}


def userinfo(req):
    email = bearer(req)
    if email is None:
        return 401, {"error": "unauthorized"}, {}
    return 200, {"email": email, "name": email.split("@")[0].replace(".", " ").title()}, {}


def messages():
    if not os.path.isdir(MAILBOX):
        return []
    out = []
    for mid in sorted(os.listdir(MAILBOX)):
        meta_path = os.path.join(MAILBOX, mid, "message.json")
        if os.path.isfile(meta_path):
            with open(meta_path) as f:
                out.append(dict(json.load(f), id=mid))
    return out


def matches(msg, q):
    """Gmail's search, in part: after:EPOCH, words (each must appear) and "a OR b" groups (any)."""
    text = " ".join(str(msg.get(k, "")) for k in ("subject", "snippet", "from")).lower()
    clauses, words = [], q.replace("(", " ").replace(")", " ").split()
    for i, word in enumerate(words):
        if word.startswith("after:"):
            if int(msg.get("internalDate", 0)) // 1000 <= int(word[6:]):
                return False
        elif word != "OR" and ":" not in word:
            if i > 0 and words[i - 1] == "OR" and clauses:
                clauses[-1].append(word.lower())
            else:
                clauses.append([word.lower()])
    return all(any(w in text for w in clause) for clause in clauses)


def gmail(req, parts):
    if bearer(req) is None:
        return 401, {"error": {"code": 401}}, {}
    if parts == ["messages"]:
        found = [{"id": m["id"], "threadId": m["id"]} for m in messages() if matches(m, req.query.get("q", ""))]
        found = found[: int(req.query.get("maxResults", 100))]
        return 200, ({"messages": found, "resultSizeEstimate": len(found)} if found else {"resultSizeEstimate": 0}), {}
    msg = next((m for m in messages() if m["id"] == parts[1]), None)
    if msg is None:
        return 404, {"error": {"code": 404}}, {}
    folder = os.path.join(MAILBOX, msg["id"])
    pdfs = sorted(f for f in os.listdir(folder) if f.lower().endswith(".pdf"))
    if len(parts) == 4 and parts[2] == "attachments":
        with open(os.path.join(folder, parts[3]), "rb") as f:
            data = f.read()
        return 200, {"size": len(data), "data": base64.urlsafe_b64encode(data).decode()}, {}
    payload = {"mimeType": "multipart/mixed", "filename": "", "body": {"size": 0},
               "headers": [{"name": "Subject", "value": msg.get("subject", "")}, {"name": "From", "value": msg.get("from", "")}],
               "parts": [{"partId": "0", "mimeType": "text/plain", "filename": "", "body": {"size": len(msg.get("snippet", ""))}}]
               + [{"partId": str(i + 1), "mimeType": "application/pdf", "filename": name,
                   "body": {"attachmentId": name, "size": os.path.getsize(os.path.join(folder, name))}}
                  for i, name in enumerate(pdfs)]}
    return 200, {"id": msg["id"], "threadId": msg["id"], "snippet": msg.get("snippet", ""),
                 "internalDate": str(msg.get("internalDate", int(time.time() * 1000))), "payload": payload}, {}


def tasks(req, parts):
    if bearer(req) is None:
        return 401, {"error": {"code": 401}}, {}
    if parts == ["users", "@me", "lists"]:
        if req.method == "POST":
            lst = {"kind": "tasks#taskList", "id": uuid.uuid4().hex[:16], "title": req.json().get("title", ""), "tasks": []}
            LISTS.append(lst)
            return 200, {k: v for k, v in lst.items() if k != "tasks"}, {}
        return 200, {"items": [{k: v for k, v in l.items() if k != "tasks"} for l in LISTS]}, {}
    lst = next((l for l in LISTS if l["id"] == parts[1]), None)
    if lst is None:
        return 404, {"error": {"code": 404}}, {}
    if len(parts) == 3 and req.method == "GET":
        return 200, {"items": lst["tasks"]}, {}
    if len(parts) == 3 and req.method == "POST":
        task = dict(req.json(), id=uuid.uuid4().hex[:16], status="needsAction", updated=time.strftime("%Y-%m-%dT%H:%M:%S.000Z"))
        lst["tasks"].append(task)
        return 200, task, {}
    task = next((t for t in lst["tasks"] if t["id"] == parts[3]), None)
    if task is None:
        return 404, {"error": {"code": 404}}, {}
    task.update(req.json(), updated=time.strftime("%Y-%m-%dT%H:%M:%S.000Z"))
    return 200, task, {}


def handle(req):
    host = req.headers.get("Host", "").split(":")[0]
    if host == "oauth2.googleapis.com" and req.path == "/token":
        return token_endpoint(req)
    if host == "accounts.google.com" and req.path == "/o/oauth2/v2/auth":
        return authorise(req)
    if host == "www.googleapis.com" and req.path == "/oauth2/v3/userinfo":
        return userinfo(req)
    if host == "gmail.googleapis.com" and req.path.startswith("/gmail/v1/users/me/"):
        return gmail(req, req.path[len("/gmail/v1/users/me/"):].split("/"))
    if host == "tasks.googleapis.com" and req.path.startswith("/tasks/v1/"):
        return tasks(req, req.path[len("/tasks/v1/"):].split("/"))
    if req.path == "/_state":
        return 200, {"lists": LISTS, "access_tokens_issued": len(TOKENS)}, {}
    return 404, {"error": "not found"}, {}
