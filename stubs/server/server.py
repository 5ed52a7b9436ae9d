# Stands in for the app's backend server, which can't be had: HTTP API on --port, TCP room server on --port + 1.
import argparse
import email
import glob
import importlib
import os
import json
import random
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

import room
import store

from api import *  # noqa: F401,F403 (action registry and reply codes)


@action("CheckMobile")
def check_mobile(req, client):
	if store.user_by_mobile(req.get("mobile")):
		return ERR_REGISTERED, None, "该号码已注册"
	return OK, None, "该号码可以注册"


@action("GetVerificationCode")
def get_verification_code(req, client):
	mobile = req.get("mobile")
	if not mobile:
		return ERR_ACCOUNT, None, "请输入手机号"
	code = "%06d" % random.randrange(1000000)
	store.codes[mobile] = code
	store.verified.discard(mobile)
	sys.stderr.write("sms to %s: %s\n" % (mobile, code))
	return OK, None, "验证码已发送"


@action("VerifyCode")
def verify_code(req, client):
	mobile = req.get("mobile")
	if not req.get("code") or store.codes.get(mobile) != req.get("code"):
		return ERR_CODE, None, "验证码错误"
	store.verified.add(mobile)
	return OK, None, "验证成功"


@action("Register")
def register(req, client):
	mobile = req.get("account")
	if store.user_by_mobile(mobile):
		return ERR_REGISTERED, None, "该号码已注册"
	if mobile not in store.verified:
		return ERR_CODE, None, "请先验证手机号"
	u = store.add_user(mobile, req.get("password"), req.get("name"))
	store.verified.discard(mobile)
	store.sessions[client] = u["id"]
	return OK, store.user_info(u), "注册成功"


@action("LoginRequest")
def login(req, client):
	u = store.user_by_mobile(req.get("account"))
	if u is None or u["password"] != req.get("password"):
		return ERR_ACCOUNT, None, "帐号或密码错误"
	store.sessions[client] = u["id"]
	return OK, store.user_info(u), "登录成功"


@action("ResetPassword")
def reset_password(req, client):
	mobile = req.get("mobile")
	u = store.user_by_mobile(mobile)
	if u is None:
		return ERR_ACCOUNT, None, "该号码还未注册"
	if mobile not in store.verified:
		return ERR_CODE, None, "请先验证手机号"
	u["password"] = req.get("password")
	store.verified.discard(mobile)
	return OK, None, "密码已重置"


@action("EditPassword")
def edit_password(req, client):
	# The request names no user: it is the one logged in on this session.
	u = store.user_of(client)
	if u is None:
		return ERR_LOGIN, None, "请先登录"
	if u["password"] != req.get("oldPassword"):
		return ERR_ACCOUNT, None, "旧密码错误"
	u["password"] = req.get("newPassword")
	return OK, None, "密码修改成功"


@action("GetUserInfo")
def get_user_info(req, client):
	u = store.users.get(req.get("uid") or store.sessions.get(client))
	if u is None:
		return ERR_ACCOUNT, None, "用户不存在"
	return OK, store.user_info(u), ""


class Handler(BaseHTTPRequestHandler):
	def reply(self, status, body, content_type, cookie=None):
		self.send_response(status)
		if cookie:
			self.send_header("Set-Cookie", "sid=%s; Path=/" % cookie)
		self.send_header("Content-Type", content_type)
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def do_POST(self):
		body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
		path = urlparse(self.path).path
		if path.endswith("/App/upload") or path.endswith("/App/upload_auction_img"):
			self.upload(body)
			return
		if "/wu/" in path:
			self.wu(path.split("/wu/", 1)[1].strip("/"), body)
			return
		if "/App/" not in path:
			self.reply(404, b"", "text/plain; charset=utf-8")
			return
		name = path.rsplit("/App/", 1)[1].strip("/")
		# The session is the sid cookie; a client without one gets a new one with the reply.
		sid = dict(c.strip().split("=", 1) for c in (self.headers.get("Cookie") or "").split(";") if "=" in c).get("sid")
		new_sid = None if sid else uuid.uuid4().hex
		handler = ACTIONS.get(name)
		try:
			req = json.loads(body.decode("utf-8") or "{}")
		except ValueError:
			req = None
		if handler is None:
			code, data, message = ERR_ACTION, None, "未知的请求: " + name
		elif not isinstance(req, dict):
			code, data, message = ERR_ACTION, None, "请求格式错误"
		else:
			with store.lock:
				code, data, message = handler(req, sid or new_sid)
		out = {"code": code, "data": None if data is None else json.dumps(data, ensure_ascii=False), "message": message}
		self.reply(200, json.dumps(out, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8", new_sid)

	def wu(self, name, body):
		"""The WU message service (TalvedexApplication.WU_HOST): actions "wu:User/X" answer their own JSON.
		The body is JSON or a form; a handler gets it as a dict and returns the reply object."""
		handler = ACTIONS.get("wu:" + name)
		text = body.decode("utf-8")
		try:
			req = json.loads(text or "{}")
		except ValueError:
			req = dict((k, v[0]) for k, v in parse_qs(text).items())
		if handler is None or not isinstance(req, dict):
			self.reply(404, b"error", "text/plain; charset=utf-8")
			return
		with store.lock:
			out = handler(req)
		self.reply(200, json.dumps(out, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

	def upload(self, body):
		"""A multipart upload (FileUpload): keeps each file part and answers {part name: stored name}."""
		message = email.message_from_bytes(b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n" + body)
		names = {}
		with store.lock:
			for part in message.get_payload() if message.is_multipart() else []:
				field = part.get_param("name", header="content-disposition")
				filename = part.get_filename()
				if field and filename:
					stored = "upload/%d_%s" % (len(store.files) + 1, os.path.basename(filename))
					store.files[stored] = part.get_payload(decode=True)
					names[field] = stored
		code, message_text = (OK, "上传成功") if names else (ERR_ACTION, "没有收到文件")
		out = {"code": code, "data": json.dumps(names), "message": message_text}
		self.reply(200, json.dumps(out, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

	def do_GET(self):
		url = urlparse(self.path)
		if url.path == "/stub/sms":
			with store.lock:
				code = store.codes.get(parse_qs(url.query).get("mobile", [""])[0])
			if code is not None:
				self.reply(200, code.encode("utf-8"), "text/plain; charset=utf-8")
				return
		if url.path.startswith("/Uploads/"):
			with store.lock:
				data = store.files.get(url.path[len("/Uploads/"):])
			if data is not None:
				self.reply(200, data, "application/octet-stream")
				return
		if url.path == "/stub/push":
			# The push client id a user's device recorded (RecordUserToken): where a push to the user would go.
			with store.lock:
				token = store.users.get(parse_qs(url.query).get("uid", [""])[0], {}).get("push_token")
			if token is not None:
				self.reply(200, token.encode("utf-8"), "text/plain; charset=utf-8")
				return
		if url.path.startswith("/download/"):
			# GetVersion's update package: a stand-in file, as no real package can be had.
			with store.lock:
				names = [v["file"] for v in store.extra.get("versions", [])]
			if url.path[len("/download/"):] in names:
				self.reply(200, b"stand-in update package " + url.path.encode("utf-8"), "application/vnd.android.package-archive")
				return
		self.reply(404, b"", "text/plain; charset=utf-8")


def main():
	parser = argparse.ArgumentParser(description="Stand-in for the app's backend server.")
	parser.add_argument("--port", type=int, default=7778)
	args = parser.parse_args()
	store.address = "127.0.0.1:%d" % args.port

	here = os.path.dirname(os.path.abspath(__file__))
	sys.path.insert(0, here)
	for module in sorted(glob.glob(os.path.join(here, "actions_*.py"))):
		importlib.import_module(os.path.basename(module)[:-3])
	store.load()
	room.load_rooms()
	http_server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
	http_server.daemon_threads = True
	room_server = room.RoomServer(("127.0.0.1", args.port + 1), room.Client)
	threading.Thread(target=room_server.serve_forever, daemon=True).start()
	print("stub server ready on %d" % args.port, flush=True)
	try:
		http_server.serve_forever()
	except KeyboardInterrupt:
		pass
	finally:
		room_server.shutdown()
		http_server.server_close()
		room_server.server_close()


if __name__ == "__main__":
	main()
