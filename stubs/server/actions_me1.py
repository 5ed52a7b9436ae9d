# Stands in for the app's backend server, which can't be had: the Me tab's orders (won lots and bails),
# bail orders, my bids and delivery addresses.
import time

import store
from api import OK, ERR_ACCOUNT, ERR_LOGIN, action

ERR_STATE = -6         # the order, lot or topic is not in a state that allows the change
ERR_VERIFY = -7        # the user has not been verified (PayBail sends such a user to UserVerification)

PAGE_SIZE = 10
KIND_LOT = 1           # order for a lot won (GetOrderList type 1)
KIND_BAIL = 3          # bail order (GetOrderList type 3)

# Lot order states (GetOrderList.JP_STATE_*) and bail order states (CA_STATE_*).
LOT_NO_PAY, LOT_NO_SEND, LOT_NO_RECEIVE, LOT_DONE = 1, 2, 3, 4
BAIL_NO_PAY, BAIL_FROZEN, BAIL_RELEASED = 1, 2, 3

ADDRESS_FIELDS = ("reciver", "phoneno", "postcode", "province", "city", "district", "address", "memo")


def addresses():
	"""Delivery addresses, seeded under "addresses": {"id", "uid", AddressInfo fields}."""
	return store.extra.setdefault("addresses", [])


def verified(u):
	"""A user is verified once listed in the seed's "verified"."""
	return u["id"] in [str(i) for i in store.extra.get("verified", [])]


def paginate(rows, page):
	page = max(int(page or 0), 0)
	return rows[page * PAGE_SIZE:(page + 1) * PAGE_SIZE]


def new_order_id():
	return max(list(store.orders) + [0]) + 1


def order_sn(o):
	return "%s%s%06d" % ("JP" if o["kind"] == KIND_LOT else "BZ", time.strftime("%Y%m%d", time.localtime(o["addtime"])), o["id"])


def new_order(uid, kind, name, image, amount, price, state, **more):
	now = int(time.time())
	oid = new_order_id()
	o = dict(more, id=oid, uid=uid, kind=kind, object_name=name, object_image=image, amount=amount, price=price,
		state=state, addtime=more.get("addtime", now))
	o["ordersn"] = order_sn(o)
	store.orders[oid] = o
	return o


def default_address(uid):
	mine = [a for a in addresses() if str(a["uid"]) == uid]
	for a in mine:
		if a.get("def") == 1:
			return a
	return mine[0] if mine else None


def make_orders(uid):
	"""Orders that follow from the tables: one for each ended lot the user won (the last bid is theirs),
	sent to their default address, and a paid (frozen) bail order for each bail they paid that has none."""
	now = int(time.time())
	for a in store.auctions.values():
		log = store.bids.get(a["id"], [])
		if now >= a["endtime"] and log and log[-1]["uid"] == uid and \
				not any(o["kind"] == KIND_LOT and o.get("gid") == a["id"] for o in store.orders.values()):
			price = log[-1]["price"]
			address = default_address(uid)
			new_order(uid, KIND_LOT, a["goodsname"], a.get("goods_pic"), price + (a.get("detail") or {}).get("freight", 0),
				price, LOT_NO_PAY, gid=a["id"], addtime=a["endtime"], address=dict(address) if address else None)
	for (buid, kind, pid) in sorted(store.bails):
		if buid == uid and not any(o["uid"] == uid and o["kind"] == KIND_BAIL and o.get("type") == kind and o.get("pid") == pid
				and o["state"] != BAIL_NO_PAY for o in store.orders.values()):
			thing = bail_object(kind, pid)
			if thing:
				new_order(uid, KIND_BAIL, *thing, state=BAIL_FROZEN, type=kind, pid=pid)


def bail_object(kind, pid):
	"""(name, image, amount, price) of what a bail is paid for: a lot (1) or a topic (2); None if unknown."""
	if kind == 1 and pid in store.auctions:
		a = store.auctions[pid]
		return a["goodsname"], a.get("goods_pic"), a["bailprice"], a["bailprice"]
	if kind == 2 and pid in store.topics:
		t = store.topics[pid]
		return t["title"], t.get("banner"), t["bailprice"], t["bailprice"]
	return None


def seed_times():
	# A seeded order gives "at" (seconds from server start, as other seed times), or is dated by its lot's end.
	now = int(time.time())
	for o in store.orders.values():
		if "addtime" not in o:
			o["addtime"] = store.auctions[o["gid"]]["endtime"] if "gid" in o else now + o.pop("at", 0)
			o.setdefault("ordersn", order_sn(o))


@action("GetOrderList")
def get_order_list(req, client):
	u = store.user_of(client)
	if u is None:
		return ERR_LOGIN, None, "请先登录"
	seed_times()
	make_orders(u["id"])
	kind, state = req.get("type"), req.get("state")
	rows = [o for o in store.orders.values() if o["uid"] == u["id"] and o["kind"] == kind and (not state or o["state"] == state)]
	rows.sort(key=lambda o: (o["addtime"], o["id"]), reverse=True)
	return OK, paginate(rows, req.get("page")), ""


@action("OrderOption")
def order_option(req, client):
	u = store.user_of(client)
	if u is None:
		return ERR_LOGIN, None, "请先登录"
	o = store.orders.get(req.get("id"))
	if o is None or o["uid"] != u["id"]:
		return ERR_ACCOUNT, None, "订单不存在"
	if req.get("address_id"):
		address = next((a for a in addresses() if a["id"] == req["address_id"] and str(a["uid"]) == u["id"]), None)
		if address is None:
			return ERR_ACCOUNT, None, "收货地址不存在"
		if o["kind"] != KIND_LOT or o["state"] != LOT_NO_PAY:
			return ERR_STATE, None, "订单已付款，不能修改收货地址"
		o["address"] = dict(address)
		return OK, None, "收货地址已设置"
	# The buyer only confirms receipt; paying goes through WeChat, shipping is the seller's.
	if o["kind"] == KIND_LOT and req.get("state") == LOT_DONE and o["state"] == LOT_NO_RECEIVE:
		o["state"] = LOT_DONE
		return OK, None, "已确认收货"
	return ERR_STATE, None, "订单当前状态不能进行该操作"


@action("ProduceBailOrder")
def produce_bail_order(req, client):
	u = store.user_of(client)
	if u is None:
		return ERR_LOGIN, None, "请先登录"
	if not verified(u):
		return ERR_VERIFY, None, "缴纳保证金前请先完成用户认证"
	kind, pid = req.get("type"), req.get("id")
	thing = bail_object(kind, pid)
	if thing is None:
		return ERR_ACCOUNT, None, "拍品不存在" if kind == 1 else "专场不存在"
	target = store.auctions[pid] if kind == 1 else store.topics[pid]
	if target.get("seller_id") is not None and str(target["seller_id"]) == u["id"]:
		return ERR_STATE, None, "卖家不能参与竞价，无需缴纳"
	if int(time.time()) >= target["endtime"]:
		return ERR_STATE, None, "拍卖已结束"
	if (kind == 1 and store.bail_paid(u["id"], target)) or (kind == 2 and (u["id"], 2, pid) in store.bails):
		return ERR_STATE, None, "您已缴纳保证金"
	# An unpaid order for the same bail is handed out again rather than made twice.
	for o in store.orders.values():
		if o["uid"] == u["id"] and o["kind"] == KIND_BAIL and o.get("type") == kind and o.get("pid") == pid and o["state"] == BAIL_NO_PAY:
			return OK, o, "保证金订单已生成"
	return OK, new_order(u["id"], KIND_BAIL, *thing, state=BAIL_NO_PAY, type=kind, pid=pid), "保证金订单已生成"


@action("GetMyJingPai")
def get_my_jing_pai(req, client):
	"""Lots the user bid on, latest bid first. type: 0 all, 1 waiting or bidding, 2 won, 3 lost."""
	u = store.user_of(client)
	if u is None:
		return ERR_LOGIN, None, "请先登录"
	wanted = {0: (0, 1, 2, 3, 4), 1: (1, 2), 2: (3,), 3: (4,)}.get(req.get("type"), ())
	rows = []
	for gid, log in store.bids.items():
		mine = [b["time"] for b in log if b["uid"] == u["id"]]
		if mine and gid in store.auctions:
			v = store.auction_view(store.auctions[gid], u["id"])
			if v["state"] in wanted:
				rows.append((max(mine), v))
	rows.sort(key=lambda r: (r[0], r[1]["id"]), reverse=True)
	return OK, paginate([v for _, v in rows], req.get("page")), ""


@action("GetAddressList")
def get_address_list(req, client):
	u = store.user_of(client)
	if u is None:
		return ERR_LOGIN, None, "请先登录"
	return OK, [a for a in addresses() if str(a["uid"]) == u["id"]], ""


def address_refused(a):
	"""The save checks of MeAddAddress, in its order; None when the address may be kept."""
	for field, message in (("reciver", "请输入收货人姓名"), ("phoneno", "请输入手机号码"), ("postcode", "请输入邮编")):
		if not a.get(field):
			return message
	if not a.get("province") or int(a["province"]) <= 0:
		return "请选择所在地区"
	if not a.get("address"):
		return "请输入详细地址"
	return None


@action("AddressOption")
def address_option(req, client):
	u = store.user_of(client)
	if u is None:
		return ERR_LOGIN, None, "请先登录"
	mine = [a for a in addresses() if str(a["uid"]) == u["id"]]
	option = req.get("option")
	if option == "add":
		a = dict((k, (req.get("address") or {}).get(k)) for k in ADDRESS_FIELDS)
		refused = address_refused(a)
		if refused:
			return ERR_STATE, None, refused
		# The first address of a user is the default one.
		a.update(id=max([x["id"] for x in addresses()] + [0]) + 1, uid=u["id"], **{"def": 0 if mine else 1})
		addresses().append(a)
		return OK, None, "地址已添加"
	a = next((x for x in mine if x["id"] == req.get("id")), None)
	if a is None:
		return ERR_ACCOUNT, None, "地址不存在"
	if option == "edit":
		changed = dict(a)
		for k, v in (req.get("changes") or {}).items():
			if k in ADDRESS_FIELDS:
				changed[k] = int(v) if k in ("province", "city", "district") else v
		refused = address_refused(changed)
		if refused:
			return ERR_STATE, None, refused
		a.update(changed)
		return OK, None, "地址已修改"
	if option == "default":
		for x in mine:
			x["def"] = 1 if x is a else 0
		return OK, None, "已设为默认地址"
	if option == "delete":
		addresses().remove(a)
		rest = [x for x in mine if x is not a]
		if a.get("def") == 1 and rest:
			rest[0]["def"] = 1
		return OK, None, "地址已删除"
	return ERR_ACCOUNT, None, "未知的操作"
