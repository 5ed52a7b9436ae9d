# Stands in for the app's backend server, which can't be had: the in-memory data, loaded from seed.json.
import glob
import json
import os
import threading
import time

# One lock guards every table below; HTTP and TCP threads both take it.
lock = threading.RLock()

users = {}           # id (string of digits) -> user dict, password included
codes = {}           # mobile -> last verification code "sent"
verified = set()     # mobiles whose code was verified and not yet used by Register/ResetPassword
sessions = {}        # session key (sid cookie) -> uid of the user logged in there
topics = {}          # topic id (int) -> topic dict
auctions = {}        # auction id (int) -> auction dict
bids = {}            # auction id -> bids, oldest first: {"uid", "price", "time" (seconds)}
bails = set()        # (uid, type, id): the user paid the bail for a lot (type 1) or a topic (type 2)
focus = []           # follows: {"id", "uid", "type" (1 lot, 2 topic), "pid" (the lot or topic id)}
orders = {}          # order id -> order dict (HttpStruct.OrderInfo fields, plus "uid" and "kind")
files = {}           # stored upload name -> bytes, served at /Uploads/<name>
extra = {}           # every list in the seed files by key, for tables the action modules keep themselves
address = ""         # host:port of the HTTP server, set at start (GetVersion's download address)

USER_INFO_FIELDS = ("id", "name", "realname", "tel", "mail", "mobile", "head", "sex", "birthday", "isVip")


def load():
	"""Loads seed.json, then every other seed_*.json beside it (their lists are added to seed.json's)."""
	here = os.path.dirname(os.path.abspath(__file__))
	seed = {}
	for name in [os.path.join(here, "seed.json")] + sorted(glob.glob(os.path.join(here, "seed_*.json"))):
		with open(name, encoding="utf-8") as f:
			for key, value in json.load(f).items():
				if isinstance(value, list):
					seed.setdefault(key, []).extend(value)
	global extra
	extra = seed
	now = int(time.time())
	with lock:
		for u in seed["users"]:
			users[str(u["id"])] = dict(u, id=str(u["id"]))
		for t in seed["topics"]:
			t = dict(t)
			# Seed times are relative to server start, so a fresh server always has a coming room.
			t["starttime"] = now + t.pop("starts_in")
			t["endtime"] = t["starttime"] + t.pop("lasts")
			topics[t["id"]] = t
		for a in seed["auctions"]:
			a = dict(a)
			# A lot has its own times, or those of its topic.
			topic = topics.get(a.get("owner_tid"), {})
			a["starttime"] = now + a.pop("starts_in") if "starts_in" in a else topic.get("starttime", now)
			a["endtime"] = a["starttime"] + a.pop("lasts") if "lasts" in a else topic.get("endtime", now)
			auctions[a["id"]] = a
		for b in seed.get("bids", []):
			bids.setdefault(b["gid"], []).append({"uid": str(b["uid"]), "price": b["price"], "time": now + b.get("at", 0)})
		for b in seed.get("bails", []):
			bails.add((str(b["uid"]), b["type"], b["id"]))
		for f in seed.get("focus", []):
			focus.append(dict(f, uid=str(f["uid"])))
		for o in seed.get("orders", []):
			orders[o["id"]] = dict(o, uid=str(o["uid"]))


def user_by_mobile(mobile):
	for u in users.values():
		if u["mobile"] == mobile:
			return u
	return None


def user_of(client):
	"""The user logged in on a session, or None."""
	return users.get(sessions.get(client))


def add_user(mobile, password, name, realname="", head="", sex=0):
	"""Registers a new user and returns it."""
	u = {"id": new_user_id(), "mobile": mobile, "password": password, "name": name, "realname": realname,
		"tel": "", "mail": "", "head": head, "sex": sex, "birthday": 0, "isVip": 0}
	users[u["id"]] = u
	return u


def new_user_id():
	return str(max([int(i) for i in users] + [10000]) + 1)


def user_info(u):
	"""HttpStruct.UserInfo of a user: everything but the password."""
	return dict((k, u.get(k)) for k in USER_INFO_FIELDS)


def name_of(uid):
	u = users.get(uid)
	return u["name"] if u else ""


def auction_view(a, uid=None):
	"""HttpStruct.Auction of a lot as user uid sees it: gid/tid beside id/owner_tid, the price now, the bid
	count, and state (getAuctionType): 1 waiting, 2 bidding, once ended 3 won by uid, 4 lost by uid, else 0."""
	now = int(time.time())
	log = bids.get(a["id"], [])
	v = dict(a, gid=a["id"], tid=a.get("owner_tid"), auctioncount=len(log),
		nowprice=log[-1]["price"] if log else a["startprice"])
	if now < a["starttime"]:
		v["state"] = 1
	elif now < a["endtime"]:
		v["state"] = 2
	elif uid and log and log[-1]["uid"] == uid:
		v["state"] = 3
	elif uid and any(b["uid"] == uid for b in log):
		v["state"] = 4
	else:
		v["state"] = 0
	return v


def topic_view(t):
	"""HttpStruct.Topic of a topic, with its bail and bid counts."""
	v = dict((k, val) for k, val in t.items() if k != "lots")
	v["num_bail"] = len([b for b in bails if b[1] == 2 and b[2] == t["id"]])
	v["num_auction_log"] = sum(len(bids.get(i, [])) for i in t.get("lots", []))
	return v


def bail_paid(uid, a):
	"""Whether uid paid the bail for lot a, itself or through its topic."""
	return (uid, 1, a["id"]) in bails or (uid, 2, a.get("owner_tid")) in bails


def topic_lots(topic):
	return [auctions[i] for i in topic["lots"] if i in auctions]
