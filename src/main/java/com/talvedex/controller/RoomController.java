package com.talvedex.controller;

import android.app.Dialog;
import android.util.Log;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.tcp.Packet;
import com.lanvibex.tcp.TCPConnectionListener;
import com.lanvibex.tcp.TCPNetwork;
import com.lanvibex.tcp.TCPPacketListener;
import com.lanvibex.util.StringUtil;
import com.lanvibex.util.ToastUtil;
import com.google.gson.Gson;
import com.talvedex.Global;
import com.talvedex.TalvedexApplication;
import com.talvedex.packet.HttpStruct;
import com.talvedex.packet.TCPRequest.REQAuthPacket;
import com.talvedex.packet.TCPRequest.REQBidPacket;
import com.talvedex.packet.TCPRequest.REQEnterRoomPacket;
import com.talvedex.packet.TCPRequest.REQExitRoomPacket;
import com.talvedex.packet.TCPRequest.REQRoomHistoryPacket;
import com.talvedex.packet.TCPRequest.RoomChatPacket;
import com.talvedex.packet.TCPResponse.RESPAuthPacket;
import com.talvedex.packet.TCPResponse.RESPBidBeginPacket;
import com.talvedex.packet.TCPResponse.RESPBidEndPacket;
import com.talvedex.packet.TCPResponse.RESPBidPacket;
import com.talvedex.packet.TCPResponse.RESPBidReadyPacket;
import com.talvedex.packet.TCPResponse.RESPBidTimePacket;
import com.talvedex.packet.TCPResponse.RESPEnterRoomPacket;
import com.talvedex.packet.TCPResponse.RESPRoomBeginPacket;
import com.talvedex.packet.TCPResponse.RESPRoomError;
import com.talvedex.packet.TCPResponse.RESPRoomHistoryPacket;
import com.talvedex.packet.TCPResponse.RESPRoomInfoPacket;
import com.talvedex.packet.TCPResponse.RESPUserBidPacket;
import com.talvedex.packet.TCPStruct.Auction;
import com.talvedex.packet.TCPStruct.AuctionBid;
import com.talvedex.packet.TCPStruct.RoomState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the state of one auction room in step with the TCP stream: it tracks chat, the current lot
 * and bid, and reconnection, and reports changes to a single RoomEventListener.
 */
public class RoomController implements TCPPacketListener, TCPConnectionListener {

    private static RoomController instance = null;
    private RoomEventListener mEventListner;
    /**
     * Kept in ascending index order, oldest first. getHistoryCount and loadHistory read element 0
     * as the oldest loaded message.
     */
    public List<RoomChatPacket> mChats = new ArrayList<RoomChatPacket>();
    private static final int PAGE_SIZE = 10;

    private HttpStruct.Topic mTopic;
    private String realName, uName;
    private RoomState mRoomState = RoomState.RoomState_WAITING_BEGIN;
    private Auction mCurrentAuction;
    private AuctionBid mCurrentAuctionBid;
    /**
     * Total message count reported by the room info packet (1009). It is used only while no chat
     * is loaded.
     */
    private int logsWhenEnter = 0;
    private boolean mIsAuthed = false;
    /**
     * Set while an enter request is awaiting its 1000 reply. It is cleared by that reply, by a
     * failed send or by a disconnect.
     */
    private boolean mIsEnteringRoom = false;
    private boolean mIsLoadingHistory = false;
    private boolean mIsBiding = false;

    private int mRoomId = 0;
    private String mUserId;
    private int mIsVip;
    /**
     * 重连界面
     */
    private Dialog progressDialog;

    /**
     * Created with a null listener. setEventListener must be called before any room packet
     * arrives, because the handlers call the listener without a null check.
     */
    public static RoomController getInstance() {
        if (instance == null) {
            instance = new RoomController(null);
        }
        return instance;
    }

    /**
     * Every instance registers itself with the shared TCPNetwork, so each instance created
     * receives every packet and connection event.
     */
    public RoomController(RoomEventListener event) {
        this.mEventListner = event;
        TCPNetwork.getInstance().addConnectionListener(this);
        TCPNetwork.getInstance().addPacketListener(this);
    }

    public void setEventListener(RoomEventListener event) {
        this.mEventListner = event;
    }

    public RoomEventListener getRoomEventListener() {
        return mEventListner;
    }

    public List<RoomChatPacket> getChats() {
        return mChats;
    }

    public String getUID() {
        return this.mUserId;
    }

    public int getisvip() {
        return this.mIsVip;
    }

    public AuctionBid getCurrentAuctionBid() {
        return mCurrentAuctionBid;
    }

    public Auction getCurrentAuction() {
        return mCurrentAuction;
    }

    public boolean isInBiding() {
        return (mRoomState == RoomState.RoomState_BIDDING);
    }

    public boolean isEnd() {
        return (mRoomState == RoomState.RoomState_END);
    }

    /**
     * Number of older messages not yet loaded. If the oldest loaded message has index 41, 40
     * remain.
     */
    public int getHistoryCount() {
        // 如果没有一条消息，则以进入房间时的历史记录为准
        if (mChats.size() == 0) {
            return logsWhenEnter;
        }
        return mChats.get(0).index - 1;
    }

    public void setTopic(HttpStruct.Topic topic) {
        // 先临时存在这里，用于进入房间事件处理
        this.mTopic = topic;
    }

    public RoomState getRoomState() {
        return mRoomState;
    }

    /**
     * 重连网络之后需要重新发包进入room
     */
    public boolean sendEnterRoom() {
        // Only one enter request may be pending. setTopic must have been called first, because
        // mTopic.id is read here. Clearing chats and the history flag makes paging start again
        // from the newest messages.
        if (!mIsEnteringRoom) {
            mIsEnteringRoom = true;
            mIsLoadingHistory = false;
            mRoomId = mTopic.id;
            mUserId = Global.uid;
            mIsVip = Global.isVip;
            mChats.clear();
            REQEnterRoomPacket enterRoomPacket = new REQEnterRoomPacket();
            enterRoomPacket.roomId = mRoomId;
            if (!TCPNetwork.getInstance().sendPacket(enterRoomPacket)) {
                mIsEnteringRoom = false;
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean sendChat(String text) {
        RoomChatPacket chatPacket = new RoomChatPacket();
        chatPacket.roomId = mRoomId;
        chatPacket.message = text;
        chatPacket.uname = this.uName;
        chatPacket.userId = String.valueOf(mUserId);
        chatPacket.isVip = mIsVip;
        return TCPNetwork.getInstance().sendPacket(chatPacket);
    }

    /**
     * 删除评论
     */
    public boolean deleteChat(RoomChatPacket chatPacket) {
        chatPacket.roomId = mRoomId;
        chatPacket.uname = this.uName;
        chatPacket.userId = String.valueOf(mUserId);
        chatPacket.isVip = mIsVip;
        return TCPNetwork.getInstance().removePacket(chatPacket);
    }

    /**
     * Only one bid may be in flight. The flag is set only after a successful send, so a failed
     * send can be retried. It clears when a 1005 reply for this room arrives. mCurrentAuction must
     * be set.
     */
    public boolean sendBid(double price) {
        if (!mIsBiding) {
            REQBidPacket bidPacket = new REQBidPacket();
            bidPacket.rid = mRoomId;
            bidPacket.gid = mCurrentAuction.gid;
            bidPacket.price = price;
            if (TCPNetwork.getInstance().sendPacket(bidPacket)) {
                mIsBiding = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Dismisses the reconnect dialog so it does not outlive the room. Room state is left as it is.
     */
    public boolean exitRoom() {
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        REQExitRoomPacket exitRoomPacket = new REQExitRoomPacket();
        exitRoomPacket.roomId = mRoomId;
        return TCPNetwork.getInstance().sendPacket(exitRoomPacket);
    }

    /**
     * Pages backwards 10 messages at a time. If the oldest loaded index is 25, the request starts
     * at 24. An empty list sends start 0. Index 1 means nothing older exists.
     */
    public boolean loadHistory() {
        if (!mIsLoadingHistory) {
            REQRoomHistoryPacket historyPacket = new REQRoomHistoryPacket();
            historyPacket.rid = mRoomId;
            if (mChats.size() == 0) {
                historyPacket.start = 0;
            } else {
                RoomChatPacket first = mChats.get(0);
                if (first.index == 1) {
                    // 最早的一条都加载过了，别加载了！
                    return false;
                }
                historyPacket.start = first.index - 1;
            }
            historyPacket.num = 10;
            if (TCPNetwork.getInstance().sendPacket(historyPacket)) {
                mIsLoadingHistory = true;
                return true;
            }
        }
        return false;
    }

    /* TCPPacketListener 事件监听 */

    @Override
    public void onPacketSent(Packet packet, Gson parser) {
    }

    /**
     * Dispatches on the command number. Room-scoped replies whose room id differs from mRoomId are
     * dropped.
     */
    @Override
    public void onPacketRecviced(Packet packet, Gson parser) {
        Log.d("json解析数据",packet.getContent().toString());
        switch (packet.getCommand()) {
            case 999:
                RESPAuthPacket resp = parser.fromJson(packet.getContent(), RESPAuthPacket.class);
                TalvedexApplication.syncServerTime(resp.currentTimeMillis);
                mIsAuthed = true;
                // After every authentication, including one following a reconnect, the room is
                // entered again.
                sendEnterRoom();
                Log.d("json1",packet.getContent().toString()+ "--packet.getCommand()="+packet.getCommand());
                break;
            case 1000:
                RESPEnterRoomPacket roomidpack = parser.fromJson(packet.getContent(), RESPEnterRoomPacket.class);
                // An empty error string also counts as success.
                boolean success = (roomidpack.error == null || roomidpack.error.isEmpty());
                mIsEnteringRoom = false;
                TalvedexApplication.syncServerTime(roomidpack.currentTimeMillis);
                // 抛进入房间的事件
                mEventListner.onRoomEvent(RoomEventListener.ENTER, new Object[]{success, roomidpack.error});
                Log.d("json2",packet.getContent().toString()+ "--packet.getCommand()="+packet.getCommand());
                break;
            case 102:
                RoomChatPacket chat = parser.fromJson(packet.getContent(), RoomChatPacket.class);

                if (chat.roomId != mRoomId) {
                    break;
                }
                mChats.add(chat);
                mEventListner.onRoomEvent(RoomEventListener.USER_CHAT, new Object[]{chat});
                Log.d("json3",packet.getContent().toString()+ "--packet.getCommand()="+packet.getCommand());

                break;
            case 1009:
                RESPRoomInfoPacket rsp = parser.fromJson(packet.getContent(), RESPRoomInfoPacket.class);
                if (rsp.rid != mRoomId) {
                    break;
                }
                mCurrentAuction = rsp.auction;
                mCurrentAuctionBid = rsp.auctionBid;
                mRoomState = rsp.state;
                logsWhenEnter = rsp.logs;
                mEventListner.onRoomEvent(RoomEventListener.ROOM_INFO, null);
                Log.d("json4",packet.getContent().toString()+ "--packet.getCommand()="+packet.getCommand());
                break;
            case 1011:
                RESPRoomHistoryPacket historys = parser.fromJson(packet.getContent(), RESPRoomHistoryPacket.class);
                if (historys.rid != mRoomId) {
                    break;
                }
                // Reversed and then inserted at the front so that mChats stays oldest-first. The
                // event carries the number of messages added.
                Collections.reverse(historys.historys);
                mChats.addAll(0, historys.historys);
                mIsLoadingHistory = false;
                mEventListner.onRoomEvent(RoomEventListener.HISTORY_LOADED, new Object[]{historys.historys.size()});
                Log.d("json5",packet.getContent().toString()+ "--packet.getCommand()="+packet.getCommand());
                break;
            case 1012:
                RESPRoomBeginPacket beginPack = parser.fromJson(packet.getContent(), RESPRoomBeginPacket.class);
                if (beginPack.rid != mRoomId) {
                    break;
                }
                mCurrentAuction = beginPack.first_auction;
                mCurrentAuctionBid = null;
                mRoomState = RoomState.RoomState_WAITING_BEGIN;
                mEventListner.onRoomEvent(RoomEventListener.ROOM_BEGIN, null);
                Log.d("json6",packet.getContent().toString()+ "--packet.getCommand()="+packet.getCommand());
                break;
            case 1014:
                RESPBidReadyPacket readyPack = parser.fromJson(packet.getContent(), RESPBidReadyPacket.class);
                mCurrentAuction = readyPack.next_auction;
                // A new lot has no bid yet.
                mCurrentAuctionBid = null;
                mRoomState = RoomState.RoomState_WAITING_BID;
                mEventListner.onRoomEvent(RoomEventListener.AUCTION_BID_READY, null);
                Log.d("json7",packet.getContent().toString()+ "--packet.getCommand()="+packet.getCommand());
                break;
            case 1006:
                RESPBidBeginPacket beginBidPack = parser.fromJson(packet.getContent(), RESPBidBeginPacket.class);
                if (beginBidPack.rid != mRoomId) {
                    break;
                }
                mCurrentAuction = beginBidPack.cur_auction;
                mCurrentAuctionBid = beginBidPack.cur_bid;
                mRoomState = RoomState.RoomState_BIDDING;
                mEventListner.onRoomEvent(RoomEventListener.AUCTION_BID_BEGIN, null);
                Log.d("json8",packet.getContent().toString()+ "--packet.getCommand()="+packet.getCommand());
                break;
            case 1007:
                RESPBidEndPacket endPack = parser.fromJson(packet.getContent(), RESPBidEndPacket.class);
                if (endPack.rid != mRoomId) {
                    break;
                }
                mCurrentAuction = endPack.cur_auction;
                mCurrentAuctionBid = endPack.final_bid;
                mRoomState = endPack.state;
                mEventListner.onRoomEvent(RoomEventListener.AUCTION_BID_END, new Object[]{endPack.cur_auction,
                        endPack.final_bid});
                Log.d("json9",packet.getContent().toString()+ "--packet.getCommand()="+packet.getCommand());
                break;
            case 1008:
                RESPBidTimePacket RESPBidTimePack = parser.fromJson(packet.getContent(), RESPBidTimePacket.class);
                // A time update applies only to the lot currently on show, once it has a bid.
                if (RESPBidTimePack.rid != mRoomId || mCurrentAuction == null
                        || mCurrentAuction.gid != RESPBidTimePack.gid || mCurrentAuctionBid == null) {
                    break;
                }
                mCurrentAuctionBid.endTime = RESPBidTimePack.endTime;
                mEventListner.onRoomEvent(RoomEventListener.AUCTION_TIME_REJECT, null);
                Log.d("json10",packet.getContent().toString()+ "--packet.getCommand()="+packet.getCommand());
                break;
            case 1013:
                RESPUserBidPacket biidPack = parser.fromJson(packet.getContent(), RESPUserBidPacket.class);
                if (biidPack == null || biidPack.rid != mRoomId) {
                    break;
                }
                // 只接收对当前组有效的报价信息
                if (mCurrentAuction != null && mCurrentAuction.gid == biidPack.bid.gid) {
                    mCurrentAuctionBid = biidPack.bid;
                }
                mEventListner.onRoomEvent(RoomEventListener.AUCTION_BID_CHANGE, new Object[]{mCurrentAuctionBid});
                Log.d("json12",packet.getContent().toString()+ "--packet.getCommand()="+packet.getCommand());
                break;
            case 1005:
                RESPBidPacket bidPack = parser.fromJson(packet.getContent(), RESPBidPacket.class);
                Log.d("json14","+"+packet.getContent().toString()+"+");
                if (bidPack.rid != mRoomId) {
                    break;
                }
                // Cleared before the listener runs so the listener can place another bid straight
                // away.
                mIsBiding = false;
                if (StringUtil.isNullOrEmpty(bidPack.error)) {
                    // 竞拍成功
                    mEventListner.onRoomEvent(RoomEventListener.BID_RETURN, new Object[]{true, bidPack.price});
                } else {
                    // 出错了，code 7 表示还没缴纳保证金
                   if(bidPack.code==7){
                       mEventListner.onRoomEvent(RoomEventListener.ROOM_ERROR, new Object[]{1, "您尚未缴纳保证金，不能在专场拍卖中发言且不能参与竞拍！点击确定前往缴纳保证金。"});
                   }else{
                       mEventListner.onRoomEvent(RoomEventListener.BID_RETURN, new Object[]{false, bidPack.error, bidPack.price});
                   }
                }
                Log.d("json11",packet.getContent().toString()+ "--packet.getCommand()="+packet.getCommand());
                break;
            case 998:
                // 房间层级的错误
                final RESPRoomError respRoomError = parser.fromJson(packet.getContent(), RESPRoomError.class);
                mEventListner.onRoomEvent(RoomEventListener.ROOM_ERROR, new Object[]{respRoomError.code, respRoomError.message});
                Log.d("json13",packet.getContent().toString()+ "--packet.getCommand()="+packet.getCommand());
                break;
            default:
                break;
        }
    }

    /* TCPConnectionListener 重连事件 */

    /**
     * 重连事件
     */
    @Override
    public void onConnectionEvent(int connectionEvent) {
        switch (connectionEvent) {
            // Codes 4, 2, 3, 5 and 6 mean reconnecting, connected, disconnected, reconnect
            // succeeded and reconnect failed, following the comments below.
            case 4:
                // 正在重连
                closeDialog();
                progressDialog = ToastUtil.showLoadingDialog(BaseActivity.topActivity(), "正在重新连接服务器...");
                break;
            case 2:
                // 连接成功，发认证包
                REQAuthPacket authPacket = new REQAuthPacket();
                authPacket.uid = Global.uid;
                // Entering the room waits for the auth reply (999), which calls sendEnterRoom.
                TCPNetwork.getInstance().sendPacket(authPacket);
                break;
            case 3:
                // 连接断开
                mIsEnteringRoom = false;
                mIsAuthed = false;
                break;
            case 5:
                ToastUtil.showToast("重连成功");
                closeDialog();
                break;
            case 6:
                ToastUtil.showToast("重连失败，请重新登录");
                closeDialog();
                break;
            default:
                break;

        }
    }

    /**
     * 重连的等待界面关闭
     */
    public void closeDialog() {
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public boolean isDialogShowing() {
        if (null != progressDialog && progressDialog.isShowing()) {
            return true;
        }
        return false;
    }
}
