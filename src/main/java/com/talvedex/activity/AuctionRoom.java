/*
 * Runs one live auction room screen. It reads a topic from the launching intent, registers itself
 * as RoomController's listener, and joins the room over TCP, connecting first on a background
 * thread if needed. RoomController pushes events into onRoomEvent, which refreshes the lot card,
 * current bid, state badge, chat list and countdown through updateView. While bidding, a
 * background thread posts a tick every 100 ms so TimeView redraws the remaining time. Bids typed
 * in a number dialog come back to onNumEdited, which checks the minimum before sendBid, and
 * destroying the screen dismisses any progress dialog and exits the room.
 */
package com.talvedex.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.share.Share;
import com.lanvibex.tcp.TCPNetwork;
import com.lanvibex.util.DailogUtil;
import com.lanvibex.util.StringUtil;
import com.lanvibex.util.SystemUtil;
import com.lanvibex.util.ToastUtil;
import com.lanvibex.util.UIHandlerUtil;
import com.google.gson.Gson;
import com.talvedex.Global;
import com.talvedex.TalvedexApplication;
import com.talvedex.R;
import com.talvedex.adapter.AuctionRoomAdpater;
import com.talvedex.adapter.DropMenuAdapter;
import com.talvedex.controller.RoomController;
import com.talvedex.controller.RoomEventListener;
import com.talvedex.packet.HttpStruct;
import com.talvedex.packet.TCPStruct;

import java.util.ArrayList;

/**
 * Implements RoomEventListener to receive room callbacks and OnNumEditListenr to receive the
 * amount typed in the bid dialog; room state, current lot and current bid are all read from
 * RoomController.getInstance().
 */
@SuppressLint("DefaultLocale")
public class AuctionRoom extends BaseActivity implements RoomEventListener,DailogUtil.OnNumEditListenr{
	/**
	 * Loading dialog for connecting or entering; closeDialog dismisses it and sets it to null, so
	 * a repeated close does nothing.
	 */
	private Dialog mProgressDialog = null;
	private View mInfoRoot;
	private NetworkImageView mAuctionPic;
	private TextView mAuctionName;
	private TextView mTimeTitle;
	private TextView mCurrentUser;
	private TextView mCurrentPrice;
	private TextView mAuctionTitle;
	private TextView mAuctionStartPrice;
	private TextView mAuctionAddPrice;
	private ImageView mAuctionState;
	private View mMoreLayer;
	private TextView mHistoryNumView;
	private EditText mChatEdit;
	private ListView mChatList;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * Built in initView after setContentView so its findViewById calls resolve; both updateView
	 * and the tick thread write the digits through it.
	 */
	private TimeView mTimeView;

	private AuctionRoomAdpater mAdapter;
	private HttpStruct.Topic mTopic;
	
	@Override
	@SuppressLint("InflateParams")
	protected void initView(){
		setContentView(R.layout.auction_room2);
		// Sets mTopic from the intent, so with no topic extra the activity finishes before any
		// view or adapter is wired.
		initConnect();
		if(mTopic==null){
			finish();
			return;
		}
		setupTitle(mTopic.title);
		ArrayList<DropMenuAdapter.MenuData> menus=new ArrayList<DropMenuAdapter.MenuData>();
		// The tags 1, 2 and 3 come back to onMenuSelected as bail payment, rules page and share.
		menus.add(new DropMenuAdapter.MenuData(R.drawable.icon_pay, "缴纳保证金", 1));
		menus.add(new DropMenuAdapter.MenuData(R.drawable.icon_role, "阅读竞拍规则", 2));
		menus.add(new DropMenuAdapter.MenuData(R.drawable.icon_share, "分享", 3));
		setupDropMenu((ListView)findViewById(R.id.auction_room_menu), menus);
		View root = findViewById(R.id.auction_room_root);
		root.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
					}
				});
		
		mInfoRoot = findViewById(R.id.auction_room_info_root);
		mAuctionPic = (NetworkImageView) findViewById(R.id.auction_room_auction_pic);
		mAuctionName = (TextView) findViewById(R.id.auction_room_auction_name);
		mTimeTitle = (TextView) findViewById(R.id.auction_room_time_text);
		mCurrentUser = (TextView) findViewById(R.id.auction_room_cur_user);
		mCurrentPrice = (TextView) findViewById(R.id.auction_room_cur_price);
		mAuctionTitle = (TextView) findViewById(R.id.auction_room_auction_title);
		mAuctionStartPrice = (TextView) findViewById(R.id.auction_room_start_price);
		mAuctionAddPrice = (TextView) findViewById(R.id.auction_room_add_price);
		mAuctionState = (ImageView) findViewById(R.id.auction_room_auction_state);
		// The time row starts hidden and the state badge is shown in its place.
		findViewById(R.id.auction_room_time_root).setVisibility(View.GONE);
		mAuctionState.setVisibility(View.VISIBLE);

		mMoreLayer = findViewById(R.id.auction_room_more_layer);
		mMoreLayer.setVisibility(View.GONE);

		mChatEdit = (EditText) findViewById(R.id.auction_room_chat_edit);
		mChatList = (ListView) findViewById(R.id.auction_room_list);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.auction_room_list_swiperefresh);
		// Header row above the chat lines; tapping it loads older history, and updateView keeps
		// its text in step with getHistoryCount.
		View head = LayoutInflater.from(this).inflate(R.layout.auction_room_list_head, null);
		mHistoryNumView = (TextView) head.findViewById(R.id.auction_room_list_head_text);
		head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RoomController.getInstance().loadHistory();
			}
		});
		mChatList.addHeaderView(head);
		mAdapter = new AuctionRoomAdpater(this, false,mTopic.seller_id);
		mChatList.setAdapter(mAdapter);
		mChatList.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mTimeView = new TimeView();
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// HISTORY_LOADED normally clears the spinner; when loadHistory returns false it is
				// cleared here after 1 s instead.
				if (!RoomController.getInstance().loadHistory()) {
					mSwipeRefreshLayout.postDelayed(new Runnable() {
						public void run() {
							mSwipeRefreshLayout.setRefreshing(false);
						}
					}, 1000);
				}
			}
		});
		// Both focus and click hide the more panel; the click covers a tap on a box that already
		// has focus, where no focus change fires.
		mChatEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					mMoreLayer.setVisibility(View.GONE);
				}
			}
		});
		mChatEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mMoreLayer.setVisibility(View.GONE);
			}
		});
		
		mAuctionPic.setClickable(true);
		mAuctionPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the current lot's detail page with belong_room set; before a lot is known
				// the tap does nothing.
				if(RoomController.getInstance().getCurrentAuction()!=null){
					TCPStruct.Auction auction=RoomController.getInstance().getCurrentAuction();
					Intent intent=new Intent(AuctionRoom.this, AuctionDetailActivity.class);
					intent.putExtra("auction_id",auction.gid);
					intent.putExtra("belong_room", true);
					startActivity(intent);
				}
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeDialog();
		RoomController.getInstance().exitRoom();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity itself hides the soft keyboard.
		SystemUtil.hideSoftInput(mChatEdit);
		return super.onTouchEvent(event);
	}
	@Override
	protected void updateView() {
		// -1 marks a refresh not tied to a room event, and true lets the countdown end time be
		// reset.
		updateView(-1, true);
	}
	/**
	 * Non-null only while a tick thread runs: startCounting creates it once, endCounting
	 * interrupts and clears it.
	 */
	private Thread updateThread ;
	private void initConnect(){
		// 连接服务器
		mTopic = (HttpStruct.Topic) getIntent().getSerializableExtra("topic");
		if (mTopic == null) {
			return;
		}
		Log.d("hahhahh", "ppppp"+mTopic.id+"ppppp");
		RoomController.getInstance().setTopic(mTopic);
		RoomController.getInstance().setEventListener(this);
		// Already connected: the entering dialog appears only if sendEnterRoom reports the request
		// went out; the ENTER event closes it.
		if (TCPNetwork.getInstance().isConnected()) {
			if (RoomController.getInstance().sendEnterRoom()) {
				closeDialog();
				mProgressDialog = ToastUtil.showLoadingDialog(this, "正在进入拍卖房间，请稍后。。。");
			}
		} else {
			// The blocking connect runs off the UI thread, and each outcome is handed to
			// UIHandlerUtil as a Handler.Callback that shows the toast, finishes or swaps the
			// dialog.
			new Thread() {
				public void run() {
					if (!TCPNetwork.getInstance().connect()) {
						UIHandlerUtil.sendEmptyMessage(0, new Handler.Callback() {
							@Override
							public boolean handleMessage(Message message) {
								ToastUtil.showToast("连接服务器失败，请检查网络连接");
								finish();
								return false;
							}
						});
					} else {
						UIHandlerUtil.sendEmptyMessage(0, new Handler.Callback() {
							@Override
							public boolean handleMessage(Message message) {
								closeDialog();
								// A screen left while connecting gets no dialog.
								if (isFinishing())
									return false;
								mProgressDialog = ToastUtil.showLoadingDialog(AuctionRoom.this,
										"正在连接服务器，请稍后。。。");
								return false;
							}
						});
					}
				}
			}.start();
		}
	}

	private void closeDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Rebuilds the header from RoomController: title from room state, lot fields, current bid,
	 * state badge, countdown and history label. event is not read here; time decides whether the
	 * countdown end is reset.
	 */
	protected void updateView(int event, boolean time) {
		String title = "未开始";
		// States not listed keep the default title text.
		switch (RoomController.getInstance().getRoomState()) {
		case RoomState_WAITING_BEGIN:
			title = "即将开始";
			break;
		case RoomState_WAITING_BID:
			title = "即将开始";
			break;
		case RoomState_BIDDING:
			title = "倒计时";
			break;
		case RoomState_END:
			title = "已结束";
			break;
		default:
			break;
		}
		mTimeTitle.setText(title);

		// With no current lot the text fields clear and the picture falls back to the default
		// image, while mAuctionName keeps its last text.
		if (RoomController.getInstance().getCurrentAuction() != null) {
			TCPStruct.Auction auction = RoomController.getInstance().getCurrentAuction();
			mAuctionName.setText(auction.name);
			mAuctionTitle.setText(auction.name);
			mAuctionStartPrice.setText("底价：￥" + auction.startPrice);
			mAuctionAddPrice.setText("加价：￥" + auction.addPrice);
			mAuctionPic.setImageUrl(StringUtil.imgUrl(auction.pic), HttpNetwork.imageLoader());
		} else {
			mAuctionTitle.setText("");
			mAuctionStartPrice.setText("");
			mAuctionAddPrice.setText("");
			mAuctionPic.setDefaultImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.default_image));
		}

		TCPStruct.AuctionBid bid = RoomController.getInstance().getCurrentAuctionBid();

		// The badge starts as waiting, becomes end when the room has ended, and any bid with
		// startBidTime > 0 overrides that with bidding when isBiding > 0, else end; e.g. room END
		// with startBidTime 5 and isBiding 1 shows bidding.
		int stateId = R.drawable.auction_state_waiting;
		if (RoomController.getInstance().getRoomState() == TCPStruct.RoomState.RoomState_END) {
			stateId = R.drawable.auction_state_end;
		}
		// No bid shows a zero price and no holder, and the tick thread is stopped.
		if (bid == null) {
			mCurrentPrice.setText("￥0");
			mCurrentUser.setText("空");
			endCounting();
		} else {
			mCurrentPrice.setText("￥"+bid.currentPrice);
			// A uid that is null, empty or "0" counts as no holder.
			if (StringUtil.isNullOrEmpty(bid.currentUid) || bid.currentUid.equals("0")) {
				mCurrentUser.setText("空");
			} else {
				mCurrentUser.setText(""+bid.currentUname);
			}

			if (bid.startBidTime > 0) {
				if (bid.isBiding > 0) {
					stateId = R.drawable.auction_state_biding;
				} else {
					stateId = R.drawable.auction_state_end;
				}
			}
		}
		mAuctionState.setImageResource(stateId);
		// The end time is set only in BIDDING with a bid; otherwise end 0 shows 00:00:00, and a
		// tick thread already running is left running.
		if (time) {
			if (RoomController.getInstance().getRoomState() == TCPStruct.RoomState.RoomState_BIDDING && bid != null) {
				mTimeView.setEndTime(bid.endTime);
				startCounting();
			} else {
				mTimeView.setEndTime(0);
			}
		}
		int count = RoomController.getInstance().getHistoryCount();
		// count is the number of older records still loadable; 0 switches the header to the
		// no-more-history text.
		if (count > 0) {
			mHistoryNumView.setText(String.format("还有%d条历史记录", count));
		} else {
			mHistoryNumView.setText("没有历史记录了");
		}
	}
	
	/**
	 * The lot counts as sold only if the price reached startPrice and a holder uid is set and
	 * not "0".
	 */
	private String createDealString(TCPStruct.Auction auc,TCPStruct.AuctionBid bid){
		String text;
		if(bid.currentPrice>=auc.startPrice&&(!StringUtil.isNullOrEmpty(bid.currentUid))
				&&!bid.currentUid.equals("0")){
			// The current user wins when the holder uid equals RoomController's uid; prices print
			// with two decimals, e.g. 1200.5 as ￥1200.50.
			if(bid.currentUid.equals(RoomController.getInstance().getUID())){
				text=String.format(
								"恭喜您，成功竞得“%s”，最后成交价为“￥%.2f”,稍后请前往我的订单处理。",
								auc.name,bid.currentPrice);
			}else{
				text=String.format(
								"很遗憾，“%s”被用户“%s”拍走，最后成交价为“￥%.2f”",
								auc.name,bid.currentUname,bid.currentPrice);
			}
		}else{
			// Reached when the price is below startPrice or there is no holder, e.g. price 80 with
			// startPrice 100.
			text=String.format("真可惜，绝世佳作“%s”流拍了~",auc.name);
		}
		return text;
	}

	private void startCounting() {
		// Needs a non-null current bid, since endTime is read straight from it;
		// AUCTION_TIME_REJECT also lands here.
		mTimeView.setEndTime(RoomController.getInstance().getCurrentAuctionBid().endTime);
		// Only one tick thread exists; a later call only resets the end time.
		if (updateThread == null) {
			updateThread = new UpdateTimeThread();
			updateThread.start();
		}
	}
	private void endCounting() {
		if (updateThread != null) {
			// The interrupt ends the thread either inside sleep, through the catch, or at the next
			// loop check.
			updateThread.interrupt();
			updateThread = null;
		}
	}

	/**
	 * Posts a TimeView redraw every 100 ms until interrupted, so a seconds change shows within
	 * about a tenth of a second.
	 */
	private class UpdateTimeThread extends Thread {
		@Override
		public void run() {
			while (!isInterrupted()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
				UIHandlerUtil.sendEmptyMessage(0, new Handler.Callback() {
					@Override
					public boolean handleMessage(Message message) {
						mTimeView.updateView();
						return true;
					}
				});
			}
		}
	}

	/**
	 * end is an absolute time on TalvedexApplication's clock. Any past value, including 0, shows
	 * 00:00:00.
	 */
	private class TimeView {
		private TextView tv_hour;
		private TextView tv_mintue;
		private TextView tv_second;

		private long end = 0;

		public TimeView() {
			tv_hour = (TextView) findViewById(R.id.auction_room_time_hour);

			tv_mintue = (TextView) findViewById(R.id.auction_room_time_mintues);

			tv_second = (TextView) findViewById(R.id.auction_room_time_second);
		}

		/**
		 * Redraws at once so the digits match the new end without waiting for a tick.
		 */
		public void setEndTime(long end) {
			this.end = end;
			updateView();
		}

		public void updateView() {
			// Integer division truncates; e.g. 3725400 ms left gives remain 3725, split as
			// 3725/3600 = 1 h, (3725 % 3600)/60 = 2 min and 3725 % 60 = 5 s, shown 01:02:05.
			long remain = (end - TalvedexApplication.currentTimeMillis())/1000;
			if (remain < 0) {
				remain = 0;
			}
			long h = remain / (3600);
			tv_hour.setText(String.format("%02d", h));

			long m = (remain % (3600)) / 60;
			tv_mintue.setText(String.format("%02d", m));

			long s = remain % 60;
			tv_second.setText(String.format("%02d", s));
		}
	}
	@Override
	public void onNumEdited(double num) {
		TCPStruct.Auction auc = RoomController.getInstance().getCurrentAuction();
		TCPStruct.AuctionBid bid = RoomController.getInstance().getCurrentAuctionBid();
		// Outside BIDDING nothing is sent; inside it the current lot and bid must both be present.
		if (RoomController.getInstance().getRoomState() != TCPStruct.RoomState.RoomState_BIDDING) {
			ToastUtil.showToast("拍卖尚未开始，请等待。");
		} else {
			// 检查是否足额
			double curPrice;
			// Minimum bid is startPrice while no bid exists (currentPrice 0), else currentPrice +
			// addPrice; e.g. price 500 with step 50 needs at least 550.
			if(bid.currentPrice==0){
				curPrice=auc.startPrice;
			}else{
				curPrice=bid.currentPrice+auc.addPrice;
			}
			if(num<curPrice){
				ToastUtil.showToast("出价无效，不能低于当前最高价+加价。");
			}else if (!RoomController.getInstance().sendBid(num)) {
				ToastUtil.showToast("出价失败,请重试");
			}
		}
	}

	@Override
	public void onButtonClick(View btn) {
		switch (btn.getId()) {
		case R.id.auction_room_topic_btn: {
			Intent intent = new Intent(this, TopicAuctions.class);
			intent.putExtra("topic", mTopic);
			startActivity(intent);
		}
			break;
		case R.id.auction_room_more_btn: {
			SystemUtil.hideSoftInput(mChatEdit);
			if (mMoreLayer.getVisibility() == View.GONE) {
				mMoreLayer.setVisibility(View.VISIBLE);
			} else {
				mMoreLayer.setVisibility(View.GONE);
			}
		}
			break;
		case R.id.auction_room_send_btn: {
			// Only empty text is refused, so whitespace-only text is sent; the box clears after
			// sending.
			if (mChatEdit.getText().toString().isEmpty()) {
				ToastUtil.showToast("发送内容不能为空");
			} else {
				RoomController.getInstance().sendChat(mChatEdit.getText().toString());
				mChatEdit.setText("");
			}
		}
			break;
		case R.id.auction_room_free_btn: {
			if(RoomController.getInstance().isInBiding()){
				// Global.uid must be a numeric string, or Integer.parseInt throws
				// NumberFormatException.
				if(mTopic.seller_id==Integer.parseInt(Global.uid)){
					ToastUtil.showToast("卖家不能参与竞价");
				}else{
					String unit = "低于", hint;
					TCPStruct.AuctionBid bid = RoomController.getInstance().getCurrentAuctionBid();
					TCPStruct.Auction auc = RoomController.getInstance().getCurrentAuction();
					
					// The hint shows the same minimum that onNumEdited enforces, and the dialog
					// opens with 0 as its starting value.
					double minPrice = bid.currentPrice == 0 ? auc.startPrice : bid.currentPrice + auc.addPrice;
					hint = String.format("不%s:￥%.2f", unit, minPrice);
					DailogUtil.showNumberEditDailog(this, "自由出价", hint, 0, true, this);
				}
			}else{
				ToastUtil.showAlertDialog(this, "提示", "本会场拍卖尚未开始，敬请关注开始时间。", null);
			}
		}
			break;
		case R.id.auction_room_add_one_btn: {
			if(RoomController.getInstance().isInBiding()){
				if(mTopic.seller_id==Integer.parseInt(Global.uid)){
					ToastUtil.showToast("卖家不能参与竞价");
				}else{
					String hint;
					TCPStruct.AuctionBid bid = RoomController.getInstance().getCurrentAuctionBid();
					TCPStruct.Auction auc = RoomController.getInstance().getCurrentAuction();
					// addPrice goes on top of startPrice when no bid exists, so the first offer is
					// startPrice + addPrice; e.g. start 100 and step 10 offers 110, while a price
					// of 500 offers 550.
					double money = (bid.currentPrice==0?auc.startPrice:bid.currentPrice) + auc.addPrice;
					hint = String.format("出价：￥%.2f", money);
					DailogUtil.showNumberEditDailog(this, "加一手", hint, money, false, this);
				}
			}else{
				ToastUtil.showAlertDialog(this, "提示", "本会场拍卖尚未开始，敬请关注开始时间。", null);
			}
		}
			break;
		}
	}

	@Override
	protected void onMenuSelected(int tag) {
		switch (tag) {
		case 1:
			// The seller is sent no bail screen; Global.uid goes through the same Integer.parseInt
			// as the bid buttons.
			if(mTopic.seller_id==Integer.parseInt(Global.uid)){
				ToastUtil.showToast("卖家不能参与竞价，无需缴纳");
			}else{
				Intent intent = new Intent(this, PayBail.class);
				intent.putExtra("topic", mTopic);
				startActivity(intent);
			}
			break;
		case 2:
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("title", "竞拍规则");
			intent.putExtra("content", mTopic.content);
			startActivity(intent);
			break;
		case 3:
			// Sharing waits for the banner bitmap; the payload is the topic wrapped in ShareInfo
			// and serialized with Gson.
			HttpNetwork.getInstance().getBitmap(StringUtil.imgUrl(mTopic.banner),
					new HttpNetwork.BitmapLoaded() {
						@Override
						public void onBitmapLoaded(Bitmap bitmap) {
							HttpStruct.ShareInfo info = new HttpStruct.ShareInfo();
							info.topic = mTopic;
							Share share = new Share(AuctionRoom.this);
							share.share(mTopic.title, mTopic.content, bitmap, new Gson().toJson(
									info));
						}
					});
			break;
		}
	}

	/**
	 * The ready, begin and room events reset the countdown end time. A bid change, a chat line
	 * and loaded history refresh the rest of the view and leave the countdown alone.
	 */
	@Override
	@SuppressLint("DefaultLocale")
	public void onRoomEvent(int event, Object[] params) {
		switch (event) {
		// These four events redraw everything and reset the countdown end time.
		case AUCTION_BID_READY:
		case AUCTION_BID_BEGIN:
		case ROOM_INFO:
		case ROOM_BEGIN: {
			updateView(event, true);
		}
			break;
		case AUCTION_BID_END: {
			// Ticking stops before the redraw, and the deal dialog uses the lot and bid passed in
			// params[0] and params[1], not RoomController's current ones.
			endCounting();
			updateView(event, true);
			String msg=createDealString((TCPStruct.Auction)params[0],(TCPStruct.AuctionBid)params[1]);
			ToastUtil.showDailogTip("成交信息", msg);
		}
			break;
		case AUCTION_BID_CHANGE: {
			updateView(event, false);
		}
			break;
		case BID_RETURN: {
			// params[0] is the success flag; on success params[1] is the amount, on failure
			// params[1] is the reason and params[2] the amount.
			if (params[0].equals(true)) {
				ToastUtil.showToast(String.format("出价￥%.2f成功", params[1]));
			} else {
				ToastUtil.showToast(String.format("出价￥%.2f失败，%s", params[2], params[1]));
			}
		}
			break;
		case AUCTION_TIME_REJECT: {
			startCounting();
		}
			break;
		case ROOM_ERROR: {
			// Type 1 shows a dialog whose button opens the bail screen, type 2 closes the room,
			// and other types are ignored.
			int type=(Integer) params[0];
			String msg=(String) params[1];
			if(type==1){
				ToastUtil.showAlertDialog(this, "温馨提示", msg, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(AuctionRoom.this, PayBail.class);
						intent.putExtra("topic", mTopic);
						startActivity(intent);
					}
				});
			}else if(type==2){
				ToastUtil.showToast("请重新进入房间。");
				finish();
			}
		}
			break;
		case ENTER: {
			// params[0] is the entry result and params[1] the message shown when entry is refused;
			// the dialog closes either way.
			boolean entered = (Boolean) params[0];
			closeDialog();
			if (!entered) {
				ToastUtil.showToast((String) params[1]);
				finish();
			}
		}
			break;
		case USER_CHAT: {
			mAdapter.notifyDataSetChanged();
			// ListView positions include the header at 0, so the adapter's count is the position
			// of the last chat line.
			mChatList.setSelection(mAdapter.getCount());
			updateView(event, false);
		}
			break;
		case HISTORY_LOADED: {
			int addNums = (Integer) params[0];
			mSwipeRefreshLayout.setRefreshing(false);
			mAdapter.notifyDataSetChanged();
			// Selecting addNums + 1 skips the header and the newly loaded rows; e.g. 20 new rows
			// select position 21, capped at the adapter count.
			int pos = addNums + 1;
			if (pos > mAdapter.getCount()) {
				pos = mAdapter.getCount();
			}
			mChatList.setSelection(pos);
			updateView(event, false);
		}
			break;
		}
	}

	@Override
	public void onRoomFailed() {
		closeDialog();
		finish();
	}
}
