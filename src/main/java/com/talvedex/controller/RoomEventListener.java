/*
 * Event codes that RoomController passes to onRoomEvent, each with an argument array whose
 * contents depend on the code, plus a separate failure callback.
 */
package com.talvedex.controller;

public interface RoomEventListener {
    // 进入
    int ENTER = 9;
    // 错误
    int ROOM_ERROR = 8;
    // 用户发言
    int USER_CHAT = 10;
    // 加载历史
    int HISTORY_LOADED = 11;
    // 房间消息
    int ROOM_INFO = 4;
    // 竞拍结果
    int BID_RETURN = 6;
    // 竞拍流程
    int ROOM_BEGIN = 5;
    // 竞拍结束时间更新
    int AUCTION_TIME_REJECT=7;
    // 拍卖流程
    int AUCTION_BID_READY = 0;
    int AUCTION_BID_BEGIN = 1;
    int AUCTION_BID_END = 2;
    int AUCTION_BID_CHANGE = 3;
    void onRoomFailed();
    void onRoomEvent(int eventType, Object[] args);
}
