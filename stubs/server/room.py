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


# Seconds between the room's steps, per topic (seed key "room_timings": {"topic", "ready", "wait", "lot", "extend"}):
# ready = from the room's begin (1012) or a lot's end (1007) to the next lot made ready (1014); wait = from 1014 to
# bidding open (1006); lot = how long bidding runs; extend = an accepted bid leaves at least this long to bid.
TIMING = {"ready": 10, "wait": 20, "lot": 60, "extend": 30}


class Room(object):
	"""One live topic. Lots are sold in the topic's order; index points at the current one. The room begins once
	its topic's start time has come and someone is in it, then runs through its lots on its own clock."""

	def __init__(self, topic):
		self.rid = topic["id"]
		self.topic = topic
		self.index = 0
		self.state = WAITING_BEGIN
		self.bid = None      # TCPStruct.AuctionBid of the current lot while it is up
		self.chats = []      # RoomChatPacket dicts, oldest first; index = position + 1
		self.clients = set()
		self.next = None     # (time in seconds, step) the room takes next
		self.timing = dict(TIMING)
		for t in store.extra.get("room_timings", []):
			if t["topic"] == self.rid:
				self.timing.update(t)
		for c in store.extra.get("room_chats", []):
			if c["roomId"] == self.rid:
				self.add_chat(str(c["userId"]), c["message"], 0)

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

	def add_chat(self, uid, message, is_bid):
		"""Numbers a message of user uid, keeps it and returns it (RoomChatPacket)."""
		u = store.users.get(uid, {})
		chat = {"roomId": self.rid, "message": message, "uname": store.name_of(uid), "userId": uid,
			"isVip": u.get("isVip", 0), "index": len(self.chats) + 1, "roomstate": 0, "isBid": is_bid,
			"head": u.get("head", ""), "nickname": store.name_of(uid)}
		self.chats.append(chat)
		return chat

	def tick(self):
		now = time.time()
		if self.next is None:
			if self.state == WAITING_BEGIN and self.clients and now >= self.topic["starttime"]:
				self.begin()
		elif now >= self.next[0]:
			step = self.next[1]
			self.next = None
			step()

	def begin(self):
		if self.lot() is None:
			self.state = END
			return
		self.broadcast(1012, {"rid": self.rid, "first_auction": self.lot()})
		self.next = (time.time() + self.timing["ready"], self.ready_lot)

	def ready_lot(self):
		self.state = WAITING_BID
		self.bid = None
		self.broadcast(1014, {"next_auction": self.lot()})
		self.next = (time.time() + self.timing["wait"], self.open_bidding)

	def open_bidding(self):
		now = now_ms()
		a = store.auctions[self.lot()["gid"]]
		self.state = BIDDING
		self.bid = {"currentUname": "", "currentUid": "0", "currentPrice": 0, "endTime": now + int(self.timing["lot"] * 1000),
			"startBidTime": now, "gid": a["id"], "isBiding": 1}
		a["starttime"], a["endtime"] = now // 1000, self.bid["endTime"] // 1000
		self.broadcast(1006, {"rid": self.rid, "cur_auction": self.lot(), "cur_bid": self.bid})
		self.next = (self.bid["endTime"] / 1000.0, self.end_lot)

	def end_lot(self):
		"""Bidding closes: the leader, if any, has bought the lot; otherwise it is unsold."""
		a = store.auctions[self.bid["gid"]]
		a["endtime"] = now_ms() // 1000
		self.bid["isBiding"] = 0
		self.state = WAITING_BID if self.index + 1 < len(store.topic_lots(self.topic)) else END
		self.broadcast(1007, {"rid": self.rid, "cur_auction": self.lot(), "final_bid": self.bid, "state": self.state})
		if self.state == WAITING_BID:
			self.next = (time.time() + self.timing["ready"], self.next_lot)

	def next_lot(self):
		self.index += 1
		self.ready_lot()

	def refuse_bid(self, uid, gid, price):
		"""Why user uid may not bid price on lot gid now: (error, code), or ("", 0). Code 7: bail not paid."""
		if self.state != BIDDING or gid != self.bid["gid"]:
			return "该拍品不在竞拍中", 1
		a = store.auctions[gid]
		if str(a["seller_id"]) == uid:
			return "卖家不能参与竞价", 3
		if not store.bail_paid(uid, a):
			return "尚未缴纳保证金", 7
		lowest = self.bid["currentPrice"] + a["addprice"] if self.bid["currentUid"] != "0" else a["startprice"]
		if price < lowest:
			return "出价不能低于￥%.2f" % lowest, 2
		return "", 0

	def take_bid(self, uid, price):
		"""An accepted bid leads: everyone sees it (1013), the end time moves out to leave the extend time
		(1008), and it is logged in the chat as a bid message."""
		now = now_ms()
		gid = self.bid["gid"]
		store.bids.setdefault(gid, []).append({"uid": uid, "price": price, "time": now // 1000})
		self.bid.update(currentUid=uid, currentUname=store.name_of(uid), currentPrice=price)
		self.broadcast(1013, {"rid": self.rid, "bid": self.bid})
		end = now + int(self.timing["extend"] * 1000)
		if end > self.bid["endTime"]:
			self.bid["endTime"] = end
			store.auctions[gid]["endtime"] = end // 1000
			self.next = (end / 1000.0, self.end_lot)
			self.broadcast(1008, {"rid": self.rid, "gid": gid, "endTime": end})
		self.broadcast(102, self.add_chat(uid, "出价￥%.2f" % price, 1))


rooms = {}   # rid -> Room, one per live topic (type 2)


def load_rooms():
	with store.lock:
		for t in store.topics.values():
			if t["type"] == 2:
				rooms[t["id"]] = Room(t)
	threading.Thread(target=run_clock, daemon=True).start()


def run_clock():
	"""The rooms' clock: every room takes its steps when their time comes."""
	while True:
		time.sleep(0.05)
		with store.lock:
			for room in rooms.values():
				room.tick()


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


def in_room(client, rid):
	"""The room rid when the client is in it; otherwise it is told to enter again (998, code 2)."""
	if client.room is None or client.room.rid != rid:
		client.send(998, {"code": 2, "message": "您不在该拍卖房间中"})
		return None
	return client.room


def on_chat(client, content):
	"""RoomChatPacket {roomId, message}: numbered, kept and sent to everyone in the room (102)."""
	room = in_room(client, content.get("roomId"))
	if room is not None:
		room.broadcast(102, room.add_chat(client.uid, content.get("message") or "", 0))


def on_history(client, content):
	"""REQRoomHistoryPacket {rid, start, num} -> RESPRoomHistoryPacket {rid, historys}: up to num messages
	from index start (0: the newest) back, newest first."""
	room = in_room(client, content.get("rid"))
	if room is None:
		return
	start = content.get("start") or 0
	end = len(room.chats) if start <= 0 else min(start, len(room.chats))
	page = room.chats[max(0, end - (content.get("num") or 10)):end]
	client.send(1011, {"rid": room.rid, "historys": page[::-1]})


def on_bid(client, content):
	"""REQBidPacket {rid, gid, price} -> RESPBidPacket {rid, error, code, price}; an accepted bid goes on to
	everyone in the room."""
	room = in_room(client, content.get("rid"))
	if room is None:
		return
	price = content.get("price") or 0
	error, code = room.refuse_bid(client.uid, content.get("gid"), price)
	client.send(1005, {"rid": room.rid, "error": error, "code": code, "price": price})
	if not error:
		room.take_bid(client.uid, price)


# Request command -> handler(client, content), called with store.lock held.
COMMANDS = {
	999: on_auth,
	1000: on_enter,
	1001: on_exit,
	102: on_chat,
	1005: on_bid,
	1011: on_history,
}


class RoomServer(socketserver.ThreadingTCPServer):
	daemon_threads = True
	allow_reuse_address = True
