/*
 * Request packets for the app's server calls, one nested class per call, grouped by area: account,
 * profile, content, topics, auctions, focus, orders and addresses. Each constructor sets action to
 * the call's server path, and the public fields hold the call's arguments. A class that overrides
 * getResponseType gives the type the reply's data is read as; OrderDetailActivity passes that type
 * to response.getData. Some classes fill their fields through methods that also pick an option
 * string, so one class serves several operations.
 */
package com.talvedex.packet;

import com.google.gson.reflect.TypeToken;
import com.lanvibex.http.HttpRequestPacket;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

	/*************************** 帐号 ***************************/

	public static class LoginRequest extends HttpRequestPacket {
		/**
		 * Set by the caller after construction; the constructor fixes only the path.
		 */
		public String account;
		public String password;

		public LoginRequest() {
			action = "/App/LoginRequest";
		}

		@Override
		public Type getResponseType() {
			// A login reply is read as one UserInfo, like the other account calls that return the
			// user.
			return HttpStruct.UserInfo.class;
		}
	}

	/**
	 * type: 1 微信, 2 QQ. info is null on the automatic login.
	 */
	public static class ThirdLogin extends HttpRequestPacket {
		public String uuid;
		public int type;
		public Map<String, String> info;

		public ThirdLogin(String uuid, int type, Map<String, String> info) {
			action = "/App/ThirdLogin";
			this.uuid = uuid;
			this.type = type;
			this.info = info;
		}

		@Override
		public Type getResponseType() {
			return HttpStruct.UserInfo.class;
		}
	}

	public static class Register extends HttpRequestPacket {
		public String account;		//手机号
		public String name;
		public String password;

		public Register() {
			action = "/App/Register";
		}

		@Override
		public Type getResponseType() {
			return HttpStruct.UserInfo.class;
		}
	}

	public static class RegisterWithThird extends HttpRequestPacket {
		/**
		 * All fields are filled after construction; unlike ThirdLogin, nothing is passed to the
		 * constructor.
		 */
		public String mobile;
		public String password;
		public int thirdType;
		public String thirdUUID;
		public Map<String, String> thirdInfos;

		public RegisterWithThird() {
			action = "/App/RegisterWithThird";
		}

		@Override
		public Type getResponseType() {
			return HttpStruct.UserInfo.class;
		}
	}

	public static class BindWithThird extends HttpRequestPacket {
		public String mobile;
		public String thirdUUID;
		public int thirdType;

		public BindWithThird() {
			action = "/App/BindWithThird";
		}

		@Override
		public Type getResponseType() {
			return HttpStruct.UserInfo.class;
		}
	}

	/**
	 * code 0: 未注册, -2: 已注册
	 */
	public static class CheckMobile extends HttpRequestPacket {
		public String mobile;

		public CheckMobile(String mobile) {
			action = "/App/CheckMobile";
			this.mobile = mobile;
		}
	}

	public static class GetVerificationCode extends HttpRequestPacket {
		/**
		 * Neither this call nor the others up to EditPassword overrides getResponseType, so they
		 * use the base packet's default.
		 */
		public String mobile;

		public GetVerificationCode(String mobile) {
			action = "/App/GetVerificationCode";
			this.mobile = mobile;
		}
	}

	public static class VerifyCode extends HttpRequestPacket {
		public String mobile;
		public String code;

		public VerifyCode(String mobile, String code) {
			action = "/App/VerifyCode";
			this.mobile = mobile;
			this.code = code;
		}
	}

	public static class ResetPassword extends HttpRequestPacket {
		public String mobile;
		public String password;

		public ResetPassword(String mobile, String password) {
			action = "/App/ResetPassword";
			this.mobile = mobile;
			this.password = password;
		}
	}

	public static class EditPassword extends HttpRequestPacket {
		public String oldPassword;
		public String newPassword;

		public EditPassword(String oldPassword, String newPassword) {
			action = "/App/EditPassword";
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
		}
	}

	/*************************** 用户资料 ***************************/

	public static class GetUserInfo extends HttpRequestPacket {
		/**
		 * uid and uname are strings here, while GetUserAuctions takes uid as an int.
		 */
		public String uid;
		public String uname;
		public int isvip;

		public GetUserInfo(String uid, String uname, int isvip) {
			action = "/App/GetUserInfo";
			this.uid = uid;
			this.uname = uname;
			this.isvip = isvip;
		}

		@Override
		public Type getResponseType() {
			return HttpStruct.UserInfo.class;
		}
	}

	/**
	 * info holds only the changed fields: name, realname, sex, birthday, tel, mail.
	 */
	public static class EditUserInfo extends HttpRequestPacket {
		/**
		 * Starts empty, so callers can put the changed fields straight in without making a map.
		 */
		public Map<String, String> info = new HashMap<String, String>();

		public EditUserInfo() {
			action = "/App/EditUserInfo";
		}
	}

	public static class VerificationUser extends HttpRequestPacket {
		public HttpStruct.UserExtand userExtand;

		public VerificationUser(HttpStruct.UserExtand userExtand) {
			action = "/App/VerificationUser";
			this.userExtand = userExtand;
		}
	}

	/*************************** 内容 ***************************/

	public static class GetArticle extends HttpRequestPacket {
		public String key;

		public GetArticle(String key) {
			action = "/App/GetArticle";
			this.key = key;
		}

		@Override
		public Type getResponseType() {
			// The article comes back as one string, not as a struct.
			return String.class;
		}
	}

	public static class GetVersion extends HttpRequestPacket {
		public GetVersion() {
			action = "/App/GetVersion";
		}

		@Override
		public Type getResponseType() {
			return HttpStruct.Version.class;
		}
	}

	public static class GetAds extends HttpRequestPacket {
		public GetAds() {
			action = "/App/GetAds";
		}

		@Override
		public Type getResponseType() {
			// A generic list type needs a TypeToken subclass, because ArrayList.class alone would
			// lose the element type to erasure. Each list reply in this class is declared this
			// way.
			return new TypeToken<ArrayList<HttpStruct.IndexAd>>() {}.getType();
		}
	}

	public static class SendSuggest extends HttpRequestPacket {
		public String content;

		public SendSuggest(String content) {
			action = "/App/SendSuggest";
			this.content = content;
		}
	}

	public static class GetSystemMessageList extends HttpRequestPacket {
		/**
		 * The page is sent as given; only GetTopicList and GetOrderList name their first page, 0.
		 */
		public int page;

		public GetSystemMessageList(int page) {
			action = "/App/GetSystemMessageList";
			this.page = page;
		}

		@Override
		public Type getResponseType() {
			return new TypeToken<ArrayList<HttpStruct.SystemMessage>>() {}.getType();
		}
	}

	/*************************** 专场 ***************************/

	public static class GetTopic extends HttpRequestPacket {
		public int id;

		public GetTopic(int id) {
			action = "/App/GetTopic";
			this.id = id;
		}

		@Override
		public Type getResponseType() {
			return HttpStruct.Topic.class;
		}
	}

	/**
	 * Unlike GetTopic, which reads one Topic by id, this reads a list of Topic for the tid.
	 */
	public static class GetTopicid extends HttpRequestPacket {
		public int tid;

		public GetTopicid(int tid) {
			action = "/App/GetTopicid";
			this.tid = tid;
		}

		@Override
		public Type getResponseType() {
			return new TypeToken<ArrayList<HttpStruct.Topic>>() {}.getType();
		}
	}

	/**
	 * category: 1 专场, 2 拍卖会; type: 状态, 0 全部. page from 0.
	 */
	public static class GetTopicList extends HttpRequestPacket {
		public int category;
		public int type;
		public int page;

		public GetTopicList(int category) {
			// Defaults to type 0 (all states) and page 0, the first page.
			this(category, 0, 0);
		}

		public GetTopicList(int category, int type, int page) {
			action = "/App/GetTopicList";
			this.category = category;
			this.type = type;
			this.page = page;
		}

		@Override
		public Type getResponseType() {
			return new TypeToken<ArrayList<HttpStruct.Topic>>() {}.getType();
		}
	}

	public static class GetTopicList1 extends HttpRequestPacket {
		/**
		 * Has no category field, unlike GetTopicList, and takes type before page.
		 */
		public int type;
		public int page;

		public GetTopicList1(int type, int page) {
			action = "/App/GetTopicList1";
			this.type = type;
			this.page = page;
		}

		@Override
		public Type getResponseType() {
			return new TypeToken<ArrayList<HttpStruct.Topic>>() {}.getType();
		}
	}

	public static class GetTopicAuctions extends HttpRequestPacket {
		public int tid;

		public GetTopicAuctions(int tid) {
			action = "/App/GetTopicAuctions";
			this.tid = tid;
		}

		@Override
		public Type getResponseType() {
			// The reply is one TopicAuctionsData object, not a list.
			return HttpStruct.TopicAuctionsData.class;
		}
	}

	public static class GetTopicAuctionsBySort extends HttpRequestPacket {
		public int cid;
		public String key;
		public int page;

		public GetTopicAuctionsBySort(int cid, String key, int page) {
			action = "/App/GetTopicAuctionsBySort";
			this.cid = cid;
			this.key = key;
			this.page = page;
		}

		@Override
		public Type getResponseType() {
			return new TypeToken<ArrayList<HttpStruct.Auction>>() {}.getType();
		}
	}

	public static class GetTopicNameByKey extends HttpRequestPacket {
		public String key;

		public GetTopicNameByKey(String key) {
			action = "/App/GetTopicNameByKey";
			this.key = key;
		}

		@Override
		public Type getResponseType() {
			// The reply is read as a list of Auction.
			return new TypeToken<ArrayList<HttpStruct.Auction>>() {}.getType();
		}
	}

	public static class CreateTopicAuction extends HttpRequestPacket {
		/**
		 * Does not override getResponseType, so the reply is read with the base packet's default.
		 */
		public int tid;
		public HttpStruct.Auction auction;

		public CreateTopicAuction(int tid, HttpStruct.Auction auction) {
			action = "/App/CreateTopicAuction";
			this.tid = tid;
			this.auction = auction;
		}
	}

	/*************************** 拍品 ***************************/

	public static class GetAuctionList extends HttpRequestPacket {
		public int type;
		public int page;

		public GetAuctionList(int type, int page) {
			action = "/App/GetAuctionList";
			this.type = type;
			this.page = page;
		}

		@Override
		public Type getResponseType() {
			return new TypeToken<ArrayList<HttpStruct.Auction>>() {}.getType();
		}
	}

	/**
	 * minDate, maxDate: seconds, 0 不限.
	 */
	public static class AuctionFilter extends HttpRequestPacket {
		public String key;
		public String spjg_key;
		public int minDate;
		public int maxDate;
		public int page;

		/**
		 * Sets only the path; key, spjg_key, the dates and page are filled by the caller, and
		 * dates left at 0 mean no limit.
		 */
		public AuctionFilter() {
			action = "/App/AuctionFilter";
		}

		@Override
		public Type getResponseType() {
			return new TypeToken<ArrayList<HttpStruct.Auction>>() {}.getType();
		}
	}

	public static class GetGoodAuction extends HttpRequestPacket {
		public int page;

		public GetGoodAuction(int page) {
			action = "/App/GetGoodAuction";
			this.page = page;
		}

		@Override
		public Type getResponseType() {
			return new TypeToken<ArrayList<HttpStruct.Auction>>() {}.getType();
		}
	}

	public static class GetUserAuctions extends HttpRequestPacket {
		public int uid;
		public int page;

		public GetUserAuctions(int uid, int page) {
			action = "/App/GetUserAuctions";
			this.uid = uid;
			this.page = page;
		}

		@Override
		public Type getResponseType() {
			return new TypeToken<ArrayList<HttpStruct.Auction>>() {}.getType();
		}
	}

	public static class GetAuctionDetail extends HttpRequestPacket {
		public int gid;

		public GetAuctionDetail(int gid) {
			action = "/App/GetAuctionDetail";
			this.gid = gid;
		}

		@Override
		public Type getResponseType() {
			// One AuctionDetail object, unlike the list calls around it.
			return HttpStruct.AuctionDetail.class;
		}
	}

	public static class GetAuctionNewestLogs extends HttpRequestPacket {
		public int gid;

		public GetAuctionNewestLogs(int gid) {
			action = "/App/GetAuctionNewestLogs";
			this.gid = gid;
		}

		@Override
		public Type getResponseType() {
			return new TypeToken<ArrayList<HttpStruct.AuctionLog>>() {}.getType();
		}
	}

	public static class UserBid extends HttpRequestPacket {
		public int gid;
		/**
		 * The bid is a double and is sent as given.
		 */
		public double price;

		public UserBid(int gid, double price) {
			action = "/App/UserBid";
			this.gid = gid;
			this.price = price;
		}

		/**
		 * 出价失败的提示
		 */
		public static String getErrorString(int code) {
			// Maps the failure codes -1 to -5 to messages; any other code, such as -6 or 0, gets
			// the generic retry message.
			switch (code) {
			case -1:
				return "拍品不存在";
			case -2:
				return "拍卖尚未开始或已经结束";
			case -3:
				return "您尚未缴纳保证金，不能参与竞拍";
			case -4:
				return "出价低于当前价格，请重新出价";
			case -5:
				return "卖家不能参与竞价";
			default:
				return "出价失败，请稍后再试";
			}
		}
	}

	public static class GetMyJingPai extends HttpRequestPacket {
		public static final int JP_TYPE_ALL = 0;		//全部
		public static final int JP_TYPE_ING = 1;		//竞拍中
		public static final int JP_TYPE_GET = 2;		//已拍得
		public static final int JP_TYPE_LOSE = 3;		//未拍得

		/**
		 * The constructor takes (page, type), the reverse of GetAuctionList and GetTopicList1;
		 * type takes one of the JP_TYPE_ values.
		 */
		public int page;
		public int type;

		public GetMyJingPai(int page, int type) {
			action = "/App/GetMyJingPai";
			this.page = page;
			this.type = type;
		}

		@Override
		public Type getResponseType() {
			return new TypeToken<ArrayList<HttpStruct.Auction>>() {}.getType();
		}
	}

	/*************************** 关注 ***************************/

	/**
	 * type: 1 拍品, 2 专场. option: "add" or "delete".
	 */
	public static class FocusOption extends HttpRequestPacket {
		/**
		 * Null until addFocus or deleteFocus is called; each of them sets all three fields.
		 */
		public String option;
		public int id;
		public int type;

		public FocusOption() {
			action = "/App/FocusOption";
		}

		public void addFocus(int id, int type) {
			option = "add";
			this.id = id;
			this.type = type;
		}

		public void deleteFocus(int id, int type) {
			option = "delete";
			this.id = id;
			this.type = type;
		}
	}

	public static class GetFocusList extends HttpRequestPacket {
		public GetFocusList() {
			action = "/App/GetFocusList";
		}

		@Override
		public Type getResponseType() {
			return new TypeToken<ArrayList<HttpStruct.FocusInfo>>() {}.getType();
		}
	}

	/*************************** 订单 ***************************/

	/**
	 * type: 1 拍品订单, 3 保证金订单. page from 0.
	 */
	public static class GetOrderList extends HttpRequestPacket {
		// 拍品订单状态
		public static final int JP_STATE_ALL = 0;			//全部
		/**
		 * Used with list type 1. The values run from unpaid (1) to done (4), and
		 * OrderDetailActivity sends 4 when receipt is confirmed.
		 */
		public static final int JP_STATE_NO_PAY = 1;		//待付款
		public static final int JP_STATE_NO_SEND = 2;		//待发货
		public static final int JP_STATE_NO_RECEIVE = 3;	//待收货
		public static final int JP_STATE_DONE = 4;			//已完成
		// 保证金订单状态
		public static final int CA_STATE_ALL = 0;			//全部
		/**
		 * Used with list type 3. Both sets share 0 for all and 1 for unpaid, so isPaid tests 1 for
		 * either kind.
		 */
		public static final int CA_STATE_NO_PAY = 1;		//未付款
		public static final int CA_STATE_NO_DONE = 2;		//已冻结
		public static final int CA_STATE_DONE = 3;			//已解冻

		public int type;
		public int state;
		public int page;

		public GetOrderList(int type, int state, int page) {
			action = "/App/GetOrderList";
			this.type = type;
			this.state = state;
			this.page = page;
		}

		@Override
		public Type getResponseType() {
			return new TypeToken<ArrayList<HttpStruct.OrderInfo>>() {}.getType();
		}
	}

	public static class OrderOption extends HttpRequestPacket {
		/**
		 * state and address_id stay 0 unless editStatus or editAddress sets them;
		 * OrderDetailActivity sets only one of them per request.
		 */
		public int id;
		public int state;
		public int address_id;

		public OrderOption(int id) {
			action = "/App/OrderOption";
			this.id = id;
		}

		public void editStatus(int state) {
			this.state = state;
		}

		public void editAddress(int addressId) {
			this.address_id = addressId;
		}
	}

	/**
	 * type: 1 拍品保证金 (id = auction id), 2 专场保证金 (id = topic id).
	 * code -5/-7: 需要实名认证.
	 */
	public static class ProduceBailOrder extends HttpRequestPacket {
		public int type;
		public int id;

		public ProduceBailOrder(int type, int id) {
			action = "/App/ProduceBailOrder";
			this.type = type;
			this.id = id;
		}

		@Override
		public Type getResponseType() {
			// The reply is the created bail order as one OrderInfo.
			return HttpStruct.OrderInfo.class;
		}
	}

	/*************************** 收货地址 ***************************/

	public static class GetAddressList extends HttpRequestPacket {
		public GetAddressList() {
			action = "/App/GetAddressList";
		}

		@Override
		public Type getResponseType() {
			return new TypeToken<ArrayList<HttpStruct.AddressInfo>>() {}.getType();
		}
	}

	/**
	 * option: "add" (address), "edit" (changes of address id), "default" (id), "delete" (id).
	 */
	public static class AddressOption extends HttpRequestPacket {
		/**
		 * Null until one of the four methods below is called. Each sets only the fields its
		 * operation uses and leaves the others at null or 0.
		 */
		public String option;
		public int id;
		public HttpStruct.AddressInfo address;
		public HashMap<String, String> changes;

		public AddressOption() {
			action = "/App/AddressOption";
		}

		public void addAddress(HttpStruct.AddressInfo address) {
			option = "add";
			this.address = address;
		}

		/**
		 * Sends only the changed fields, not a whole AddressInfo as addAddress does.
		 */
		public void editAddress(HashMap<String, String> changes, int id) {
			option = "edit";
			this.changes = changes;
			this.id = id;
		}

		public void defaultAddress(int id) {
			option = "default";
			this.id = id;
		}

		public void deleteAddress(int id) {
			option = "delete";
			this.id = id;
		}
	}
}
