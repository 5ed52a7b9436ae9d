/*
 * Groups data types for the live auction room. RoomState lists its four phases, from waiting for
 * the sale to start until it ends. AuctionBid holds the current bidder, price and countdowns for
 * the item being bid on. Auction holds an item's fixed details and pricing. Both classes are
 * public fields only, and gid ties a bid to its item.
 */
package com.talvedex.packet;

public class TCPStruct {
	public enum RoomState{
		RoomState_WAITING_BEGIN,	//正在等待拍卖会开始
		RoomState_WAITING_BID,	//正在等待，但标的物变化为竞拍状态
		RoomState_BIDDING,		//正在竞拍标的物
		RoomState_END,		//拍卖会结束以后的状态
		
	}
	public static class AuctionBid {		//标的物正在竞拍中的id结构体。
	    public String currentUname;         //                                /*拍卖会当前竞拍人*/
	    public String currentUid;         //                                /*拍卖会当前竞拍人id*/
	    public double currentPrice;               //                             /*拍卖会价位*/
	    public long endTime;                   //                             /*距离结束的停止秒数*/
	    public long startBidTime;                   //                             /*距离开始竞拍的停止秒数*/
	    public int gid;                    //                              /*标的物ID*/
	    public int isBiding;                           //                 /*拍卖会状态信息*/
	}
	
	public static class Auction { 	// 标的物基本信息
		public int gid;                    //                              /*标的物ID*/
	    public String pic;        //                                 /*标的物简单图片地址，用于列表左侧头像*/
	    public String name;               // /* 标的物名字*/
	    public String author;                   //                             /*提供者*/
	    public double startPrice;               //                           /*起拍价格*/
	    public double addPrice;               //                           /*加价幅度*/
	};
}
