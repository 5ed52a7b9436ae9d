package com.talvedex.model;

/**
 * Album record with public fields set directly. The num_ fields are counts, and seller_id and
 * seller_name identify the seller, as in AuctionModel.
 */
public class TopicModel {
	public int id;
	public String title;             //标题
	public String stitle;            //子标题
	public String brief;          	 //简介
	public String banner;            //封面
	public String content;        	 //详细描述
	public int starttime;  			 //开始时间
	public int endtime;  			 //结束时间
	public int addtime;		         //添加时间
	public int state;
	public int num_bail;  			 //保证金数量
	public int seller_id; 			 //卖家ID
	public String seller_name;     	 //卖家名称
	public String remark;        	 //备注
	public int num_auction_log;	     //竞拍出价数目
	public int type;	             //拍卖类型
	public int flag;	             //专辑标签
	public int num_auctions;  		 //拍品数目
}
