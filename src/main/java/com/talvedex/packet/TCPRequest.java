package com.talvedex.packet;

/**
 * Packets the client sends to the room server. RoomChatPacket is also received (command 102).
 */
public class TCPRequest {

	public static class REQAuthPacket {
		public String uid;
	}

	public static class REQEnterRoomPacket {
		public int roomId;
	}

	public static class REQExitRoomPacket {
		public int roomId;
	}

	public static class REQBidPacket {
		public int rid;
		public int gid;
		public double price;
	}

	/**
	 * start 0 asks for the newest messages, otherwise the index to page back from.
	 */
	public static class REQRoomHistoryPacket {
		public int rid;
		public int start;
		public int num;
	}

	/**
	 * 聊天消息。userId "room" marks a system message.
	 */
	public static class RoomChatPacket {
		public int roomId;
		public String message;
		public String uname;
		public String userId;
		public int isVip;
		public int index;		// 1-based position in the room's chat log
		public int roomstate;
		public int isBid;
		public String head;
		public String nickname;
	}
}
