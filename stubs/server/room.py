# Stands in for the app's backend server, which can't be had: the TCP room server (one JSON packet a line).
import json
import socketserver
import sys
import threading
import time

import store

WAITING_BEGIN = "RoomState_WAITING_BEGIN"
WAITING_BID = "RoomState_WAITING_BID"
BIDDING = "RoomState_BIDDING"
END = "RoomState_END"


def now_ms():
	return int(time.time() * 1000)


class Room(object):
	"""One live topic. Lots are sold in the topic's order; index points at the current one."""

	def __init__(self, topic):
		self.rid = topic["id"]
		self.topic = topic
		self.index = 0
		self.state = WAITING_BEGIN
		self.bid = None      # TCPStruct.AuctionBid of the current lot while it is up
		self.chats = []      # RoomChatPacket dicts, oldest first; index = position + 1
		self.clients = set()

	def lot(self):
		"""TCPStruct.Auction of the current lot, or None when there is none."""
		lots = store.topic_lots(self.topic)
		if self.index >= len(lots):
			return None
		a = lots[self.index]
		return {"gid": a["id"], "pic": a["goods_pic"], "name": a["goodsname"], "author": a["seller_name"],
			"startPrice": a["startprice"], "addPrice": a["addprice"]}

	def info(self):
		"""Content of RESPRoomInfoPacket (1009)."""
		return {"rid": self.rid, "auction": self.lot(), "auctionBid": self.bid, "state": self.state,
			"logs": len(self.chats)}

	def enter(self, client):
		self.clients.add(client)

	def leave(self, client):
		self.clients.discard(client)

	def broadcast(self, command, content):
		for c in list(self.clients):
			c.send(command, content)


rooms = {}   # rid -> Room, one per live topic (type 2)


def load_rooms():
	with store.lock:
		for t in store.topics.values():
			if t["type"] == 2:
				rooms[t["id"]] = Room(t)


class Client(socketserver.StreamRequestHandler):
	def setup(self):
		socketserver.StreamRequestHandler.setup(self)
		self.authed = False
		self.uid = None
		self.room = None
		self.write_lock = threading.Lock()

	def send(self, command, content):
		line = json.dumps({"command": command, "content": content}, ensure_ascii=False) + "\n"
		with self.write_lock:
			try:
				self.wfile.write(line.encode("utf-8"))
				self.wfile.flush()
			except OSError:
				pass

	def handle(self):
		try:
			for raw in self.rfile:
				try:
					packet = json.loads(raw.decode("utf-8"))
					command, content = packet["command"], packet.get("content") or {}
				except (ValueError, KeyError, TypeError):
					sys.stderr.write("room: bad line %r\n" % raw[:200])
					continue
				handler = COMMANDS.get(command)
				if handler is None:
					sys.stderr.write("room: unknown command %r\n" % command)
					continue
				with store.lock:
					handler(self, content)
		except OSError:
			pass
		finally:
			with store.lock:
				self.leave_room()

	def leave_room(self):
		if self.room is not None:
			self.room.leave(self)
			self.room = None


def on_auth(client, content):
	"""REQAuthPacket {uid} -> RESPAuthPacket {currentTimeMillis}."""
	client.authed = True
	client.uid = content.get("uid")
	client.send(999, {"currentTimeMillis": now_ms()})


def on_enter(client, content):
	"""REQEnterRoomPacket {roomId} -> RESPEnterRoomPacket {error, currentTimeMillis}, then 1009 room info."""
	room = rooms.get(content.get("roomId"))
	if not client.authed:
		error = "请先连接认证"
	elif room is None:
		error = "房间不存在"
	else:
		error = ""
	if error:
		client.send(1000, {"error": error, "currentTimeMillis": now_ms()})
		return
	client.leave_room()
	room.enter(client)
	client.room = room
	client.send(1000, {"error": "", "currentTimeMillis": now_ms()})
	client.send(1009, room.info())


def on_exit(client, content):
	"""REQExitRoomPacket {roomId}: leaves the room; no reply."""
	if client.room is not None and client.room.rid == content.get("roomId"):
		client.leave_room()


# Request command -> handler(client, content), called with store.lock held.
COMMANDS = {
	999: on_auth,
	1000: on_enter,
	1001: on_exit,
}


class RoomServer(socketserver.ThreadingTCPServer):
	daemon_threads = True
	allow_reuse_address = True
