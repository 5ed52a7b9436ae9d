/*
 * Shows one auction topic: a header with its banner, title, seller, timing, follow toggle and bail
 * button, above a swipe-refreshable list of the topic's auctions. initView takes the topic from
 * the intent's serialized "topic" extra, or else from the id and type extras plus a GetTopic
 * request. It then wires the list, header and share icon and starts the GetTopicAuctions request.
 * Both responses fill the shared fields mTopic, is_att and is_pay_bail and then call updateView,
 * which draws the header only once mTopic is set. A list row opens AuctionDetailActivity and the
 * bail button opens PayBail.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.share.Share;
import com.lanvibex.util.DateUtil;
import com.lanvibex.util.StringUtil;
import com.lanvibex.util.ToastUtil;
import com.google.gson.Gson;
import com.talvedex.Global;
import com.talvedex.TalvedexApplication;
import com.talvedex.R;
import com.talvedex.adapter.AuctionAdpater;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

public class TopicAuctions extends BaseActivity{
	
	public static final String TOPIC_ID="topic_id";
	public static final String TOPIC_TYPE="topic_type";
	
	
	ListView mAuctionsListView;
	AuctionAdpater mAdpater;
	ImageButton mFocusBtn;
    private SwipeRefreshLayout mSwipeRefreshLayout;
	
	HttpStruct.Topic mTopic;
	/**
	 * Stays 0 only when neither the topic extra nor TOPIC_ID gives an id, and initView then
	 * finishes before building any view.
	 */
	private int mTopicId=0;
	private int mTopicType=1;
	/**
	 * Whether the current user follows this topic; it is set from each auction-list response and
	 * flipped after each successful follow or unfollow request.
	 */
	private boolean is_att=false;

	boolean is_pay_bail=false;
	
	@Override
	protected void initView() {
		setContentView(R.layout.topic_auctions);
		
		mTopic=(HttpStruct.Topic) getIntent().getSerializableExtra("topic");
		if(mTopic!=null){
			mTopicId=mTopic.id;
			mTopicType=mTopic.type;
		}else{
			mTopicId=getIntent().getIntExtra(TOPIC_ID, 0);
			mTopicType=getIntent().getIntExtra(TOPIC_TYPE, 1);
			// Without an id nothing can be fetched, so the activity closes and returns before any
			// view lookup or request.
			if(mTopicId==0){
				finish();
				return;
			}
			// mTopic is still null here, so the header stays unfilled until this request's
			// response sets it and calls updateView.
			requestTopic(mTopicId);
		}
		
		mAuctionsListView=(ListView) findViewById(R.id.topic_auctions_list);
		
		View head=LayoutInflater.from(this).inflate(R.layout.topic_auctions_head, null);
		mFocusBtn=(ImageButton) head.findViewById(R.id.btn_focus);
		mFocusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTopic != null) {
					// A seller viewing their own topic only gets a toast, and no follow request is
					// sent.
					if (mTopic.seller_id == Integer.valueOf(Global.uid)) {
						ToastUtil.showToast("卖家不能参与竞价，无需缴纳");
					} else {
						HttpRequest.FocusOption option = new HttpRequest.FocusOption();
						if (is_att) {
							option.deleteFocus(mTopic.id,2);
						} else {
							option.addFocus(mTopic.id,2);
						}

						HttpNetwork.getInstance().request(option,
								new HttpNetwork.NetResponseCallback() {
							@Override
							public void onResponse(HttpRequestPacket request,
									HttpResponsePacket response) {
								ToastUtil.showToast(response.message);
								// The flag flips only on a success code, so a failed request
								// leaves the icon as it was.
								if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
									is_att=!is_att;
									updateView();
								}
								}
							}, new HttpNetwork.NetErrorCallback() {
								@Override
								public void onError(HttpRequestPacket request,
										String errorMsg) {
									ToastUtil.showToast(errorMsg);
								}
					});
					}
				}
			}
		});
		
		mAuctionsListView.addHeaderView(head);
		mAdpater=new AuctionAdpater(this);
		// Topic type 1 selects adapter type 2 and type 2 selects adapter type 3; any other topic
		// type keeps the adapter's default.
		if(mTopicType==1){
			mAdpater.setType(2);
		}else if(mTopicType==2){
			mAdpater.setType(3);
		}
		
		mAuctionsListView.setAdapter(mAdpater);
		mAuctionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// item的position是从head开始算的
				if (position == 0) {
					return;
				} else {
					// Subtracts 1 because the header takes position 0, so tapping list position 3
					// opens adapter item 2.
					HttpStruct.Auction auction = (HttpStruct.Auction) mAdpater
							.getItem(position - 1);
					Intent intent = new Intent(TopicAuctions.this,
							AuctionDetailActivity.class);
					intent.putExtra("auction_id", auction.id);
					// This boolean extra is true only for topic type 2.
					intent.putExtra("belong_room",
							mTopicType == 2);
					startActivity(intent);
				}
			}
		});
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.tint_bar, R.color.yellow, R.color.orange,R.color.green);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() { request();}

        });
        // The spinner is shown up front for the first load, and both callbacks in request() turn
        // it off.
        mSwipeRefreshLayout.setRefreshing(true);
        
		request();
		
		ImageView img =new ImageView(this);
		FrameLayout.LayoutParams layoutParams =new FrameLayout.LayoutParams (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
		img.setPadding(10, 0, 10, 0);
		img.setLayoutParams(layoutParams);
		img.setImageResource(R.drawable.index_share_ico);
		 img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sharing waits for the banner bitmap to load. It then passes the topic's
					// title, content, that bitmap and the topic wrapped in a ShareInfo as JSON.
					// With no topic loaded, the tap does nothing.
					if(mTopic!=null){
						HttpNetwork.getInstance().getBitmap(StringUtil.imgUrl(mTopic.banner),new HttpNetwork.BitmapLoaded(){
							@Override
							public void onBitmapLoaded(Bitmap bitmap) {
								HttpStruct.ShareInfo shareinfo =new HttpStruct.ShareInfo();
								shareinfo.topic=mTopic;//专场
								Share share =new Share(TopicAuctions.this);
								share.share(mTopic.title, mTopic.content, bitmap, new Gson().toJson(shareinfo));	
							}});
					}
				}
			});
		setupTitle("专场拍品", img);
	}

	@Override
	protected void updateView() {
		// Does nothing until mTopic is set. If the auction-list response arrives before GetTopic,
		// its flags stay stored and are drawn when GetTopic's response calls this again.
		if(mTopic!=null){
			if(is_att){
                mFocusBtn.setImageResource(R.drawable.auction_focused);
            }else{
                mFocusBtn.setImageResource(R.drawable.auction_unfocused);
            }
			TextView time=(TextView) findViewById(R.id.topic_auctions_time);
			// Current time in seconds, compared with the topic's start. With starttime 1000 and
			// now 900, the start time shows in READY_TIME format; from 1000 on, the end time shows
			// in END_TIME format.
			int now=(int) (TalvedexApplication.currentTimeMillis()/1000);
			if (now < mTopic.starttime) {
				time.setText(DateUtil.formatDate(mTopic.starttime,
						DateUtil.READY_TIME));
			} else {
				time.setText(DateUtil.formatDate(mTopic.endtime,
						DateUtil.END_TIME));
			}
			// Type 2 topics hide the time line entirely.
			if(mTopic.type==2){
				time.setVisibility(View.GONE);
			}
			
			TextView title=(TextView) findViewById(R.id.topic_auctions_title);
			title.setText(mTopic.title);
			TextView name=(TextView) findViewById(R.id.topic_auctions_seller_name);
			name.setText("送拍机构："+mTopic.seller_name);
			NetworkImageView banner=(NetworkImageView) findViewById(R.id.topic_auctions_banner);
			banner.setImageUrl(StringUtil.imgUrl(mTopic.banner), HttpNetwork.imageLoader());
			
	        Button payBtn=(Button) findViewById(R.id.btn_pay_bail);
	        // A paid bail disables the button, so onButtonClick cannot open PayBail again.
	        if(is_pay_bail){
	        	payBtn.setEnabled(false);
	        	payBtn.setText("已缴纳保证金");
	        }else{
	        	payBtn.setText("报名交保证金");
	        	payBtn.setEnabled(true);
	        }
		}
	}

	@Override
	public void onButtonClick(View btn) {
		switch(btn.getId()){
		case R.id.btn_pay_bail:
			// PayBail opens only when the topic is loaded and its bail is unpaid, which matches
			// the enabled state set in updateView.
			if(mTopic!=null && !is_pay_bail){
				Intent intent=new Intent(this,PayBail.class);
				intent.putExtra("topic", mTopic);
				startActivity(intent);
			}
		}
	}

	private void requestTopic(int topicId) {
		// The request is built from mTopicId, which initView sets to this same value before
		// calling. A non-success response leaves mTopic as it was.
		if(topicId==0)return;
		HttpNetwork.getInstance().request(
				new HttpRequest.GetTopic(mTopicId),
				new HttpNetwork.NetResponseCallback() {
					@Override
					public void onResponse(HttpRequestPacket request,
							HttpResponsePacket response) {
						if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
							mTopic = (HttpStruct.Topic) response.getData(request.getResponseType());
							updateView();
						}
					}
				});
	}
	
	private void request() {
		HttpNetwork.getInstance().request(
				new HttpRequest.GetTopicAuctions(mTopicId),
				new HttpNetwork.NetResponseCallback() {
					@Override
					public void onResponse(HttpRequestPacket request,
							HttpResponsePacket response) {
						if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
							HttpStruct.TopicAuctionsData data=(HttpStruct.TopicAuctionsData) response
									.getData(request.getResponseType());
							// An empty or missing list only shows a toast, and the adapter keeps
							// whatever auctions it already held.
							if (data == null || data.auctions==null || data.auctions.size() == 0) {
								ToastUtil.showToast("该专场内无拍品");
							} else {
								mAdpater.setAuctions(data.auctions);
							}
							// The follow and bail flags are taken from any non-null data, even
							// when it holds no auctions.
							if(data!=null){
								is_att = data.is_att;
								is_pay_bail=data.is_pay_bail;
								updateView();
							}
						}else{
							ToastUtil.showToast(response.message);
						}
						// Runs after every response, success or not, so the spinner is cleared;
						// network errors clear it in the error callback below.
						mSwipeRefreshLayout.setRefreshing(false);
					}
				}, new HttpNetwork.NetErrorCallback() {
                    @Override
                    public void onError(HttpRequestPacket request, String errorMsg) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
	}
}
