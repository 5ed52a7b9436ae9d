package com.talvedex.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.tcp.TCPNetwork;
import com.lanvibex.util.DailogUtil;
import com.lanvibex.util.SystemUtil;
import com.lanvibex.util.ToastUtil;
import com.lanvibex.util.UIHandlerUtil;
import com.talvedex.TalvedexApplication;
import com.talvedex.R;
import com.talvedex.adapter.AuctionRoomAdpater;
import com.talvedex.controller.RoomController;
import com.talvedex.controller.RoomEventListener;
import com.talvedex.packet.HttpStruct;
import com.talvedex.packet.TCPStruct;

/**
 * Chat and bidding screen for one auction room; room events arrive through onRoomEvent and bid
 * amounts through onNumEdited.
 */
@SuppressLint("DefaultLocale")
public class TalkAuction extends BaseActivity implements RoomEventListener, DailogUtil.OnNumEditListenr {
	private Dialog mProgressDialog = null;
	private EditText mChatEdit;
	private TextView mHistoryNumView;
	private ListView mChatList;
	private AuctionRoomAdpater mAdapter;
	private HttpStruct.Topic mTopic; // 保存一个拍卖房间
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private TextView mAuctionName;
	private TextView mAuctionTitle;
	private TextView mAuctionStartPrice;
	private TextView mAuctionAddPrice;
	private TextView mTimeTitle;
	private ImageView mAuctionState;
	private View mMoreLayer;
	private TextView mCurrentPrice;
	private TextView mCurrentUser;
	private View mInfoRoot;
	private TimeView mTimeView;
	private Thread updateThread;

	@Override
	@SuppressLint("InflateParams")
	protected void initView() {
		setContentView(R.layout.talk);
		// Must run before the null check, because it reads the "topic" extra into mTopic; without
		// a topic the activity finishes.
		initConnect();

		if (mTopic == null) {
			finish();
		} else {
			setupTitle(mTopic.title);
			mChatEdit = (EditText) findViewById(R.id.auction_room_chat_edit);
			mChatList = (ListView) findViewById(R.id.auction_room_list);
			mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.auction_room_list_swiperefresh);

			View head = LayoutInflater.from(this).inflate(R.layout.auction_room_list_head, null);
			mHistoryNumView = (TextView) head.findViewById(R.id.auction_room_list_head_text);
			int count = RoomController.getInstance().getHistoryCount();
			if (count > 0) {
				mHistoryNumView.setText(String.format("还有%d条历史记录", count));
			} else {
				mHistoryNumView.setText("没有历史记录了");
			}
			head.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					RoomController.getInstance().loadHistory();
				}
			});
			mChatList.addHeaderView(head);

			mAdapter = new AuctionRoomAdpater(this, false, mTopic.seller_id);
			mChatList.setAdapter(mAdapter);
			mChatList.setOverScrollMode(ListView.OVER_SCROLL_NEVER);

			mTimeView = new TimeView();

			mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// When loadHistory returns false no history event follows, so the spinner is
					// stopped here after one second; otherwise event 11 stops it.
					if (!RoomController.getInstance().loadHistory()) {
						mSwipeRefreshLayout.postDelayed(new Runnable() {

							@Override
							public void run() {
								mSwipeRefreshLayout.setRefreshing(false);
							}

						}, 1000);
					}
				}
			});

			mChatEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
				}
			});
		}
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeDialog();

		RoomController.getInstance().exitRoom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//触碰屏幕任何位置,隐藏输入法
		SystemUtil.hideSoftInput(mChatEdit);
		return super.onTouchEvent(event);
	}

	@Override
	protected void updateView() {
	}
	/**
	 * Not connected: connects on a background thread, finishing on failure and showing a progress
	 * dialog on the UI thread on success. Already connected: the dialog is shown only if the
	 * enter-room request was sent. Event 9 closes it.
	 */
	private void initConnect() {
		mTopic = (HttpStruct.Topic) getIntent().getSerializableExtra("topic");
		RoomController.getInstance().setTopic(mTopic);
		RoomController.getInstance().setEventListener(this);
		if (!TCPNetwork.getInstance().isConnected()) { // 是否已连接服务器
			new Thread() {
				@Override
				public void run() {
					// 连接失败，退出
					if (!TCPNetwork.getInstance().connect()) {
						UIHandlerUtil.sendEmptyMessage(0, new Handler.Callback() {

							@Override
							public boolean handleMessage(Message msg) {
								ToastUtil.showToast("连接服务器失败，请检查网络连接");
								finish();
								return false;
							}
						});
						return;
					}
					UIHandlerUtil.sendEmptyMessage(0, new Handler.Callback() {

						@Override
						public boolean handleMessage(Message msg) {
							closeDialog();
							// A screen left while connecting gets no dialog.
							if (isFinishing())
								return false;
							mProgressDialog = ToastUtil.showLoadingDialog(TalkAuction.this, "正在连接服务器，请稍后。。。");
							return false;
						}
					});
				}
			}.start();
		} else if (RoomController.getInstance().sendEnterRoom()) {
			closeDialog();
			mProgressDialog = ToastUtil.showLoadingDialog(this, "正在进入拍卖房间，请稍后。。。");
		}
	}


	/**
	 * Does nothing when no dialog is open; clearing the field lets the next dialog replace it.
	 */
	private void closeDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	public void onNumEdited(double num) {
		//获取商品基本信息
		TCPStruct.Auction auc = RoomController.getInstance().getCurrentAuction();
		TCPStruct.AuctionBid bid = RoomController.getInstance().getCurrentAuctionBid();//获取拍卖状态
		if (RoomController.getInstance().getRoomState() != TCPStruct.RoomState.RoomState_BIDDING) {
			ToastUtil.showToast("拍卖尚未开始，请等待。");
		} else {
			// The lowest valid bid is the start price while currentPrice is 0, otherwise current
			// price plus increment. With current 100 and increment 10 the bid must be at least
			// 110; exactly 110 is accepted.
			double curPrice = 0;
			// 获取当前竞拍价格,如果当前无人竞拍,那么当前竞拍就是开始竞价
			if (bid.currentPrice == 0)
				curPrice = auc.startPrice;
			else
				curPrice = bid.currentPrice + auc.addPrice;
			if (num < curPrice) {
				ToastUtil.showToast("出价无效，不能低于当前最高价+加价。");
			} else {
				if (!RoomController.getInstance().sendBid(num)) {
					ToastUtil.showToast("出价失败,请重试");
				}
			}
		}
	}

	@Override
	public void onButtonClick(View btn) {
		switch (btn.getId()) {
			case R.id.auction_room_send_btn:
				if (mChatEdit.getText().toString().isEmpty()) {
					ToastUtil.showToast("发送内容不能为空");
				} else {
					Log.d("1", "111111");
					RoomController.getInstance().sendChat(mChatEdit.getText().toString());
					Log.d("6", "666666");
					mChatEdit.setText("");
				}
				break;
		}
	}

	private class UpdateTimeThread extends Thread {

		@Override
		public void run() {
			// Refreshes the countdown every 100 ms through the UI thread; an interrupt during
			// sleep ends the loop.
			while (!isInterrupted()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
				UIHandlerUtil.sendEmptyMessage(0, new Handler.Callback() {

					@Override
					public boolean handleMessage(Message arg0) {
						mTimeView.updateView();
						return true;
					}
				});
			}
		}

	}

	private class TimeView {
		private long end = 0;
		private TextView tv_hour;
		private TextView tv_mintue;
		private TextView tv_second;

		public TimeView() {
			tv_hour = (TextView) findViewById(R.id.auction_room_time_hour);
			tv_mintue = (TextView) findViewById(R.id.auction_room_time_mintues);
			tv_second = (TextView) findViewById(R.id.auction_room_time_second);
		}

		public void setEndTime(long end) {
			this.end = end;
			updateView();
		}

		public void updateView() {
			// Remaining seconds shown as hh:mm:ss, e.g. 3725 s gives 01:02:05. Hours are not
			// wrapped, so 90000 s shows 25, and a past end time shows 00:00:00.
			long remain = (end - TalvedexApplication.currentTimeMillis()) / 1000;
			if (remain < 0)
				remain = 0;
			long temp = remain / 3600;
			tv_hour.setText(String.format("%02d", temp));
			temp = remain % 3600 / 60;
			tv_mintue.setText(String.format("%02d", temp));
			temp = remain % 60;
			tv_second.setText(String.format("%02d", temp));
		}
	}
	@Override
	@SuppressLint("DefaultLocale")
	public void onRoomEvent(int event, Object[] params) {
		switch (event) {
			case 6: {
				// params[0] is the success flag; on success params[1] is the amount, on failure
				// params[1] is the message and params[2] the amount.
				if (params[0].equals(true)) {
					// 出价成功
					ToastUtil.showToast(String.format("出价￥%.2f成功", params[1]));
				} else {
					// 出价失败
					ToastUtil.showToast(String.format("出价￥%.2f失败，%s", params[2], params[1]));
				}
			}
			break;
			case 9: {
				// params[0] is the enter-room result; params[1] carries the message on failure.
				boolean result = (Boolean) params[0];
				closeDialog();
				if (!result) {
					// 进入房间失败，退出当前活动
					ToastUtil.showToast((String) params[1]);
					finish();
				}
			}
			break;
			case 10: {
				mAdapter.notifyDataSetChanged();
				// The list has one header row, so the adapter count is the list position of the
				// last message.
				mChatList.setSelection(mAdapter.getCount());
			}
			break;
			case 8: {
				int reason = (Integer) params[0];
				String errorMsg = (String) params[1];
				// Only reason 2 forces leaving the room; other reasons are ignored.
				if (reason == 2) {
					ToastUtil.showToast("请重新进入房间。");
					finish();
				}
			}
			break;
			case 11: {
				int addNums = (Integer) params[0];
				mSwipeRefreshLayout.setRefreshing(false);
				mAdapter.notifyDataSetChanged();
				// params[0] is the number of history items added at the top; adding 1 skips the
				// header so the message that was first before loading stays in view. Capped at the
				// adapter count.
				int pos = addNums + 1;
				if (pos > mAdapter.getCount()) {
					pos = mAdapter.getCount();
				}
				mChatList.setSelection(pos);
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
