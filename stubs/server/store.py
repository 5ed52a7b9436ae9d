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
files = {}           # stored upload name -> bytes, served at /Uploads/<name>
extra = {}           # every list in the seed files by key, for tables the action modules keep themselves

USER_INFO_FIELDS = ("id", "name", "realname", "tel", "mail", "mobile", "head", "sex", "birthday", "isVip")


def load(path=None):
	"""Loads seed.json, then every other seed_*.json beside it (their lists are added to seed.json's)."""
	here = os.path.dirname(os.path.abspath(__file__))
	seed = {}
	for name in [path or os.path.join(here, "seed.json")] + sorted(glob.glob(os.path.join(here, "seed_*.json"))):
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


def user_of(client):
	"""The user logged in on a session, or None."""
	return users.get(sessions.get(client))


def new_user_id():
	return str(max([int(i) for i in users] + [10000]) + 1)


def user_info(u):
	"""HttpStruct.UserInfo of a user: everything but the password."""
	return dict((k, u.get(k)) for k in USER_INFO_FIELDS)


def topic_lots(topic):
	return [auctions[i] for i in topic["lots"] if i in auctions]
