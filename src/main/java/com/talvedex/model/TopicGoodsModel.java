/*
 * Links one album id to one auction, holding that AuctionModel inline.
 */
package com.talvedex.model;

public class TopicGoodsModel {
	public int id;
	public int tid;				//专辑ID
	public int gid;				//拍卖id
	public int addtime;
	public AuctionModel auction;	
	public int sign;
}
