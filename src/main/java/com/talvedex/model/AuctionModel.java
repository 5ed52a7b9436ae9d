/*
 * Plain data holder for one auction item: its start, current, step, bail, market and keep prices,
 * its times stored as ints, status fields, picture, author and seller. It has no behaviour.
 */
package com.talvedex.model;

public class AuctionModel {
    public int id;
    public int cid;
    public String sn;
    public int starttime;
    public int endtime;
    public int logtime;
    public int addsecond;
    public String goodsname;
    public String remark;
    public double bail;
    public double nowprice;
    public double startprice;
    public double addprice;
    public String goods_pic;
    public double marketprice;
    public String author;
    public int auctioncount;
    public double keepprice;
    public int status;
    public int num_bail;
    public int ordertime; //下单时间
    public int seller_id; //卖家id
    public String seller_name; //卖家名称
	public int state;
}
