# Stands in for the app's backend server, which can't be had: third-party sign-in (WeChat type 1, QQ type 2)
# and its binding to a mobile, and the articles (user agreement and the like).
import store
from api import OK, ERR_ACTION, ERR_REGISTERED, ERR_CODE, ERR_ACCOUNT, action

ERR_NOT_BOUND = -2     # ThirdLogin: no user has this third-party account yet (Login then opens Register)


def thirds():
	"""Third-party accounts bound to users: {"type", "uuid", "uid"}, seeded under "thirds"."""
	return store.extra.setdefault("thirds", [])


def bind(kind, uuid, uid):
	for t in thirds():
		if t["type"] == kind and t["uuid"] == uuid:
			t["uid"] = uid
			return
	thirds().append({"type": kind, "uuid": uuid, "uid": uid})


@action("ThirdLogin")
def third_login(req, client):
	for t in thirds():
		if t["type"] == req.get("type") and t["uuid"] == req.get("uuid"):
			u = store.users.get(str(t["uid"]))
			if u is not None:
				store.sessions[client] = u["id"]
				return OK, store.user_info(u), "登录成功"
	return ERR_NOT_BOUND, None, "该帐号还未绑定手机号"


@action("RegisterWithThird")
def register_with_third(req, client):
	mobile = req.get("mobile")
	if store.user_by_mobile(mobile):
		return ERR_REGISTERED, None, "该号码已注册"
	if mobile not in store.verified:
		return ERR_CODE, None, "请先验证手机号"
	if not req.get("thirdUUID") or req.get("thirdType") not in (1, 2):
		return ERR_ACCOUNT, None, "第三方帐号无效"
	info = req.get("thirdInfos") or {}
	# Login sends sex "0" for a woman and "1" otherwise; UserInfo keeps 1 (man) and 2 (woman).
	u = store.add_user(mobile, req.get("password"), info.get("name"), info.get("realname") or "",
		info.get("head") or "", 2 if info.get("sex") == "0" else 1)
	store.verified.discard(mobile)
	bind(req["thirdType"], req["thirdUUID"], u["id"])
	store.sessions[client] = u["id"]
	return OK, store.user_info(u), "注册成功"


@action("BindWithThird")
def bind_with_third(req, client):
	mobile = req.get("mobile")
	u = store.user_by_mobile(mobile)
	if u is None:
		return ERR_ACCOUNT, None, "该号码还未注册"
	if mobile not in store.verified:
		return ERR_CODE, None, "请先验证手机号"
	if not req.get("thirdUUID") or req.get("thirdType") not in (1, 2):
		return ERR_ACCOUNT, None, "第三方帐号无效"
	store.verified.discard(mobile)
	bind(req["thirdType"], req["thirdUUID"], u["id"])
	store.sessions[client] = u["id"]
	return OK, store.user_info(u), "绑定成功"


@action("GetArticle")
def get_article(req, client):
	for a in store.extra.get("articles", []):
		if a["key"] == req.get("key"):
			return OK, a["content"], ""
	return ERR_ACTION, None, "文章不存在"
