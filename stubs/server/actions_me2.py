# Stands in for the app's backend server, which can't be had: the profile, verification, feedback, app versions,
# system messages, and the WU message service's news lists and push client ids.
import time

import store
from api import OK, ERR_ACTION, ERR_ACCOUNT, ERR_LOGIN, action

# Seed times ("sent_ago", seconds before start) count back from here.
STARTED = int(time.time())
PAGE_ROWS = 10         # GetSystemMessageList rows a page
PROFILE_FIELDS = ("name", "realname", "sex", "birthday", "tel", "mail")
VERIFY_FIELDS = {1: ("per_name", "per_contact", "per_ic", "addr_detail"),
	2: ("com_name", "com_contact", "com_phone", "com_business_no", "com_legal_represent", "addr_detail")}
VERIFY_PICS = {1: ("per_positive_pic", "per_negative_pic"), 2: ("com_business_pic", "com_tax_pic", "com_org_pic")}


def sent_time(row):
	return STARTED - row.get("sent_ago", 0)


@action("EditUserInfo")
def edit_user_info(req, client):
	u = store.user_of(client)
	if u is None:
		return ERR_LOGIN, None, "请先登录"
	info = req.get("info") or {}
	if not info or any(k not in PROFILE_FIELDS or not v for k, v in info.items()):
		return ERR_ACTION, None, "没有可修改的资料"
	if info.get("sex", "1") not in ("1", "2") or not info.get("birthday", "0").isdigit():
		return ERR_ACTION, None, "资料格式错误"
	for k, v in info.items():
		u[k] = int(v) if k in ("sex", "birthday") else v
	return OK, None, "修改成功"


@action("VerificationUser")
def verification_user(req, client):
	u = store.user_of(client)
	if u is None:
		return ERR_LOGIN, None, "请先登录"
	ext = req.get("userExtand") or {}
	if str(ext.get("uid")) != u["id"]:
		return ERR_ACCOUNT, None, "只能认证自己的帐号"
	kind = ext.get("account_type")
	if kind not in VERIFY_FIELDS or not all(ext.get(k) for k in VERIFY_FIELDS[kind]):
		return ERR_ACTION, None, "请填写好每一项资料"
	# The photos are the names the upload answered.
	if not all(ext.get(k) in store.files for k in VERIFY_PICS[kind]):
		return ERR_ACTION, None, "请先上传证件照片"
	store.extra.setdefault("verifications", []).append(ext)
	return OK, None, "认证资料已提交，请等待审核"


@action("SendSuggest")
def send_suggest(req, client):
	if not req.get("content"):
		return ERR_ACTION, None, "反馈内容不能为空"
	store.extra.setdefault("suggests", []).append(
		{"uid": store.sessions.get(client), "content": req["content"], "time": int(time.time())})
	return OK, None, "感谢您的反馈"


@action("GetVersion")
def get_version(req, client):
	"""The newest seeded version; its package is served at /download/<file>."""
	v = max(store.extra.get("versions", []), key=lambda v: v["version"])
	return OK, {"version": v["version"], "log": v["log"],
		"update_url": "http://%s/download/%s" % (store.address, v["file"])}, ""


@action("GetSystemMessageList")
def get_system_message_list(req, client):
	"""System messages for everyone, newest first, PAGE_ROWS a page from page 0."""
	if store.user_of(client) is None:
		return ERR_LOGIN, None, "请先登录"
	rows = sorted(store.extra.get("system_messages", []), key=sent_time, reverse=True)
	page = req.get("page") or 0
	return OK, [{"content": m["content"], "addtime": sent_time(m)}
		for m in rows[page * PAGE_ROWS:(page + 1) * PAGE_ROWS]], ""


def news():
	"""The WU news rows (com.yiyipai.entity.Notification fields), seeded under "notifications" with the
	addressee "uid", the list "type" (1 开拍, 2 通知) and "sent_ago"."""
	return store.extra.setdefault("notifications", [])


@action("wu:User/GetUserNewsList")
def get_user_news_list(req):
	rows = sorted([n for n in news() if n["uid"] == str(req.get("uid")) and str(n["type"]) == str(req.get("type"))],
		key=sent_time, reverse=True)
	size = int(req.get("rows") or 10)
	first = (int(req.get("page") or 1) - 1) * size
	return {"Content": {"total": len(rows), "rows": [news_row(n) for n in rows[first:first + size]]}}


def news_row(n):
	row = dict((k, v) for k, v in n.items() if k not in ("uid", "type", "sent_ago"))
	row["FSendTime"] = time.strftime("%Y-%m-%d %H:%M", time.localtime(sent_time(n)))
	return row


@action("wu:User/UpdateUserNewsState")
def update_user_news_state(req):
	for n in news():
		if str(n["Id"]) == str(req.get("Id")):
			n["FState"] = True
			return {"Content": True}
	return {"Content": False}


@action("wu:User/RecordUserToken")
def record_user_token(req):
	"""The push client id (FUserToken) of a user's device: where the push service would send to."""
	u = store.users.get(req.get("FUID"))
	if u is None or not req.get("FUserToken"):
		return {"Content": False}
	u["push_token"] = req["FUserToken"]
	return {"Content": True}
