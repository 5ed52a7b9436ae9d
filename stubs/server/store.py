# Stands in for the app's backend server, which can't be had: the in-memory data, loaded from seed.json.
import json
import os
import threading
import time

# One lock guards every table below; HTTP and TCP threads both take it.
lock = threading.RLock()

users = {}           # id (string of digits) -> user dict, password included
codes = {}           # mobile -> last verification code "sent"
verified = set()     # mobiles whose code was verified and not yet used by Register/ResetPassword
sessions = {}        # client key (remote address) -> uid of the last user logged in from there
topics = {}          # topic id (int) -> topic dict
auctions = {}        # auction id (int) -> auction dict

USER_INFO_FIELDS = ("id", "name", "realname", "tel", "mail", "mobile", "head", "sex", "birthday", "isVip")


def load(path=None):
	if path is None:
		path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")
	with open(path, encoding="utf-8") as f:
		seed = json.load(f)
	now = int(time.time())
	with lock:
		for u in seed["users"]:
			users[str(u["id"])] = dict(u, id=str(u["id"]))
		for a in seed["auctions"]:
			auctions[a["id"]] = dict(a)
		for t in seed["topics"]:
			t = dict(t)
			# Seed times are relative to server start, so a fresh server always has a coming room.
			t["starttime"] = now + t.pop("starts_in")
			t["endtime"] = t["starttime"] + t.pop("lasts")
			topics[t["id"]] = t


def user_by_mobile(mobile):
	for u in users.values():
		if u["mobile"] == mobile:
			return u
	return None


def new_user_id():
	return str(max([int(i) for i in users] + [10000]) + 1)


def user_info(u):
	"""HttpStruct.UserInfo of a user: everything but the password."""
	return dict((k, u.get(k)) for k in USER_INFO_FIELDS)


def topic_lots(topic):
	return [auctions[i] for i in topic["lots"] if i in auctions]
