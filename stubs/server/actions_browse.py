# Stands in for the app's backend server, which can't be had: browsing the home ads, topics, rooms and lots,
# and searching lots.
import time

import store
from api import OK, ERR_ACCOUNT, action

PAGE_SIZE = 5

# Topic state filters (GetTopicList and GetTopicList1 "type"): 0 all, 1 coming, 2 ended, 3 running.
STATE_ALL, STATE_COMING, STATE_ENDED, STATE_RUNNING = 0, 1, 2, 3

# Search categories (GetTopicAuctionsBySort cid): 国画 1, 书法 3, 篆刻 4, 宣纸 5, 杂件 6; -1 is every other one.
CATEGORIES = (1, 3, 4, 5, 6)


def topic_state(t, now):
	if now < t["starttime"]:
		return STATE_COMING
	if now < t["endtime"]:
		return STATE_RUNNING
	return STATE_ENDED


def topic_order(now):
	"""Running topics first (ending soonest first), then coming ones (starting soonest first), then ended
	ones (latest ended first)."""
	def key(t):
		state = topic_state(t, now)
		if state == STATE_RUNNING:
			return (0, t["endtime"], t["id"])
		if state == STATE_COMING:
			return (1, t["starttime"], t["id"])
		return (2, -t["endtime"], t["id"])
	return key


def lot_order(v):
	"""Lots being bid on first, then waiting ones, then ended ones."""
	return ({2: 0, 1: 1}.get(v["state"], 2), v["starttime"], v["id"])


def page_of(rows, page):
	page = max(int(page or 0), 0)
	return rows[page * PAGE_SIZE:(page + 1) * PAGE_SIZE]


def topics_in_state(types, state, page):
	now = int(time.time())
	rows = [t for t in store.topics.values() if t["type"] in types
		and (state == STATE_ALL or topic_state(t, now) == state)]
	rows.sort(key=topic_order(now))
	return [store.topic_view(t) for t in page_of(rows, page)]


def uid_of(client):
	u = store.user_of(client)
	return u["id"] if u else None


def public_lots(client):
	"""Views of the lots that passed review (status 2), as the caller sees them."""
	uid = uid_of(client)
	return [store.auction_view(a, uid) for a in store.auctions.values() if a.get("status") == 2]


@action("GetAds")
def get_ads(req, client):
	return OK, [dict((k, ad.get(k)) for k in ("img", "url", "title")) for ad in store.extra.get("ads", [])], ""


@action("GetTopicList")
def get_topic_list(req, client):
	"""category 1: timed topics, 2: live rooms; type: state filter; page from 0."""
	category = req.get("category")
	if category not in (1, 2):
		return ERR_ACCOUNT, None, "没有这类专场"
	return OK, topics_in_state((category,), req.get("type", STATE_ALL), req.get("page")), ""


@action("GetTopicList1")
def get_topic_list1(req, client):
	"""Timed topics and live rooms together; type: state filter; page from 0."""
	return OK, topics_in_state((1, 2), req.get("type", STATE_ALL), req.get("page")), ""


@action("GetTopic")
def get_topic(req, client):
	t = store.topics.get(req.get("id"))
	if t is None:
		return ERR_ACCOUNT, None, "专场不存在"
	return OK, store.topic_view(t), ""


@action("GetTopicid")
def get_topic_by_tid(req, client):
	t = store.topics.get(req.get("tid"))
	if t is None:
		return ERR_ACCOUNT, None, "专场不存在"
	return OK, [store.topic_view(t)], ""


@action("GetTopicAuctions")
def get_topic_auctions(req, client):
	"""A topic's lots, and whether the caller follows the topic and paid its bail."""
	t = store.topics.get(req.get("tid"))
	if t is None:
		return ERR_ACCOUNT, None, "专场不存在"
	uid = uid_of(client)
	lots = [store.auction_view(a, uid) for a in store.topic_lots(t)]
	is_att = any(f["uid"] == uid and f["type"] == 2 and f["pid"] == t["id"] for f in store.focus)
	return OK, {"auctions": lots, "is_att": is_att, "is_pay_bail": (uid, 2, t["id"]) in store.bails}, ""


@action("GetGoodAuction")
def get_good_auction(req, client):
	"""The lots picked as fine ("good" in the data), paged."""
	rows = [v for v in public_lots(client) if store.auctions[v["id"]].get("good")]
	rows.sort(key=lot_order)
	return OK, page_of(rows, req.get("page")), ""


@action("GetTopicNameByKey")
def get_topic_name_by_key(req, client):
	"""Lot names holding the key, each name once, for the search suggestions."""
	key = (req.get("key") or "").strip()
	if not key:
		return OK, [], ""
	rows, names = [], set()
	for v in sorted(public_lots(client), key=lot_order):
		if key in v["goodsname"] and v["goodsname"] not in names:
			names.add(v["goodsname"])
			rows.append(v)
	return OK, rows[:10], ""


@action("GetTopicAuctionsBySort")
def get_topic_auctions_by_sort(req, client):
	"""Lots of one category whose name holds the key (every lot of it for an empty key), paged."""
	cid, key = req.get("cid"), (req.get("key") or "").strip()
	rows = [v for v in public_lots(client)
		if (v.get("cid") == cid if cid != -1 else v.get("cid") not in CATEGORIES) and key in v["goodsname"]]
	rows.sort(key=lot_order)
	return OK, page_of(rows, req.get("page")), ""
