/*
 * Holds the room server's reply packets, each a public-field holder labelled with its command
 * number. Most of them carry a room id, and several reuse TCPStruct's Auction, AuctionBid and
 * RoomState for the lot, the bid and the room. The history reply reuses TCPRequest.RoomChatPacket
 * for its entries.
 */
package com.talvedex.packet;

import java.util.List;

/**
 * Packets the room server sends, named by their command number in RoomController.
 */
public class TCPResponse {

	// 999
	public static class RESPAuthPacket {
		public long currentTimeMillis;
	}

	// 1000
	public static class RESPEnterRoomPacket {
		public String error;
		public long currentTimeMillis;
	}

	// 1009
	public static class RESPRoomInfoPacket {
		public int rid;
		public TCPStruct.Auction auction;
		public TCPStruct.AuctionBid auctionBid;
		public TCPStruct.RoomState state;
		public int logs;
	}

	// 1011, newest first
	public static class RESPRoomHistoryPacket {
		public int rid;
		/**
		 * Because the list is newest first, its last entry carries the lowest chat index in the
		 * page.
		 */
		public List<TCPRequest.RoomChatPacket> historys;
	}

	// 1012
	public static class RESPRoomBeginPacket {
		public int rid;
		public TCPStruct.Auction first_auction;
	}

	// 1014
	public static class RESPBidReadyPacket {
		public TCPStruct.Auction next_auction;
	}

	// 1006
	public static class RESPBidBeginPacket {
		public int rid;
		public TCPStruct.Auction cur_auction;
		public TCPStruct.AuctionBid cur_bid;
	}

	// 1007
	public static class RESPBidEndPacket {
		public int rid;
		public TCPStruct.Auction cur_auction;
		public TCPStruct.AuctionBid final_bid;
		public TCPStruct.RoomState state;
	}

	// 1008
	public static class RESPBidTimePacket {
		public int rid;
		public int gid;
		public long endTime;
	}

	// 1013
	public static class RESPUserBidPacket {
		public int rid;
		public TCPStruct.AuctionBid bid;
	}

	// 1005, error empty on success; code 7 = 未缴纳保证金
	public static class RESPBidPacket {
		public int rid;
		public String error;
		public int code;
		public double price;
	}

	// 998, code 1 = 去缴纳保证金, 2 = 需重新进入房间
	public static class RESPRoomError {
		public int code;
		public String message;
	}
}
