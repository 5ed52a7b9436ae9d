# Stands in for the app's backend server, which can't be had: following lots and topics.
import store
from api import OK, ERR_ACCOUNT, ERR_LOGIN, action


@action("FocusOption")
def focus_option(req, client):
	u = store.user_of(client)
	if u is None:
		return ERR_LOGIN, None, "请先登录"
	kind, pid = req.get("type"), req.get("id")
	if (kind == 1 and pid not in store.auctions) or (kind == 2 and pid not in store.topics) or kind not in (1, 2):
		return ERR_ACCOUNT, None, "关注的对象不存在"
	mine = [f for f in store.focus if f["uid"] == u["id"] and f["type"] == kind and f["pid"] == pid]
	if req.get("option") == "add":
		if not mine:
			store.focus.append({"id": max([f["id"] for f in store.focus] + [0]) + 1, "uid": u["id"], "type": kind, "pid": pid})
		return OK, None, "关注成功"
	if not mine:
		return ERR_ACCOUNT, None, "还没有关注"
	store.focus.remove(mine[0])
	return OK, None, "已取消关注"


@action("GetFocusList")
def get_focus_list(req, client):
	u = store.user_of(client)
	if u is None:
		return ERR_LOGIN, None, "请先登录"
	rows = []
	for f in store.focus:
		if f["uid"] == u["id"]:
			row = {"id": f["id"], "pid": f["pid"], "type": f["type"]}
			if f["type"] == 1:
				row["auction"] = store.auction_view(store.auctions[f["pid"]], u["id"])
			else:
				row["topic"] = store.topic_view(store.topics[f["pid"]])
			rows.append(row)
	return OK, rows, ""
