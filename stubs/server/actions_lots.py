# Stands in for the app's backend server, which can't be had: lots (detail, bids, lists, filter, a seller's lots, sending a lot).
import json
import os
import struct
import time
import zlib

import store
from api import OK, ERR_ACTION, ERR_ACCOUNT, ERR_LOGIN, action

PAGE_SIZE = 6      # lots a list page holds
LOG_SIZE = 10      # newest bids a detail or a log refresh carries

# UserBid's codes, as HttpRequest.UserBid.getErrorString reads them.
BID_NO_LOT = -1
BID_NOT_OPEN = -2
BID_NO_BAIL = -3
BID_TOO_LOW = -4
BID_SELLER = -5
BID_NO_LOGIN = -6

# Review status of a lot (AuctionAdpater's review badges).
UNDER_REVIEW, PASSED, REFUSED = 1, 2, 3


def png(width, height, rgb):
	"""A plain colour PNG picture."""
	def chunk(kind, data):
		return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
	rows = (b"\0" + bytes(rgb) * width) * height
	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
		+ chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


# The seeded lots' photos are stored files, served at /Uploads/<name> like uploaded ones.
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed_lots.json"), encoding="utf-8") as f:
	for p in json.load(f).get("pictures", []):
		store.files[p["name"]] = png(p["size"][0], p["size"][1], p["rgb"])


def uid_of(client):
	u = store.user_of(client)
	return u["id"] if u else None


def lot_view(a, uid):
	"""HttpStruct.Auction of a lot, with the count of users who paid its bail (itself or its topic's)."""
	v = store.auction_view(a, uid)
	v["num_bail"] = len([b for b in store.bails if (b[1] == 1 and b[2] == a["id"]) or (b[1] == 2 and b[2] == a.get("owner_tid"))])
	return v


def visible(a, uid):
	"""Lots under review or refused are seen by their seller only."""
	return a["status"] == PASSED or str(a["seller_id"]) == uid


def page_of(lots, page, uid):
	lots = sorted(lots, key=lambda a: (-a["starttime"], a["id"]))
	return [lot_view(a, uid) for a in lots[page * PAGE_SIZE:(page + 1) * PAGE_SIZE]]


def logs(a):
	"""HttpStruct.AuctionLog rows, the leading bid first. In a live room (topic type 2) a bidder is shown by
	the number of their bail among the room's: the paddle number."""
	topic = store.topics.get(a.get("owner_tid"), {})
	paddles = sorted(int(b[0]) for b in store.bails if b[1] == 2 and b[2] == topic.get("id") and topic["type"] == 2)
	rows = []
	for b in reversed(store.bids.get(a["id"], [])[-LOG_SIZE:]):
		token = "%03d" % (paddles.index(int(b["uid"])) + 1) if int(b["uid"]) in paddles else ""
		rows.append({"bidprice": b["price"], "buyer_name": store.name_of(b["uid"]), "buyer_token": token})
	return rows


@action("GetAuctionDetail")
def get_auction_detail(req, client):
	uid = uid_of(client)
	a = store.auctions.get(req.get("gid"))
	if a is None or not visible(a, uid):
		# The app shows its "no lot" view for a detail without a lot.
		return OK, {"auction": None, "is_att": False, "is_pay_bail": False, "belong_room": False, "owner_tid": 0,
			"auction_log": []}, "拍品不存在"
	a["hit"] = a.get("hit", 0) + 1
	topic = store.topics.get(a.get("owner_tid"), {})
	return OK, {
		"auction": lot_view(a, uid),
		"is_att": any(f["uid"] == uid and f["type"] == 1 and f["pid"] == a["id"] for f in store.focus),
		"is_pay_bail": bool(uid) and store.bail_paid(uid, a),
		"belong_room": topic.get("type") == 2,
		"owner_tid": a.get("owner_tid") or 0,
		"auction_log": logs(a)}, None


@action("GetAuctionNewestLogs")
def get_auction_newest_logs(req, client):
	a = store.auctions.get(req.get("gid"))
	if a is None or not visible(a, uid_of(client)):
		return ERR_ACTION, None, "拍品不存在"
	return OK, logs(a), ""


@action("UserBid")
def user_bid(req, client):
	uid = uid_of(client)
	a = store.auctions.get(req.get("gid"))
	if a is None or a["status"] != PASSED:
		return BID_NO_LOT, None, "拍品不存在"
	if uid is None:
		return BID_NO_LOGIN, None, "请先登录"
	if str(a["seller_id"]) == uid:
		return BID_SELLER, None, "卖家不能参与竞价"
	view = store.auction_view(a, uid)
	if view["state"] != 2:
		return BID_NOT_OPEN, None, "拍卖尚未开始或已经结束"
	if not store.bail_paid(uid, a):
		return BID_NO_BAIL, None, "请先缴纳保证金"
	price = req.get("price") or 0
	if price < view["nowprice"] + a["addprice"]:
		return BID_TOO_LOW, None, "出价不能低于当前价加加价幅度"
	store.bids.setdefault(a["id"], []).append({"uid": uid, "price": price, "time": int(time.time())})
	return OK, None, "出价成功"


@action("GetAuctionList")
def get_auction_list(req, client):
	"""type: 0 all, else the lots in that state (1 waiting, 2 bidding, 3 ended); passed lots only."""
	uid, kind = uid_of(client), req.get("type", 0)
	lots = [a for a in store.auctions.values() if a["status"] == PASSED]
	if kind:
		lots = [a for a in lots if store.auction_view(a)["state"] in ((kind,) if kind < 3 else (0, 3, 4))]
	return OK, page_of(lots, req.get("page", 0), uid), ""


def price_range(text):
	"""spjg_key, the price: "300-800", "300-" or "-800"; a single number is the highest price."""
	low, sep, high = text.partition("-")
	if not sep:
		low, high = "", low
	return float(low) if low.strip() else 0.0, float(high) if high.strip() else float("inf")


@action("AuctionFilter")
def auction_filter(req, client):
	"""Passed lots whose name or description holds key, whose price now is in spjg_key's range, and that
	start between minDate and the end of maxDate's day (seconds, 0 = no bound)."""
	uid = uid_of(client)
	key = (req.get("key") or "").strip()
	try:
		low, high = price_range((req.get("spjg_key") or "").strip())
	except ValueError:
		return ERR_ACTION, None, "价格请填写数字，如 300-800"
	lots = []
	for a in store.auctions.values():
		text = a["goodsname"] + ((a.get("detail") or {}).get("content") or "")
		price = store.auction_view(a)["nowprice"]
		if (a["status"] == PASSED and key in text and low <= price <= high
				and a["starttime"] >= (req.get("minDate") or 0)
				and (not req.get("maxDate") or a["starttime"] < req["maxDate"] + 86400)):
			lots.append(a)
	return OK, page_of(lots, req.get("page", 0), uid), ""


@action("GetUserAuctions")
def get_user_auctions(req, client):
	uid = uid_of(client)
	lots = [a for a in store.auctions.values() if str(a["seller_id"]) == str(req.get("uid")) and visible(a, uid)]
	return OK, page_of(lots, req.get("page", 0), uid), ""


@action("CreateTopicAuction")
def create_topic_auction(req, client):
	"""A seller sends a lot to a topic: it is kept under review, with the topic's times and bail."""
	u = store.user_of(client)
	if u is None:
		return ERR_LOGIN, None, "请先登录"
	topic = store.topics.get(req.get("tid"))
	if topic is None:
		return ERR_ACCOUNT, None, "专场不存在"
	lot = req.get("auction") or {}
	albums = lot.get("albums") or []
	if not lot.get("goodsname") or not albums:
		return ERR_ACTION, None, "请填写宝贝名称并上传图片"
	if any(p.get("origin") not in store.files for p in albums):
		return ERR_ACTION, None, "宝贝图片没有上传成功"
	if (lot.get("startprice") or 0) <= 0 or (lot.get("addprice") or 0) <= 0:
		return ERR_ACTION, None, "起拍价和加价幅度须大于0"
	a = {"id": max(list(store.auctions) + [0]) + 1, "owner_tid": topic["id"], "cid": 0,
		"goodsname": lot["goodsname"], "goods_pic": lot.get("goods_pic") or albums[0]["origin"], "detailpage": "",
		"albums": [{"patch": p["patch"], "origin": p["origin"]} for p in albums],
		"seller_id": int(u["id"]), "seller_name": u["name"], "startprice": lot["startprice"],
		"addprice": lot["addprice"], "keepprice": lot.get("keepprice") or 0, "marketprice": lot.get("marketprice") or 0,
		"bailprice": topic.get("bailprice", 0), "status": UNDER_REVIEW, "hit": 0,
		"starttime": topic["starttime"], "endtime": topic["endtime"],
		"detail": {"content": (lot.get("detail") or {}).get("content") or "", "freight": 0, "attr": []}}
	store.auctions[a["id"]] = a
	return OK, None, "送拍成功，请等待审核"
