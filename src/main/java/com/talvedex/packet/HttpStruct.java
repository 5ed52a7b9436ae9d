/*
 * Groups plain data types, each a nested static class of public fields with almost no logic.
 * Auction nests AuctionAtt, Attr and AuctionAlbums, while AuctionDetail, TopicAuctionsData,
 * FocusInfo and ShareInfo wrap Auction or Topic objects. Only three members carry behaviour:
 * UserExtand.verify, AuctionAlbums.createAuctionPic, and AddressInfo, which can be cloned, diffed
 * field by field into a map of changed values, and written to and read from a Parcel.
 */
package com.talvedex.packet;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * Only an enclosing name: it has no fields or methods of its own, and every member is a static
 * nested class.
 */
public class HttpStruct {

	public static class UserInfo {
		/**
		 * The two values defined for sex; no other number has a named meaning in this code.
		 */
		public static final int SEX_MAN = 1;
		public static final int SEX_WOMAN = 2;

		public String id;
		public String name;			//昵称
		public String realname;		//真实姓名
		public int sex;
		public long birthday;		//生日，秒
		public String tel;
		public String mail;
		public String mobile;		//注册手机号
		public String head;			//头像
		public int isVip;
	}

	public static class Version implements Serializable {
		public int version;			//版本号，与versionCode比较
		public String log;			//更新说明
		public String update_url;	//apk下载地址
	}

	/**
	 * type: 1 专场, 2 拍卖会. Times are seconds.
	 */
	public static class Topic implements Serializable {
		public int id;
		public int type;
		public String title;
		public String brief;			//简介
		public String banner;			//封面
		public String logo;
		public String content;			//详细描述
		/**
		 * Seconds held in an int, unlike UserInfo.birthday, which is a long.
		 */
		public int starttime;
		public int endtime;
		public int num_bail;			//保证金数量
		public int num_auction_log;		//竞拍出价数目
		public int seller_id;
		public String seller_name;
		public double bailprice;		//保证金
	}

	/**
	 * Times are seconds, 0 when not set.
	 */
	public static class Auction implements Serializable {
		public int id;
		public int gid;					//专场拍品的拍品id
		public int tid;					//专场拍品的专场id
		public int owner_tid;			//所属专场，0 不属于专场
		public int cid;					//分类
		public String goodsname;
		public String goods_pic;
		public String detailpage;		//详情图片，以|分隔
		public double nowprice;
		public double startprice;
		public double addprice;
		public double keepprice;		//保留价，0 无
		public double marketprice;
		public double bailprice;		//保证金
		public int starttime;
		public int endtime;
		public int auctioncount;		//出价次数
		public int num_bail;			//报名人数
		public int hit;					//围观人数
		public int status;				//审核：1 审核中，2 通过，3 未通过
		public int state;				//1 等待开始，2 竞拍中，3 已拍得，4 未拍得，0 已结束
		public int seller_id;
		public String seller_name;
		public AuctionAtt detail;
		public List<AuctionAlbums> albums;

		/**
		 * Returns state unchanged, so its result uses the codes documented on state, not Topic's
		 * type codes.
		 */
		public int getAuctionType() {
			return state;
		}
	}

	public static class AuctionAtt implements Serializable {
		public String content;			//描述
		public double freight;			//运费
		public List<Attr> attr;
	}

	public static class Attr implements Serializable {
		public String name;
		public String value;
	}

	public static class AuctionAlbums implements Serializable {
		public String patch;			//缩略图
		public String origin;			//原图

		/**
		 * Uses one picture as both thumbnail and original. For example, createAuctionPic("a.jpg")
		 * gives patch = origin = "a.jpg".
		 */
		public static AuctionAlbums createAuctionPic(String pic) {
			AuctionAlbums albums = new AuctionAlbums();
			albums.patch = pic;
			albums.origin = pic;
			return albums;
		}
	}

	public static class AuctionLog {
		public double bidprice;
		public String buyer_name;
		public String buyer_token;		//拍卖会号牌
	}

	public static class AuctionDetail {
		public Auction auction;
		public boolean is_att;			//已关注
		public boolean is_pay_bail;		//已缴纳保证金
		public boolean belong_room;
		public int owner_tid;
		public List<AuctionLog> auction_log;
	}

	public static class TopicAuctionsData {
		public List<Auction> auctions;
		public boolean is_att;
		public boolean is_pay_bail;
	}

	/**
	 * type: 1 拍品 (auction), 2 专场 (topic); pid is their id.
	 */
	public static class FocusInfo {
		public int id;
		public int pid;
		public int type;
		public Auction auction;
		public Topic topic;
	}

	public static class OrderInfo {
		public int id;
		public String ordersn;			//订单编号
		public int state;
		public int addtime;
		public double amount;			//金额
		public double price;			//成交价
		public String object_name;
		public String object_image;
		public AddressInfo address;		//收货地址，未选择时为 null
	}

	public static class IndexAd {
		public String img;
		public String url;				//http…, auction:id, topic:id, room:id
		public String title;
	}

	public static class SystemMessage {
		public String content;
		public int addtime;
	}

	public static class ShareInfo implements Serializable {
		public Auction auction;
		public Topic topic;
	}

	/**
	 * account_type: 1 个人, 2 企业.
	 */
	public static class UserExtand {
		public int uid;
		public int account_type;
		public String per_name;
		public String per_contact;
		public String per_ic;
		public String per_positive_pic;
		public String per_negative_pic;
		public String com_name;
		public String com_contact;
		public String com_phone;
		public String com_business_no;
		public String com_legal_represent;
		public String com_business_pic;
		public String com_tax_pic;
		public String com_org_pic;
		public String addr_detail;

		/**
		 * 所选类型的每一项资料都已填写
		 */
		public boolean verify() {
			// A personal account needs name, contact, ic, address and both ID pictures.
			// TextUtils.isEmpty counts null and "" alike as missing.
			if (account_type == 1) {
				return !TextUtils.isEmpty(per_name) && !TextUtils.isEmpty(per_contact)
						&& !TextUtils.isEmpty(per_ic) && !TextUtils.isEmpty(addr_detail)
						&& !TextUtils.isEmpty(per_positive_pic) && !TextUtils.isEmpty(per_negative_pic);
			} else if (account_type == 2) {
				// A company account needs the five com_ text fields, the address and all three
				// pictures; addr_detail is the only field both types check.
				return !TextUtils.isEmpty(com_name) && !TextUtils.isEmpty(com_contact)
						&& !TextUtils.isEmpty(com_phone) && !TextUtils.isEmpty(com_business_no)
						&& !TextUtils.isEmpty(com_legal_represent) && !TextUtils.isEmpty(addr_detail)
						&& !TextUtils.isEmpty(com_business_pic) && !TextUtils.isEmpty(com_tax_pic)
						&& !TextUtils.isEmpty(com_org_pic);
			}
			// Reached for any account_type other than 1 or 2, including the default 0, so such an
			// object never passes.
			return false;
		}
	}

	/**
	 * province, city, district: cs_district ids. def 1 = 默认地址.
	 */
	public static class AddressInfo implements Parcelable, Cloneable {
		public int id;
		public String reciver;			//收货人
		public String phoneno;
		public String postcode;
		public int province;
		public int city;
		public int district;
		public String address;			//详细地址
		public String memo;
		public int def;

		/**
		 * Shallow copy from Object.clone. The ints are copied and the String fields point at the
		 * same immutable strings, so assigning a field on the copy leaves the original unchanged.
		 */
		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

		/**
		 * The fields changed from original to edited, by name.
		 */
		public static HashMap<String, String> getChangeMap(AddressInfo original, AddressInfo edited) {
			// Keeps only the fields that differ, each mapped to the edited value; id and def are
			// never compared. For example, original city 10 and edited city 12, with the rest
			// equal, gives {"city":"12"}. Equal objects give an empty map, and a string cleared to
			// null is put as a null value. Neither argument may be null.
			HashMap<String, String> map = new HashMap<String, String>();
			if (!TextUtils.equals(original.reciver, edited.reciver))
				map.put("reciver", edited.reciver);
			if (!TextUtils.equals(original.phoneno, edited.phoneno))
				map.put("phoneno", edited.phoneno);
			if (!TextUtils.equals(original.postcode, edited.postcode))
				map.put("postcode", edited.postcode);
			// Region ids are compared as ints and stored as decimal strings, such as 12 becoming
			// "12".
			if (original.province != edited.province)
				map.put("province", String.valueOf(edited.province));
			if (original.city != edited.city)
				map.put("city", String.valueOf(edited.city));
			if (original.district != edited.district)
				map.put("district", String.valueOf(edited.district));
			if (!TextUtils.equals(original.address, edited.address))
				map.put("address", edited.address);
			if (!TextUtils.equals(original.memo, edited.memo))
				map.put("memo", edited.memo);
			return map;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Parcel keeps no field names, so this write order must match the read order in
			// CREATOR exactly. Adding or moving a field means changing both places.
			dest.writeInt(id);
			dest.writeString(reciver);
			dest.writeString(phoneno);
			dest.writeString(postcode);
			dest.writeInt(province);
			dest.writeInt(city);
			dest.writeInt(district);
			dest.writeString(address);
			dest.writeString(memo);
			dest.writeInt(def);
		}

		public static final Parcelable.Creator<AddressInfo> CREATOR = new Parcelable.Creator<AddressInfo>() {
			@Override
			public AddressInfo createFromParcel(Parcel in) {
				AddressInfo info = new AddressInfo();
				// Reads back in the same order writeToParcel used: int, three strings, three ints,
				// two strings, int.
				info.id = in.readInt();
				info.reciver = in.readString();
				info.phoneno = in.readString();
				info.postcode = in.readString();
				info.province = in.readInt();
				info.city = in.readInt();
				info.district = in.readInt();
				info.address = in.readString();
				info.memo = in.readString();
				info.def = in.readInt();
				return info;
			}

			@Override
			public AddressInfo[] newArray(int size) {
				return new AddressInfo[size];
			}
		};
	}
}
