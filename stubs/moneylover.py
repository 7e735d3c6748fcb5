"""Stand-in for Money Lover's web API as AndroidMoneyLoverAgent calls it (request-login,
login-by-email, wallet list, category list, transaction add); not Money Lover. Any e-mail with a
non-empty password logs in; each account gets one wallet with a "Bollette" category, and the
transactions it is sent are kept.
"""
import uuid

REQUESTS = set()
SESSIONS = {}      # access token -> e-mail
TRANSACTIONS = []


def wallet_id(email):
    return "wallet-" + email


def handle(req):
    if req.path == "/api/user/request-login":
        token = uuid.uuid4().hex
        REQUESTS.add(token)
        return 200, {"error": 0, "data": {"request_token": token}}, {}
    if req.path == "/api/user/login-by-email":
        b = req.json()
        if b.get("request_token") not in REQUESTS or not b.get("email") or not b.get("password"):
            return 401, {"error": 1, "msg": "login failed"}, {}
        REQUESTS.discard(b["request_token"])
        token = uuid.uuid4().hex
        SESSIONS[token] = b["email"]
        return 200, {"access_token": token}, {}
    if req.path == "/_state":
        return 200, {"transactions": TRANSACTIONS}, {}
    email = SESSIONS.get(req.headers.get("Authorization", "").removeprefix("Bearer "))
    if email is None:
        return 401, {"error": 1, "msg": "unauthorized"}, {}
    if req.path == "/api/wallet/list":
        return 200, {"error": 0, "data": [{"_id": wallet_id(email), "name": "Conto Principale"}]}, {}
    if req.path == "/api/category/list":
        return 200, {"error": 0, "data": [{"_id": "cat-bollette-" + email, "name": "Bollette", "account": wallet_id(email)},
                                          {"_id": "cat-cibo-" + email, "name": "Cibo", "account": wallet_id(email)}]}, {}
    if req.path == "/api/transaction/add":
        tx = dict(req.json(), _id=uuid.uuid4().hex, owner=email)
        TRANSACTIONS.append(tx)
        return 200, {"error": 0, "data": tx}, {}
    return 404, {"error": 1, "msg": "not found"}, {}
