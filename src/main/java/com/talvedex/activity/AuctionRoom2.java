/*
 * Runs the screen of one live auction room. initView reads a topic from the intent, registers this
 * activity with the shared RoomController as its event listener, and either enters the room on the
 * open TCP connection or first connects on a background thread. RoomController then drives the
 * screen through onRoomEvent, which redraws the auction panel, price, bidder, state badge,
 * countdown and chat list through updateView(int, boolean). Bids start from the two bid buttons,
 * which open number dialogs; the amount comes back in onNumEdited, which checks it against the
 * minimum and passes it to sendBid. While bidding runs, a thread wakes every 100 ms and redraws
 * the countdown on the UI thread; exitRoom runs only when the destroyed activity is still the
 * static instance.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanvibex.activity.AuctionRoom2BaseActivity;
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
 * Implements RoomEventListener so RoomController can push room events here, and OnNumEditListenr
 * so both bid dialogs return the entered amount to onNumEdited.
 */
@SuppressLint("DefaultLocale")
public class AuctionRoom2 extends AuctionRoom2BaseActivity implements RoomEventListener, DailogUtil.OnNumEditListenr {

	/**
	 * Set in initView before connecting, so getInstance returns this activity while the room is
	 * being entered. Cleared when this activity is destroyed, unless a newer one has taken it.
	 */
	public static AuctionRoom2 instance;

	/**
	 * Returns null before any initView has run and after the current activity is destroyed.
	 */
	public static AuctionRoom2 getInstance() {
		return instance;
	}

	/**
	 * Read from the intent extra "topic" in initConnect. When it is null, initView finishes at
	 * once. Otherwise the title, menu actions, share payload and seller checks all read it.
	 */
	private HttpStruct.Topic mTopic;
	/**
	 * Holds at most one loading dialog. closeDialog dismisses it and clears it before a new one is
	 * shown.
	 */
	private Dialog mProgressDialog = null;

	private ListView mMenuList;// 抽屉信息
	private ImageButton mMoreBtn;// 显示与否对应信息

	private View mInfoRoot;
	private View mInfo;
	private NetworkImageView mAuctionPic;
	private TextView mAuctionName;
	private TextView mTimeTitle;
	private TimeView mTimeView;
	private TextView mCurrentUser;
	private TextView mCurrentPrice;
	private TextView mAuctionTitle;
	private TextView mAuctionStartPrice;
	private TextView mAuctionAddPrice;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private TextView mHistoryNumView;
	private ListView mChatList;
	private AuctionRoomAdpater mAdapter;
	private ImageView mAuctionState;

	private View mMoreLayer;
	private EditText mChatEdit;

	/**
	 * Non-null only while a countdown thread is running. startCounting creates at most one thread
	 * and endCounting interrupts it and clears the field.
	 */
	private Thread updateThread;

	@Override
	@SuppressLint("InflateParams")
	protected void initView() {
		// Must come before every findViewById below, including the ones in the TimeView
		// constructor.
		setContentView(R.layout.auction_room2);

		instance = this;
		// initConnect fills mTopic, so the null check below depends on it running first.
		initConnect();

		// With no topic the activity finishes without looking up any view, so all view fields stay
		// null.
		if (mTopic == null)
			finish();
		else {
			setupTitle(mTopic.title);

			// The third argument of each entry is the tag that onMenuSelected switches on.
			ArrayList<DropMenuAdapter.MenuData> menus = new ArrayList<DropMenuAdapter.MenuData>();
			menus.add(new DropMenuAdapter.MenuData(R.drawable.icon_pay, "缴纳保证金", 1));
			menus.add(new DropMenuAdapter.MenuData(R.drawable.icon_role, "阅读竞拍规则", 2));
			menus.add(new DropMenuAdapter.MenuData(R.drawable.icon_share, "分享", 3));

			mMenuList = (ListView) findViewById(R.id.auction_room_menu);

			setupDropMenu(mMenuList, menus);

			View root = findViewById(R.id.auction_room_root);
			root.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
						}
					});
			// 显示与否对应信息
			mMoreBtn = (ImageButton) findViewById(R.id.auction_room_more_btn);
			// 拍卖信息框
			mInfoRoot = findViewById(R.id.auction_room_info_root);
			// 拍卖信息框加载
			mInfo = findViewById(R.id.auction_room_auction_info_layer);
			mAuctionPic = (NetworkImageView) findViewById(R.id.auction_room_auction_pic);
			mAuctionName = (TextView) findViewById(R.id.auction_room_auction_name);
			mTimeTitle = (TextView) findViewById(R.id.auction_room_time_text);
			mCurrentUser = (TextView) findViewById(R.id.auction_room_cur_user);
			mCurrentPrice = (TextView) findViewById(R.id.auction_room_cur_price);
			mAuctionTitle = (TextView) findViewById(R.id.auction_room_auction_title);
			mAuctionStartPrice = (TextView) findViewById(R.id.auction_room_start_price);
			mAuctionAddPrice = (TextView) findViewById(R.id.auction_room_add_price);
			mAuctionState = (ImageView) findViewById(R.id.auction_room_auction_state);
			findViewById(R.id.auction_room_time_root).setVisibility(View.GONE);
			mAuctionState.setVisibility(View.VISIBLE);
			mMoreLayer = findViewById(R.id.auction_room_more_layer);
			mMoreLayer.setVisibility(View.GONE);

			mChatEdit = (EditText) findViewById(R.id.auction_room_chat_edit);
			mChatList = (ListView) findViewById(R.id.auction_room_list);
			mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.auction_room_list_swiperefresh);

			// The header becomes list position 0. That is why HISTORY_LOADED and USER_CHAT offset
			// their positions by one.
			View head = LayoutInflater.from(this).inflate(
					R.layout.auction_room_list_head, null);
			mHistoryNumView = (TextView) head
					.findViewById(R.id.auction_room_list_head_text);
			// Tapping the header asks for older history, the same request that pull-to-refresh
			// makes. The rows arrive later as HISTORY_LOADED.
			head.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RoomController.getInstance().loadHistory();
				}
			});
			mChatList.addHeaderView(head);

			mAdapter = new AuctionRoomAdpater(this, false, mTopic.seller_id);
			mChatList.setAdapter(mAdapter);
			mChatList.setOverScrollMode(View.OVER_SCROLL_NEVER);
			// Built only after setContentView, because its constructor looks up the three
			// countdown TextViews.
			mTimeView = new TimeView();

			mSwipeRefreshLayout
					.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							// A false result means no history request was started, so the spinner
							// is stopped after 1 s. Otherwise HISTORY_LOADED stops it.
							if (!RoomController.getInstance().loadHistory())
								mSwipeRefreshLayout
										.postDelayed(
												new Runnable() {
													@Override
													public void run() {
														mSwipeRefreshLayout
																.setRefreshing(false);
													}
												}, 1000);
						}
					});
			// Focusing or tapping the chat box closes the more layer; only the more button opens
			// it again.
			mChatEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus)
						mMoreLayer.setVisibility(View.GONE);
				}
			});
			mChatEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMoreLayer.setVisibility(View.GONE);
				}
			});

			// The picture opens the auction detail only when the controller has a current auction,
			// and it passes that auction's gid.
			mAuctionPic.setClickable(true);
			mAuctionPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (RoomController.getInstance().getCurrentAuction() != null) {
						TCPStruct.Auction auction = RoomController
								.getInstance().getCurrentAuction();
						Intent intent = new Intent(AuctionRoom2.this,
								AuctionDetailActivity.class);
						intent.putExtra("auction_id", auction.gid);
						intent.putExtra("belong_room", true);
						startActivity(intent);
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any loading dialog still showing, so its window does not outlive the activity.
		closeDialog();
		// Leaves the room when the activity is destroyed. After a reload the newer activity has
		// entered its room already, so the one it replaced leaves nothing.
		if (instance == this) {
			instance = null;
			RoomController.getInstance().exitRoom();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity itself hides the keyboard before the default
		// handling runs.
		SystemUtil.hideSoftInput(mChatEdit);
		return super.onTouchEvent(event);
	}

	@Override
	protected void updateView() {
		// Full refresh. It passes -1 as the event and true, so the countdown end time is set as
		// well.
		updateView(-1, true);
	}

	private void initConnect() {
		mTopic = (HttpStruct.Topic) getIntent().getSerializableExtra("topic");

		RoomController.getInstance().setTopic(mTopic);
		RoomController.getInstance().setEventListener(this);

		// When already connected, the loading dialog appears only if sendEnterRoom reports that
		// the request went out; the ENTER event closes it. connect() returns its result
		// synchronously, so that path runs on its own thread and posts back to the UI thread.
		if (TCPNetwork.getInstance().isConnected()) {
			if (RoomController.getInstance().sendEnterRoom()) {
				closeDialog();
				mProgressDialog = ToastUtil.showLoadingDialog(this,
						"正在进入拍卖房间，请稍后。。。");
			}
		} else {
			new Thread() {
				@Override
				public void run() {
					if (!TCPNetwork.getInstance().connect()) {
						// On a failed connection the UI thread shows a toast and finishes the
						// activity.
						UIHandlerUtil.sendEmptyMessage(0, new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								ToastUtil.showToast("连接服务器失败，请检查网络连接");
								finish();
								return false;
							}
						});
					} else {
						UIHandlerUtil.sendEmptyMessage(0, new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								// Closes any earlier dialog first so that two loading dialogs
								// never stack.
								closeDialog();
								// A screen left while connecting gets no dialog.
								if (isFinishing())
									return false;
								mProgressDialog = ToastUtil.showLoadingDialog(AuctionRoom2.this,
										"正在连接服务器，请稍后。。。");
								return false;
							}
						});
					}
				};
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
	 * Sets the title from the room state, fills or clears the auction fields, shows the current
	 * price and bidder, and picks the state badge. When time is true it also resets the countdown.
	 * Last, it updates the history header text.
	 */
	protected void updateView(int event, boolean time) {
		// Kept for any room state that the switch does not list.
		String title = "未开始";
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

		if (RoomController.getInstance().getCurrentAuction() != null) {
			TCPStruct.Auction auction = RoomController.getInstance()
					.getCurrentAuction();
			mAuctionName.setText(auction.name);
			mAuctionTitle.setText(auction.name);

			mAuctionStartPrice.setText("底价：￥" + auction.startPrice);

			Log.d("低价", auction.startPrice + "as");
			mAuctionAddPrice.setText("加价：￥" + auction.addPrice);
			mAuctionPic.setImageUrl(StringUtil.imgUrl(auction.pic),
					HttpNetwork.imageLoader());
		} else {
			mAuctionTitle.setText("");
			mAuctionStartPrice.setText("");
			mAuctionAddPrice.setText("");
			mAuctionPic.setDefaultImageBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.default_image));
		}

		TCPStruct.AuctionBid bid = RoomController.getInstance()
				.getCurrentAuctionBid();
		// The badge is "waiting" by default, or "end" once the room is END. A bid with
		// startBidTime > 0 overrides that choice. For example, with the room at END, startBidTime
		// 5 and isBiding 1, the badge shows "biding".
		int stateId = R.drawable.auction_state_waiting;
		if (RoomController.getInstance().getRoomState() == TCPStruct.RoomState.RoomState_END)
			stateId = R.drawable.auction_state_end;
		// With no current bid it shows a zero price and no bidder, and it stops the countdown
		// thread.
		if (bid == null) {
			mCurrentPrice.setText("￥0");
			mCurrentUser.setText("空");
			endCounting();
		} else {
			mCurrentPrice.setText("￥" + bid.currentPrice);
			// A null, empty or "0" currentUid means nobody has bid yet.
			if (StringUtil.isNullOrEmpty(bid.currentUid)
					|| bid.currentUid.equals("0"))
				mCurrentUser.setText("空");
			else
				mCurrentUser.setText("" + bid.currentUname);
			if (bid.startBidTime > 0)
				stateId = bid.isBiding > 0 ? R.drawable.auction_state_biding
						: R.drawable.auction_state_end;
		}
		mAuctionState.setImageResource(stateId);

		// The event handlers pass false for price changes, chat and history, so those events
		// redraw the panel without moving the countdown end time.
		if (time) {
			// When not bidding, the end time becomes 0 and the display clamps to 00:00:00. The
			// thread is not stopped here; a null bid or AUCTION_BID_END stops it.
			if (RoomController.getInstance().getRoomState() == TCPStruct.RoomState.RoomState_BIDDING && bid != null) {
				mTimeView.setEndTime(bid.endTime);
				startCounting();
			} else
				mTimeView.setEndTime(0);
		}

		// For example, a count of 3 puts the remaining count into the header text. Zero or less
		// shows the no-more-history text.
		int count = RoomController.getInstance().getHistoryCount();
		if (count > 0)
			mHistoryNumView.setText(String.format("还有%d条历史记录", count));
		else
			mHistoryNumView.setText("没有历史记录了");
	}

	/**
	 * Picks one of three outcome texts. It is a no-sale when the final price is below the start
	 * price or there is no bidder; with startPrice 100 and currentPrice 80 that holds even if
	 * someone bid. It is a win when the winner's uid equals the controller's uid, and otherwise
	 * the text names the other buyer.
	 */
	private String createDealString(TCPStruct.Auction auc, TCPStruct.AuctionBid bid) {
		String text;
		if (bid.currentPrice < auc.startPrice
				|| StringUtil.isNullOrEmpty(bid.currentUid)
				|| bid.currentUid.equals("0")) {
			text = String.format("真可惜，绝世佳作“%s”流拍了~", auc.name);
		} else if (bid.currentUid.equals(RoomController.getInstance().getUID())) {
			text = String.format(
						"恭喜您，成功竞得“%s”，最后成交价为“￥%.2f”,稍后请前往我的订单处理。",
						auc.name, bid.currentPrice);
		} else {
			text = String.format("很遗憾，“%s”被用户“%s”拍走，最后成交价为“￥%.2f”", auc.name,
					bid.currentUname, bid.currentPrice);
		}

		return text;
	}

	/**
	 * Reads the end time again from the controller's current bid, which must be non-null here.
	 * AUCTION_TIME_REJECT relies on this to pick up a changed end time. A second call does not
	 * start a second thread.
	 */
	private void startCounting() {
		mTimeView.setEndTime(RoomController.getInstance().getCurrentAuctionBid().endTime);
		if (updateThread == null) {
			updateThread = new UpdateTimeThread();
			updateThread.start();
		}
	}

	/**
	 * The interrupt ends the thread's sleep and its loop. Clearing the field lets the next
	 * startCounting start a fresh thread.
	 */
	private void endCounting() {
		if (updateThread != null) {
			updateThread.interrupt();
			updateThread = null;
		}
	}

	@Override
	public void onNumEdited(double num) {
		TCPStruct.Auction auc = RoomController.getInstance().getCurrentAuction();
		TCPStruct.AuctionBid bid = RoomController.getInstance()
				.getCurrentAuctionBid();

		// Bids are checked only in BIDDING, where the current auction and bid are read without
		// null checks.
		if (RoomController.getInstance().getRoomState() != TCPStruct.RoomState.RoomState_BIDDING)
			ToastUtil.showToast("拍卖尚未开始，请等待。");
		else {
			double curPrice;
			if (bid.currentPrice == 0)
				curPrice = auc.startPrice;
			else
				curPrice = bid.currentPrice + auc.addPrice;

			if (num < curPrice)
				ToastUtil.showToast("出价无效，不能低于当前最高价+加价。");
			else {
				if (!RoomController.getInstance().sendBid(num))
					ToastUtil.showToast("出价失败,请重试");
			}
		}
	}

	@Override
	public void onButtonClick(View btn) {
		switch (btn.getId()) {
		case R.id.auction_room_topic_btn:
			Intent intent = new Intent(this, TopicAuctions.class);
			intent.putExtra("topic", mTopic);
			startActivity(intent);
			break;
		case R.id.auction_room_more_btn:
			SystemUtil.hideSoftInput(mChatEdit);
			if (mMoreLayer.getVisibility() == View.GONE)
				mMoreLayer.setVisibility(View.VISIBLE);
			else
				mMoreLayer.setVisibility(View.GONE);
			break;
		case R.id.auction_room_send_btn:
			if (mChatEdit.getText().toString().isEmpty())
				ToastUtil.showToast("发送内容不能为空");
			else {
				RoomController.getInstance().sendChat(
						mChatEdit.getText().toString());
				mChatEdit.setText("");
			}
			break;
		case R.id.auction_room_free_btn:
			// Free bid and add-one share this gate. Outside bidding, an alert says whether the
			// room has ended or has not started yet. A seller whose seller_id equals Global.uid
			// parsed as an int may not bid.
			if (!RoomController.getInstance().isInBiding()) {
				if (RoomController.getInstance().isEnd())
					ToastUtil.showAlertDialog(this, "提示", "本会场拍卖已结束。", null);
				else
					ToastUtil.showAlertDialog(this, "提示", "本会场拍卖尚未开始，敬请关注开始时间。",
						null);
			} else {
				if (mTopic.seller_id == Integer.parseInt(Global.uid)) {
					ToastUtil.showToast("卖家不能参与竞价");
					break;
				}
				TCPStruct.AuctionBid bid = RoomController.getInstance()
						.getCurrentAuctionBid();
				TCPStruct.Auction auc = RoomController.getInstance()
						.getCurrentAuction();
				// The hint shows the same minimum that onNumEdited enforces. The dialog opens
				// preset to 0, so the check there is what rejects low amounts.
				String hint = String.format("不低于:￥%.2f", bid.currentPrice == 0
						? auc.startPrice : bid.currentPrice + auc.addPrice);
				DailogUtil.showNumberEditDailog(this, "自由出价", hint, 0, true, this);
				Log.d("hint",hint+"current"+bid.currentPrice+"add"+auc.addPrice);
			}
			break;
		case R.id.auction_room_add_one_btn:
			if (!RoomController.getInstance().isInBiding()) {
				if (RoomController.getInstance().isEnd())
					ToastUtil.showAlertDialog(this, "提示", "本会场拍卖已结束。", null);
				else
					ToastUtil.showAlertDialog(this, "提示", "本会场拍卖尚未开始，敬请关注开始时间。",
						null);
			} else {
				if (mTopic.seller_id == Integer.parseInt(Global.uid)) {
					ToastUtil.showToast("卖家不能参与竞价");
					break;
				}
				TCPStruct.AuctionBid bid = RoomController.getInstance()
						.getCurrentAuctionBid();
				TCPStruct.Auction auc = RoomController.getInstance()
						.getCurrentAuction();
				// Presets the dialog to exactly the minimum; for example, 150 + 10 gives 160, so
				// confirming raises the bid by one increment.
				double startPrice;
				if (bid.currentPrice == 0)
					startPrice = auc.startPrice;
				else
					startPrice = bid.currentPrice + auc.addPrice;
				DailogUtil.showNumberEditDailog(this, "加一手",
						String.format("出价：￥%.2f", startPrice), startPrice, false,
						this);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onMenuSelected(int tag) {
		switch (tag) {
		case 1:// 缴纳保证金
			if (mTopic.seller_id == Integer.parseInt(Global.uid)) {
				ToastUtil.showToast("卖家不能参与竞价，无需缴纳");
				break;
			}
		// intent is declared here and reassigned in case 2, which works because all cases of a
		// Java switch share one scope.
		Intent intent = new Intent(this, PayBail.class);
		intent.putExtra("topic", mTopic);
		startActivity(intent);
			break;
		case 2:// 阅读竞拍规则
		intent = new Intent(this, WebActivity.class);
		intent.putExtra("title", "竞拍规则");
		intent.putExtra("content", mTopic.content);
		startActivity(intent);
			break;
		case 3:// 分享
		// Sharing waits for the banner bitmap download. The payload is a ShareInfo that carries
		// the topic, serialized with Gson.
		HttpNetwork.getInstance().getBitmap(
				StringUtil.imgUrl(mTopic.banner), new HttpNetwork.BitmapLoaded() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap) {
					HttpStruct.ShareInfo shareInfo = new HttpStruct.ShareInfo();
					shareInfo.topic = mTopic;
					Share share = new Share(AuctionRoom2.this);
					share.share(mTopic.title, mTopic.content, bitmap,
						new Gson().toJson(shareInfo));
		
				}
			});
			break;

		default:
			break;
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onRoomEvent(int event, Object[] params) {
		switch (event) {
		case AUCTION_BID_READY:
			mInfoRoot.setVisibility(View.VISIBLE);
			mInfo.setVisibility(View.VISIBLE);
			mMoreBtn.setVisibility(View.VISIBLE);
		// AUCTION_BID_READY has no break. It shows the info panels and then falls through to the
		// same full refresh, countdown included, as the three events below.
		case AUCTION_BID_BEGIN:
		case ROOM_INFO:
		case ROOM_BEGIN:
			updateView(event, true);
			break;
		case AUCTION_BID_END:
			// Stops the thread before the full refresh. The dialog then builds its outcome text
			// from params[0], the auction, and params[1], the final bid.
			endCounting();
			updateView(event, true);
			String msg = createDealString((TCPStruct.Auction) params[0],
					(TCPStruct.AuctionBid) params[1]);
			ToastUtil.showDailogTip("成交信息", msg);
			break;
		case AUCTION_BID_CHANGE:
			updateView(event, false);
			break;
		case BID_RETURN:
			// params[0] is the success flag. On success params[1] is the price. On failure
			// params[1] is the reason and params[2] is the price, which is why the format
			// arguments are swapped.
			if (params[0].equals(true))
				ToastUtil.showToast(String.format("出价￥%.2f成功", params[1]));
			else
				ToastUtil.showToast(String.format("出价￥%.2f失败，%s", params[2],
						params[1]));
			break;
		case AUCTION_TIME_REJECT:
			// Restarts the countdown against the current bid's end time.
			startCounting();
			break;
		case ROOM_ERROR:
			int code = (Integer) params[0];
			String message = (String) params[1];
			// Code 1 shows an alert whose button opens PayBail for this topic. Code 2 asks the
			// user to re-enter and finishes. Any other code is ignored.
			if (code == 1) {
				ToastUtil.showAlertDialog(this, "温馨提示", message,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(AuctionRoom2.this,
										PayBail.class);
								intent.putExtra("topic", mTopic);
								startActivity(intent);
							}
						});
			} else if (code == 2) {
				ToastUtil.showToast("请重新进入房间。");
				finish();
			}
			break;
		case ENTER:
			boolean success = (Boolean) params[0];
			// Closes the entering dialog on both results. A failure shows the reason in params[1]
			// and leaves the room screen.
			closeDialog();
			if (!success) {
				ToastUtil.showToast((String) params[1]);
				finish();
			}
			break;
		case USER_CHAT:
			mAdapter.notifyDataSetChanged();
			// With the header at position 0, the adapter's last row sits at list position
			// getCount(), so this scrolls to the newest message.
			mChatList.setSelection(mAdapter.getCount());
			updateView(event, false);
			break;
		case HISTORY_LOADED:
			int addNums = (Integer) params[0];
			mSwipeRefreshLayout.setRefreshing(false);
			mAdapter.notifyDataSetChanged();
			// Skips the header and the addNums loaded rows, and is capped at getCount(). For
			// example, 20 loaded rows give position 21.
			int pos = addNums + 1;
			if (pos > mAdapter.getCount())
				pos = mAdapter.getCount();
			mChatList.setSelection(pos);
			updateView(event, false);
			break;
		}
	}

	@Override
	public void onRoomFailed() {
		closeDialog();
		finish();
	}

	/**
	 * Hour, minute and second display of the countdown to end, an absolute time in milliseconds on
	 * TalvedexApplication's clock.
	 */
	private class TimeView {
		private TextView tv_hour;
		private TextView tv_mintue;
		private TextView tv_second;
		private long end;

		public TimeView() {
			end = 0;
			tv_hour = (TextView) findViewById(R.id.auction_room_time_hour);
			tv_mintue = (TextView) findViewById(R.id.auction_room_time_mintues);
			tv_second = (TextView) findViewById(R.id.auction_room_time_second);
		}

		/**
		 * Redraws at once, so a new end time shows without waiting for the next tick.
		 */
		public void setEndTime(long end) {
			this.end = end;
			updateView();
		}

		/**
		 * Whole seconds remaining, clamped at zero. For example, 3725 s shows 01:02:05. Hours are
		 * not wrapped at 24, so 90000 s shows 25:00:00.
		 */
		public void updateView() {
			long remain = (end - TalvedexApplication.currentTimeMillis()) / 1000;
			if (remain < 0)
				remain = 0;
			long h = remain / 3600;
			tv_hour.setText(String.format("%02d", h));
			long m = remain % 3600 / 60;
			tv_mintue.setText(String.format("%02d", m));
			long s = remain % 60;
			tv_second.setText(String.format("%02d", s));
		}
	}

	/**
	 * Restarts this activity with the same intent and a new topic, with the transition animations
	 * suppressed before and after finish. The new instance enters its own room in its initView.
	 */
	public void reload(HttpStruct.Topic topic) {
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		intent.putExtra("topic", topic);
		startActivity(intent);
	}

	/**
	 * Posts a countdown redraw to the UI thread every 100 ms. An interrupt during the sleep exits
	 * through the catch; one that comes between checks ends the loop at the next check. A redraw
	 * already posted can still run after endCounting.
	 */
	private class UpdateTimeThread extends Thread {
		@Override
		public void run() {
			while (!isInterrupted()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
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
	
	
}
