/*
 * Shows the detail screen for one auction and lets the user follow it, pay the bail, step a
 * proposed bid up or down, place the bid and share the item. The auction id comes from the
 * launching intent, and request() fetches the detail into the shared auctionDetail field.
 * updateView() then renders the status, prices, album pager, attributes, detail images and bid log
 * from that field, and resets the proposed bid in nowPrice. Every click handler reads
 * auctionDetail and does nothing until the first response has arrived. While the screen is
 * resumed, two 3-second timers run: one polls the newest bids for a running auction and one
 * advances the album pager.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.share.Share;
import com.lanvibex.uiextention.FixedViewPager;
import com.lanvibex.util.DateUtil;
import com.lanvibex.util.StringUtil;
import com.lanvibex.util.ToastUtil;
import com.lanvibex.util.UIHandlerUtil;
import com.google.gson.Gson;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AuctionDetailActivity extends BaseActivity {
    /**
     * Intent extra key for the auction id. It is read first as an int, and read as a String that
     * is parsed when the int lookup gives 0.
     */
    public static final String AUCTION_ID = "auction_id";
    /**
     * Intent extra key for a boolean. When true, updateView hides the pay and option areas and
     * shows room-bidding text instead of the end time.
     */
    public static final String BELONG_ROOM = "belong_room";

    /**
     * Stays null until the first successful detail response, then is replaced whole on every
     * refresh. The focus, pay, bail-result, bid-log and polling code also change its fields in
     * place.
     */
    HttpStruct.AuctionDetail auctionDetail;
    View viewNoAuction;
    FixedViewPager mViewPager;
    View viewStatus;
    View viewContent;
    View viewOption;
    View viewHasAlbums;
    View viewNoAlbums;
    View viewAuctionLog;
    TextView textStatus;
    TextView textTime;
    TextView textTitle;
    TextView textNowPrice;
    ImageButton btnFocus;
    TextView textApply;
    TextView textJoin;
    TextView textStartPrice;
    TextView textAddPrice;
    TextView textBailPrice;
    TextView textKeepPrice;
    TextView textMarketPrice;
    TextView textFrieght;
    TextView textAuctionLog;
    Button btnAllAuctionLog;
    LinearLayout viewAuctionLogs;
    LinearLayout viewAttDetail;
    LinearLayout viewDetailPage;
    TextView textAttTitle;
    View viewHasPay;
    View viewNoPay;
    Button btnPay;
    TextView btnDel;
    TextView btnAdd;
    TextView textWillAddPrice;
    Button btnAddPrice;
    private Timer mTimer;
    private Timer mPlayTimer;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The page count is derived from auctionDetail, so updateView must call notifyDataSetChanged
     * after each replacement.
     */
    Adapter mAdapter = new Adapter();

    /**
     * Auction id sent with the detail request and the newest-logs request; it stays 0 when the
     * extras carry no usable id.
     */
    int gid;
    /**
     * Index of the highlighted indicator dot, kept in step with the pager by onPageSelected.
     */
    int mCurrentPage = 0;
    boolean belongRoom = false;
    /**
     * Time of the last accepted pull-to-refresh. The first load in initView does not set it, so an
     * immediate pull is still accepted.
     */
    long loadTime;
    /**
     * Proposed bid shown in textWillAddPrice. updateView sets it, the minus and plus buttons step
     * it, and btnAddPrice submits it.
     */
    double nowPrice;

    /**
     * Becomes true once a non-null album list has been seen, so later updateIndicate calls only
     * recolor the dots instead of adding more.
     */
    private boolean inited = false;
    /**
     * One dot per album, in the same order as the pager positions, so dot i matches page i.
     */
    private List<ImageView> mIndicates = new ArrayList<>();

    @Override
    protected void initView() {
        setContentView(R.layout.auction_detail);

        if (getIntent() != null) {
            // The int lookup returns 0 when the extra is missing or stored as a String, which
            // triggers the string fallback below. For example "1234" parses to 1234; text that is
            // not a number leaves gid at 0.
            gid = getIntent().getExtras().getInt(AUCTION_ID, 0);
            belongRoom = getIntent().getExtras().getBoolean(BELONG_ROOM, false);
            if (gid == 0) {
                String gidStr = getIntent().getExtras().getString(AUCTION_ID);
                if (!TextUtils.isEmpty(gidStr)) {
                    try {
                        gid = Integer.parseInt(gidStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        mViewPager = (FixedViewPager) findViewById(R.id.index_viewpager);
        mViewPager.setAdapter(mAdapter);
        // Page changes here come from the auto-play timer in onResume, which calls setCurrentItem.
        mViewPager.setCanScroll(false);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the dot highlight in step with whichever page the timer moved to.
                mCurrentPage = position;
                updateIndicate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.topic_swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.tint_bar, R.color.yellow, R.color.orange, R.color.green);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Throttles manual refreshes to one per 10 seconds. A pull at 0 s sends a request,
                // one at 6 s only stops the spinner, and one at 11 s sends again.
                if (System.currentTimeMillis() - loadTime < 10000) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                loadTime = System.currentTimeMillis();
                request();
            }
        });
        viewNoAuction = findViewById(R.id.linearlayout_no_auction);
        viewStatus = findViewById(R.id.view_status);
        viewContent = findViewById(R.id.view_content);
        viewOption = findViewById(R.id.view_option);
        viewHasAlbums = findViewById(R.id.view_has_albums);
        viewNoAlbums = findViewById(R.id.view_no_albums);
        textStatus = (TextView) findViewById(R.id.text_head_status);
        textTime = (TextView) findViewById(R.id.text_time);
        textTitle = (TextView) findViewById(R.id.text_title);
        textNowPrice = (TextView) findViewById(R.id.text_now_price);
        btnFocus = (ImageButton) findViewById(R.id.btn_focus);
        textApply = (TextView) findViewById(R.id.text_apply);
        textJoin = (TextView) findViewById(R.id.text_join);
        textStartPrice = (TextView) findViewById(R.id.text_start_price);
        textAddPrice = (TextView) findViewById(R.id.text_add_price);
        textBailPrice = (TextView) findViewById(R.id.text_bail_price);
        textKeepPrice = (TextView) findViewById(R.id.text_keep_price);
        textMarketPrice = (TextView) findViewById(R.id.text_market_price);
        textFrieght = (TextView) findViewById(R.id.text_freight);
        viewAuctionLog = findViewById(R.id.linearlayout_auction_log);
        textAuctionLog = (TextView) findViewById(R.id.text_auction_log);
        btnAllAuctionLog = (Button) findViewById(R.id.btn_all_auction_log);
        viewAuctionLogs = (LinearLayout) findViewById(R.id.auction_logs);
        viewAttDetail = (LinearLayout) findViewById(R.id.view_att_detail);
        viewDetailPage = (LinearLayout) findViewById(R.id.view_detail_page);
        textAttTitle = (TextView) findViewById(R.id.text_att_title);
        viewHasPay = findViewById(R.id.auction_has_pay_view);
        viewNoPay = findViewById(R.id.auction_no_pay_view);
        btnPay = (Button) findViewById(R.id.btn_pay);
        btnDel = (TextView) findViewById(R.id.btn_del);
        btnAdd = (TextView) findViewById(R.id.btn_add);
        btnAddPrice = (Button) findViewById(R.id.btn_add_price);
        textWillAddPrice = (TextView) findViewById(R.id.text_will_add_price);

        // The content sections stay hidden until updateView has an auction to show.
        viewStatus.setVisibility(View.GONE);
        viewContent.setVisibility(View.GONE);
        viewOption.setVisibility(View.GONE);
        btnFocus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (auctionDetail != null) {
                    HttpRequest.FocusOption option = new HttpRequest.FocusOption();
                    // Sends a remove or an add depending on the current follow flag. On success
                    // the flag is flipped locally instead of being refetched, the icon is redrawn
                    // and a RECIVER_FOCUS_CHANGE broadcast is sent.
                    if (auctionDetail.is_att) {
                        option.deleteFocus(auctionDetail.auction.id, 1);
                    } else {
                        option.addFocus(auctionDetail.auction.id, 1);
                    }
                    HttpNetwork.getInstance().request(option, new HttpNetwork.NetResponseCallback() {
                        @Override
                        public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
                            if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
                                auctionDetail.is_att = !auctionDetail.is_att;
                                updateView();
                                sendBroadcast(new Intent(Global.RECIVER_FOCUS_CHANGE));
                            } else {
                                ToastUtil.showToast(response.message);
                            }
                        }
                    }, new HttpNetwork.NetErrorCallback() {
                        @Override
                        public void onError(HttpRequestPacket request, String errorMsg) {
                            ToastUtil.showToast(errorMsg);
                        }
                    });
                }
            }
        });
        // This button is hidden here and is not made visible anywhere in this class.
        btnAllAuctionLog.setVisibility(View.GONE);
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (auctionDetail != null) {
                    // Three cases. The seller gets a toast. An auction with owner_tid above 0
                    // first fetches that topic and hands it to PayBail. Any other auction passes
                    // itself. Both launches use ORDER_BAIL_PAY_REQUEST, which onActivityResult
                    // checks.
                    if (auctionDetail.auction.seller_id == Integer.parseInt(Global.uid)) {
                        ToastUtil.showToast("卖家不能参与竞价，无需缴纳");
                    } else if (auctionDetail.owner_tid > 0) {
                        HttpNetwork.getInstance().request(new HttpRequest.GetTopic(auctionDetail.owner_tid),
                                new HttpNetwork.NetResponseCallback() {
                                    @Override
                                    public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
                                        if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
                                            HttpStruct.Topic topic = (HttpStruct.Topic)response.getData(request.getResponseType());
                                            Intent intent = new Intent(AuctionDetailActivity.this, PayBail.class);
                                            intent.putExtra("topic", topic);
                                            startActivityForResult(intent, Global.ORDER_BAIL_PAY_REQUEST);
                                        }
                                    }
                                });
                    } else {
                        // PayBail receives the auction object under the key "auction" here,
                        // whereas the topic branch above uses "topic".
                        Intent intent = new Intent(AuctionDetailActivity.this, PayBail.class);
                        intent.putExtra("auction", auctionDetail.auction);
                        startActivityForResult(intent, Global.ORDER_BAIL_PAY_REQUEST);
                    }
                }
            }
        });
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (auctionDetail != null) {
                    // Lowering stops at the first valid bid: one step above the current price, or
                    // the start price when nobody has bid yet. With a price of 100 and a step of
                    // 10, a proposal of 110 stays at 110.
                    if (nowPrice - auctionDetail.auction.addprice > (auctionDetail.auction.nowprice == 0
                            ? auctionDetail.auction.startprice - auctionDetail.auction.addprice : auctionDetail.auction.nowprice)) {
                        nowPrice -= auctionDetail.auction.addprice;
                        textWillAddPrice.setText("¥" + nowPrice);
                    }
                }
            }
        });
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (auctionDetail != null) {
                    // There is no upper limit: each tap adds one step, so 110 with a step of 10
                    // becomes 120.
                    nowPrice += auctionDetail.auction.addprice;
                    textWillAddPrice.setText("¥" + nowPrice);
                }
            }
        });
        btnAddPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (auctionDetail != null) {
                    // Submits whatever nowPrice currently holds. On success the detail is
                    // refetched, and updateView then resets nowPrice to one step above the new
                    // price. A failure code is turned into a message by getErrorString.
                    HttpRequest.UserBid userBid = new HttpRequest.UserBid(auctionDetail.auction.id, nowPrice);
                    HttpNetwork.getInstance().request(userBid, new HttpNetwork.NetResponseCallback() {
                        @Override
                        public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
                            if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
                                ToastUtil.showToast("出价成功");
                                request();
                            } else {
                                ToastUtil.showToast(HttpRequest.UserBid.getErrorString(response.code));
                            }
                        }
                    }, new HttpNetwork.NetErrorCallback() {
                        @Override
                        public void onError(HttpRequestPacket request, String errorMsg) {
                            ToastUtil.showToast(errorMsg);
                        }
                    });
                }
            }
        });

        // The spinner is shown for the first load; both callbacks in request() clear it.
        swipeRefreshLayout.setRefreshing(true);
        request();

        // Share button in the title bar
        {
            // The title-bar view is built in code and handed to setupTitle below together with the
            // screen title.
            ImageView shareView = new ImageView(this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            shareView.setPadding(10, 0, 10, 0);
            shareView.setLayoutParams(params);
            shareView.setImageResource(R.drawable.index_share_ico);
            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != auctionDetail) {

                        // The goods picture is loaded first so it can go into the share. The
                        // auction is then serialized with Gson into the payload, and sharing is
                        // only attempted when the auction has a detail that supplies the share
                        // text.
                        HttpNetwork.getInstance().getBitmap(
                                StringUtil.imgUrl(auctionDetail.auction.goods_pic),
                                new HttpNetwork.BitmapLoaded() {
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        HttpStruct.ShareInfo info = new HttpStruct.ShareInfo();
                                        info.auction = auctionDetail.auction;
                                        if(info.auction!=null
                                                &&info.auction.detail!=null) {
                                            Share share = new Share(AuctionDetailActivity.this);
                                            share.share(auctionDetail.auction.goodsname,
                                                    auctionDetail.auction.detail.content, bitmap,
                                                    new Gson().toJson(info));
                                        }
                                        else {
                                            ToastUtil.showToast("分享失败，请稍后再试");
                                        }
                                    }
                                });

                    }
                }
            });
            setupTitle("拍品详情", shareView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both timers are created with daemon threads in onResume and cancelled in onPause, so
        // polling and auto-play run only while the screen is in the foreground. Each first fires
        // after 3 s and then every 3 s.
        mTimer = new Timer(true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // requestNewestLogs sends nothing unless a detail is loaded and the auction type
                // is 2.
                requestNewestLogs();
            }
        }, 3000, 3000);

        mPlayTimer = new Timer(true);
        mPlayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread does not touch the pager itself; it passes a Handler.Callback
                // through UIHandlerUtil, and the page change runs inside that callback.
                UIHandlerUtil.sendEmptyMessage(0, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // The pager wraps to the first page at the end. With 3 albums it goes 0,
                        // 1, 2, 0. With no albums, cur is 1, which is not less than 0, so it
                        // resets to 0.
                        int cur = mViewPager.getCurrentItem() + 1;
                        if (cur >= mAdapter.getCount()) {
                            cur = 0;
                        }
                        mViewPager.setCurrentItem(cur, true);
                        return false;
                    }
                });
            }
        }, 3000, 3000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mTimer != null) {
            // A cancelled java.util.Timer cannot schedule new tasks, so the fields are cleared and
            // onResume builds fresh timers each time.
            mTimer.cancel();
            mTimer = null;
        }
        if (mPlayTimer != null) {
            mPlayTimer.cancel();
            mPlayTimer = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a finished bail payment that returns data marks the bail as paid. The flag is set
        // locally and the screen is redrawn without a refetch.
        if (requestCode == Global.ORDER_BAIL_PAY_REQUEST && resultCode == Global.ORDER_BAIL_PAY_RESULT && data != null) {
            auctionDetail.is_pay_bail = true;
            updateView();
        }
    }

    @Override
    protected void updateView() {
        super.updateView();
        if (auctionDetail != null) {
            // When the response has no auction, only the "no auction" view is shown; the content
            // sections keep their current visibility.
            if (auctionDetail.auction == null) {
                viewNoAuction.setVisibility(View.VISIBLE);
            } else {
                viewNoAuction.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
                viewStatus.setVisibility(View.VISIBLE);
                viewContent.setVisibility(View.VISIBLE);
                viewOption.setVisibility(View.VISIBLE);
                updateIndicate();

                // Type 1 is shown as waiting to start with the start time. Type 2 is shown as in
                // progress with the end time, or with room text when belongRoom is set. Any other
                // value is shown as ended, with the end time and the bidding options hidden.
                int type = auctionDetail.auction.getAuctionType();
                if (type == 1) {
                    textStatus.setText("等待开始");
                    textStatus.setBackgroundColor(0xffca231c);
                    textTime.setText(DateUtil.formatDate(auctionDetail.auction.starttime, DateUtil.READY_TIME));
                    viewOption.setVisibility(View.VISIBLE);
                    viewAuctionLog.setVisibility(View.GONE);
                } else if (type == 2) {
                    textStatus.setText("正在进行");
                    textStatus.setBackgroundColor(0xffca231c);
                    if (belongRoom) {
                        textTime.setText("会场竞价中");
                    } else {
                        textTime.setText(DateUtil.formatDate(auctionDetail.auction.endtime, DateUtil.BID_TIME));
                    }
                    viewOption.setVisibility(View.VISIBLE);
                    viewAuctionLog.setVisibility(View.VISIBLE);
                } else {
                    textStatus.setText("已经结束");
                    textStatus.setBackgroundColor(0xffb8b8b8);
                    textTime.setText(DateUtil.formatDate(auctionDetail.auction.endtime, DateUtil.END_TIME));
                    viewOption.setVisibility(View.GONE);
                    viewAuctionLog.setVisibility(View.VISIBLE);
                }
                // This flag comes from the server response, unlike belongRoom from the intent, and
                // only hides the time text.
                if (auctionDetail.belong_room) {
                    textTime.setVisibility(View.GONE);
                }
                // The pay button is reset on every update before the bail flag is checked. Paid
                // while waiting gives a disabled "already paid" button. Paid while running or
                // ended shows the has-pay view, which holds the bid controls.
                btnPay.setText("报名缴纳保证金");
                btnPay.setEnabled(true);
                if (auctionDetail.is_pay_bail) {
                    if (type == 1) {
                        viewHasPay.setVisibility(View.GONE);
                        viewNoPay.setVisibility(View.VISIBLE);
                        btnPay.setText("已缴纳保证金");
                        btnPay.setEnabled(false);
                    } else {
                        viewHasPay.setVisibility(View.VISIBLE);
                        viewNoPay.setVisibility(View.GONE);
                    }
                } else {
                    viewHasPay.setVisibility(View.GONE);
                    viewNoPay.setVisibility(View.VISIBLE);
                }

                // The intent flag is applied last, so it hides the bid area and options whatever
                // the status and bail state set above.
                if (belongRoom) {
                    viewHasPay.setVisibility(View.GONE);
                    viewOption.setVisibility(View.GONE);
                }

                textTitle.setText(auctionDetail.auction.goodsname);
                textNowPrice.setText("¥ " + auctionDetail.auction.nowprice);
                if (auctionDetail.is_att) {
                    btnFocus.setImageResource(R.drawable.auction_focused);
                } else {
                    btnFocus.setImageResource(R.drawable.auction_unfocused);
                }
                textApply.setText(auctionDetail.auction.num_bail + "人报名");
                textJoin.setText(auctionDetail.auction.hit + "人围观");
                textStartPrice.setText("起拍价   ¥" + auctionDetail.auction.startprice);
                textAddPrice.setText("加价幅度   ¥" + auctionDetail.auction.addprice);
                textBailPrice.setText("保证金   ¥" + auctionDetail.auction.bailprice);
                // The reserve price is shown only as present or absent, with 0 meaning absent.
                textKeepPrice.setText("保留价    " + (auctionDetail.auction.keepprice == 0 ? "无" : "有"));
                textMarketPrice.setText("市场价   ¥" + auctionDetail.auction.marketprice);
                if (auctionDetail.auction.detail != null) {
                    textFrieght.setText("运费   ¥" + auctionDetail.auction.detail.freight);
                } else {
                    // Without a detail object the freight is shown as zero.
                    textFrieght.setText("运费   ¥0.0");
                }
                updateLogs();

                textAttTitle.setText(auctionDetail.auction.goodsname);
                // Attributes are filled only while the container is empty, so later refreshes
                // neither duplicate the rows nor show changed attributes. They are laid out two
                // per row: an even count inflates a new row and uses its child 0, and an odd count
                // uses child 1 of that row. Three attributes therefore give two rows, and the
                // second cell of the last row is left as inflated.
                if (auctionDetail.auction.detail != null
                        && auctionDetail.auction.detail.attr != null
                        && auctionDetail.auction.detail.attr.size() > 0
                        && viewAttDetail.getChildCount() == 0) {
                    int count = 0;
                    LinearLayout itemAtt = null;
                    for (int i = 0; i < auctionDetail.auction.detail.attr.size(); i++) {
                        HttpStruct.Attr attr = auctionDetail.auction.detail.attr.get(i);
                        View itemAttView;
                        if (count % 2 == 0) {
                            itemAtt = (LinearLayout) getLayoutInflater().inflate(R.layout.item_auction_detail_att, null);
                            viewAttDetail.addView(itemAtt);
                            itemAttView = itemAtt.getChildAt(0);
                        } else {
                            itemAttView = itemAtt.getChildAt(1);
                        }
                        itemAttView.setVisibility(View.VISIBLE);

                        TextView textTitle = (TextView) itemAttView.findViewById(R.id.text_title);
                        TextView textValue = (TextView) itemAttView.findViewById(R.id.text_value);

                        textTitle.setText(attr.name);
                        textValue.setText(attr.value);
                        ++count;
                    }
                }
                // Detail images are rebuilt on every update from a '|'-separated list of image
                // paths. Each image opens PictureViewer at its own index with the full list of
                // URLs.
                viewDetailPage.removeAllViews();
                if (!TextUtils.isEmpty(auctionDetail.auction.detailpage)) {
                    final String[] pics = auctionDetail.auction.detailpage.split("\\|");
                    for (int i = 0; i < pics.length; i++) {
                        NetworkImageView imgView = new NetworkImageView(this);
                        imgView.setImageUrl(StringUtil.imgUrl(pics[i]), HttpNetwork.imageLoader());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(5, 0, 5, 5);
                        imgView.setLayoutParams(params);
                        final int position = i;
                        imgView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(AuctionDetailActivity.this, PictureViewer.class);
                                intent.putExtra("index", position);
                                List<String> imgs = new ArrayList<String>();
                                for (int i = 0; i < pics.length; i++) {
                                    imgs.add(StringUtil.imgUrl(pics[i]));
                                }
                                intent.putExtra("imgURLs", imgs.toArray(new String[0]));
                                startActivity(intent);
                            }
                        });
                        viewDetailPage.addView(imgView);
                    }
                }

                // Sets the first valid bid. With no bids yet it is the start price (start 100
                // gives 100); otherwise it is the current price plus one step (150 with a step of
                // 10 gives 160). updateLogs above may already have copied the newest log's price
                // into auction.nowprice, so that value is used.
                nowPrice = auctionDetail.auction.nowprice == 0 ? auctionDetail.auction.startprice
                        : auctionDetail.auction.nowprice + auctionDetail.auction.addprice;
                textWillAddPrice.setText("¥" + nowPrice);
            }
        }
    }

    /**
     * Reuses the fixed set of rows inside viewAuctionLogs. All rows are hidden first, then as many
     * as there are both logs and rows are filled in order. Row 0 holds the leading or winning bid,
     * and every other row is marked as outbid.
     */
    public void updateLogs() {
        for (int i = 0; i < viewAuctionLogs.getChildCount(); i++) {
            viewAuctionLogs.getChildAt(i).setVisibility(View.INVISIBLE);
        }
        // The header count comes from auctioncount, but it is overwritten with 0 below whenever
        // the log list is null or empty.
        textAuctionLog.setText("出价记录(" + auctionDetail.auction.auctioncount + ")");
        if (auctionDetail.auction_log != null && auctionDetail.auction_log.size() > 0) {
            int i = 0;
            for (; i < auctionDetail.auction_log.size() && i < viewAuctionLogs.getChildCount(); i++) {
                HttpStruct.AuctionLog auctionLog = auctionDetail.auction_log.get(i);
                View logItem = viewAuctionLogs.getChildAt(i);
                logItem.setVisibility(View.VISIBLE);

                TextView textStatus = (TextView) logItem.findViewById(R.id.text_status);
                TextView textName = (TextView) logItem.findViewById(R.id.text_name);
                TextView textPrice = (TextView) logItem.findViewById(R.id.text_price);
                if (i == 0) {
                    // The top bid is labelled as sold when the auction is not running and as
                    // leading while bidding is in progress.
                    if (auctionDetail.auction.getAuctionType() != 2) {
                        textStatus.setText("成交");
                    } else {
                        textStatus.setText("领先");
                    }
                    textStatus.setBackgroundColor(0xffab8d51);
                    textName.setTextColor(0xff805b63);
                    textPrice.setTextColor(0xff805b63);

                    // The top log's price is written back into the auction and the price text, so
                    // polled logs keep the shown current price up to date between full refreshes.
                    auctionDetail.auction.nowprice = auctionLog.bidprice;
                    textNowPrice.setText("¥ " + auctionLog.bidprice);
                } else {
                    textStatus.setText("出局");
                    textStatus.setBackgroundColor(0xffbebebe);
                    textName.setTextColor(0xff7e7e7e);
                    textPrice.setTextColor(0xff7e7e7e);
                }
                String name = auctionLog.buyer_name;
                if (name == null) {
                    name = "";
                }
                // In a room auction the bidder token is shown, otherwise the name is masked
                if (auctionDetail.owner_tid != 0 && auctionDetail.belong_room) {
                    name = auctionLog.buyer_token;
                } else if (name.length() > 2) {
                    int count = name.length() - 2;
                    String masked = name.substring(0, 1);
                    for (int k = 0; k < count; k++) {
                        masked += "*";
                    }
                    masked += name.substring(name.length() - 1);
                    name = masked;
                } else if (name.length() == 2) {
                    name = name.substring(0, 1) + "*";
                }
                textName.setText(name);
                textPrice.setText("¥" + auctionLog.bidprice);
            }
        } else {
            textAuctionLog.setText("出价记录(" + 0 + ")");
        }
    }

    /**
     * Fetches the detail for gid. On success it replaces auctionDetail and redraws. The response
     * message is shown as a toast either way, and both paths stop the refresh spinner.
     */
    void request() {
        HttpRequest.GetAuctionDetail request = new HttpRequest.GetAuctionDetail(gid);
        HttpNetwork.getInstance().request(request, new HttpNetwork.NetResponseCallback() {
            @Override
            public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
                if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
                    auctionDetail = (HttpStruct.AuctionDetail) response.getData(request.getResponseType());
                    updateView();
                }
                ToastUtil.showToast(response.message);
                swipeRefreshLayout.setRefreshing(false);
            }
        }, new HttpNetwork.NetErrorCallback() {
            @Override
            public void onError(HttpRequestPacket request, String errorMsg) {
                ToastUtil.showToast(errorMsg);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Polls only for a running auction (type 2). A successful reply replaces the log list with a
     * new list holding the returned logs and redraws only the log rows.
     */
    void requestNewestLogs() {
        if (auctionDetail != null
                && auctionDetail.auction != null
                && auctionDetail.auction.getAuctionType() == 2) {
            HttpNetwork.getInstance().request(new HttpRequest.GetAuctionNewestLogs(gid),
                    new HttpNetwork.NetResponseCallback() {
                        @Override
                        public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
                            if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE && auctionDetail != null) {
                                auctionDetail.auction_log = new ArrayList<HttpStruct.AuctionLog>();
                                List<HttpStruct.AuctionLog> logs = (List<HttpStruct.AuctionLog>) response.getData(request.getResponseType());
                                auctionDetail.auction_log.addAll(logs);
                                updateLogs();
                            }
                        }
                    });
        }
    }

    /**
     * Called from updateView and on every page change. It builds the dots once when a non-null
     * album list is first seen, shows the no-albums view until then, and finally highlights the
     * dot at mCurrentPage.
     */
    private void updateIndicate() {
        if (!inited) {
            if (auctionDetail != null && auctionDetail.auction != null && auctionDetail.auction.albums != null) {
                // A non-null but empty album list still sets inited, so the no-albums view stays
                // and no dots are ever added for this screen.
                if (auctionDetail.auction.albums != null && auctionDetail.auction.albums.size() > 0) {
                    LinearLayout root = (LinearLayout) findViewById(R.id.index_indicate_root);
                    for (int i = 0; i < auctionDetail.auction.albums.size(); i++) {
                        ImageView indicate = new ImageView(this);
                        indicate.setImageResource(R.drawable.pager_indicate_n);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(5, 0, 5, 0);
                        indicate.setLayoutParams(params);
                        root.addView(indicate);
                        mIndicates.add(indicate);
                    }
                    viewHasAlbums.setVisibility(View.VISIBLE);
                    viewNoAlbums.setVisibility(View.GONE);
                } else {
                    viewHasAlbums.setVisibility(View.GONE);
                    viewNoAlbums.setVisibility(View.VISIBLE);
                }
                inited = true;
            } else {
                viewHasAlbums.setVisibility(View.GONE);
                viewNoAlbums.setVisibility(View.VISIBLE);
            }
        }
        for (int i = 0; i < mIndicates.size(); i++) {
            mIndicates.get(i).setImageResource(mCurrentPage == i ? R.drawable.page_indicate_h : R.drawable.pager_indicate_n);
        }
    }

    /**
     * Supplies one NetworkImageView per album. The pager loads each album's patch path, and a tap
     * opens PictureViewer with every album's origin path, starting at the tapped index.
     */
    private class Adapter extends PagerAdapter {

        @Override
        public int getCount() {
            return auctionDetail != null
                    && auctionDetail.auction != null
                    && auctionDetail.auction.albums != null
                    ? auctionDetail.auction.albums.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so the key and the view are
            // compared directly.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view added by instantiateItem once the pager drops that page.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            NetworkImageView imageView = new NetworkImageView(AuctionDetailActivity.this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setDefaultImageResId(R.drawable.default_image);
            // Unlike getCount, this reads the albums without null checks, relying on the pager to
            // request only positions below getCount.
            HttpStruct.AuctionAlbums album = auctionDetail.auction.albums.get(position);
            imageView.setImageUrl(StringUtil.imgUrl(album.patch), HttpNetwork.imageLoader());
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AuctionDetailActivity.this, PictureViewer.class);
                    intent.putExtra("index", position);
                    List<String> imgs = new ArrayList<String>();
                    for (int i = 0; i < auctionDetail.auction.albums.size(); i++) {
                        imgs.add(StringUtil.imgUrl(auctionDetail.auction.albums.get(i).origin));
                    }
                    intent.putExtra("imgURLs", imgs.toArray(new String[0]));
                    startActivity(intent);
                }
            });
            container.addView(imageView);
            return imageView;
        }
    }
}
