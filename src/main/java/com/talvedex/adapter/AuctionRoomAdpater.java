/*
 * Renders an auction room's chat as list rows. It reads messages directly from the chat list held
 * by the RoomController singleton and keeps no copy. For each message, getView picks one of three
 * layouts (system tip for the "room" sender, the current user's message, another user's message)
 * and always inflates a fresh row. The sender id is parsed to an int to detect the seller and a
 * set of fixed staff uids. The message's roomstate then decides whether staff get their own
 * avatars (roomstate 1) or network avatars and VIP badges are shown instead. Bid messages override
 * the avatar and name choices made before them.
 */
package com.talvedex.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.util.StringUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.controller.RoomController;
import com.talvedex.packet.TCPRequest;

public class AuctionRoomAdpater extends BaseAdapter {
	
	private Context mContext;
	private boolean showNick = false;
	
	// 卖家 ID
	private int sellerId = 0;
	
	/**
	 * getView compares each parsed sender id with sellerId to mark seller messages; it defaults to
	 * 0.
	 */
	public AuctionRoomAdpater(Context mContext, boolean showNick, 
			int sellerId) {
		this.mContext = mContext;
		this.showNick = showNick;
		this.sellerId = sellerId;
	}

	@Override
	public int getCount() {
		// Size of the shared chat list at call time. getView indexes the same list without a range
		// check, so it must not shrink between this call and the getView calls that follow.
		return RoomController.getInstance().getChats().size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null instead of throwing; with 3 chats, for example,
		// position 3 or -1 gives null.
		return (position < 0 
				|| position >= RoomController.getInstance().getChats().size()) ? 
				null : RoomController.getInstance().getChats().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Unlike getItem there is no range check; the position is expected to be below getCount.
		TCPRequest.RoomChatPacket chat = RoomController.getInstance().getChats().get(position);
		
		Log.d("chat.roomstate6666666666666", "11111111111" + chat.roomstate + "111111111");
		// chat.userId must be non-null because it is compared with equals. isMe matches it against
		// the current user's id from RoomController. The literal "room" marks a system message.
		boolean isMe = chat.userId.equals(RoomController.getInstance().getUID());
		boolean isRoom = chat.userId.equals("room");
		boolean isSeller = false;// 是否是卖家自己  
		boolean bosser = false; // 超级管理员
		boolean secretary = false; // 公司秘书
		boolean commissioner = false; // 总监
		boolean service1 = false; // 公司客服 B
		boolean service2 = false; // 公司客服 A
		boolean isvip;
		// Only isVip == 1 counts as VIP; 0 or any other value is treated as ordinary.
		if(chat.isVip == 1){
			isvip = true;
		}else{
			isvip = false;
		}
		ViewHolder viewHolder = null;
		// 传入的 convertView 不复用，总是重新创建
		if(convertView != null){
			// A passed-in view is discarded and a new one inflated. isRoom is tested before isMe,
			// so a system message always gets the tip layout.
			int layoutRes = isRoom ? R.layout.auction_room_system_tip_item :
				isMe ? R.layout.auction_room_chat_me_item : R.layout.auction_room_chat_other_item;
			convertView = LayoutInflater.from(mContext).inflate(layoutRes, null);
			viewHolder = new ViewHolder();
			viewHolder.isMe = isMe;
			viewHolder.isRoom = isRoom;
			// System-tip rows fill only tv_message and every other holder field stays null, so
			// code on the isRoom path must touch only tv_message.
			if(isRoom){
				viewHolder.tv_message = (TextView) convertView.findViewById(R.id.system_tip_text_view);
			}else{
				viewHolder.tv_id = (TextView) convertView.findViewById(R.id.auction_room_chat_item_uid);
				viewHolder.tv_message = (TextView) convertView.findViewById(R.id.auction_room_chat_item_text);
				viewHolder.tv_time = (TextView) convertView.findViewById(R.id.auction_room_chat_item_time);
				viewHolder.iv_head = (NetworkImageView) convertView.findViewById(R.id.auction_room_chat_item_head);
				viewHolder.tv_nick = (TextView) convertView.findViewById(R.id.auction_room_chat_item_nick);
				viewHolder.meimg = (ImageView) convertView.findViewById(R.id.imageView1);
				viewHolder.otherimg = (ImageView) convertView.findViewById(R.id.imageView2);
				viewHolder.bidIco = convertView.findViewById(R.id.auction_room_chat_item_bid_ico);
				// The bid icon starts hidden and is shown later only for bid messages.
				viewHolder.bidIco.setVisibility(View.GONE);
			}
			
			convertView.setTag(viewHolder);
		}
		// A null convertView lands here. The null test comes first so viewHolder, still null in
		// that case, is not dereferenced. After the block above the holder already matches isMe
		// and isRoom, so this block then does nothing.
		if(null == convertView || viewHolder.isMe != isMe 
				|| viewHolder.isRoom != isRoom){
			int layoutRes = isRoom ? R.layout.auction_room_system_tip_item :
				isMe ? R.layout.auction_room_chat_me_item : R.layout.auction_room_chat_other_item;
			convertView = LayoutInflater.from(mContext).inflate(layoutRes, null);
			viewHolder = new ViewHolder();
			viewHolder.isMe = isMe;
			viewHolder.isRoom = isRoom;
			if(isRoom){
				viewHolder.tv_message = (TextView) convertView.findViewById(R.id.system_tip_text_view);
			}else{
				viewHolder.tv_id = (TextView) convertView.findViewById(R.id.auction_room_chat_item_uid);
				viewHolder.tv_message = (TextView) convertView.findViewById(R.id.auction_room_chat_item_text);
				viewHolder.tv_time = (TextView) convertView.findViewById(R.id.auction_room_chat_item_time);
				viewHolder.iv_head = (NetworkImageView) convertView.findViewById(R.id.auction_room_chat_item_head);
				viewHolder.tv_nick = (TextView) convertView.findViewById(R.id.auction_room_chat_item_nick);
				viewHolder.meimg = (ImageView) convertView.findViewById(R.id.imageView1);
				viewHolder.otherimg = (ImageView) convertView.findViewById(R.id.imageView2);
				viewHolder.bidIco = convertView.findViewById(R.id.auction_room_chat_item_bid_ico);
				viewHolder.bidIco.setVisibility(View.GONE);
			}
			
			convertView.setTag(viewHolder);
		}
		try {
			// A non-numeric id such as "room" throws NumberFormatException, which is caught below,
			// so isSeller and every role flag stay false. For example, sellerId 1024 with userId
			// "1024" gives isSeller true.
			int chatuid = Integer.parseInt(chat.userId);
			isSeller = chatuid == sellerId;
			Log.d("Adpater——isVip", "++++++++"+chat.isVip+"--------");
			Log.d("Adpater——RoomController.getInstance().getisvip()", "+++++++ +"+RoomController.getInstance().getisvip()+"--------");
			Log.d("Adpater——isVip222", "++++++++"+chat.userId+"--------");
			Log.d("Adpater——chat.uname", "++++++++"+chat.head+"--------");
			Log.d("Adpater——chat.realname", "++++++++"+chat.nickname+"--------");
			Log.d("Adpater——Global.uname", "++++++++"+Global.uname+"--------");
			Log.d("Adpater—— Global.uid", "++++++++"+ Global.uid+"--------");
				// 如果是超级管理员，获取超级管理员 uid为217
			    if(chatuid == 217){
			    	bosser = true;
			    	Log.d("ID", "----------"+chatuid +"++++++++");
			    }
			    // 如果是公司秘书,获取 uid为88
			    if(chatuid == 88){
			    	secretary = true;
			    }
			    // 如果是总监,获取 uid为99
			    if(chatuid == 99){
			    	commissioner = true;
			    }
			    // 如果是客服 B,获取 uid为55
			    if(chatuid == 55){
			    	service1 = true;
			    }
			    // 如果是客服 A,获取 uid为66
			    if(chatuid == 66){
			    	service2 = true;
			    }
				} catch (Exception e) {
				
			}
			// 按房间状态区分显示方式
		// Any roomstate other than 1 takes this branch. Here the role flags are ignored and only
		// the seller gets a special avatar.
		if(chat.roomstate != 1){
			//若为拍卖房系统消息；
			if(isRoom){
					// System messages show their raw text, with no colour or bid handling.
					viewHolder.tv_message.setText(chat.message);
			}
			else{
				//若为卖家自己发的消息；
				if(isSeller){
					// Seller rows show only the owner avatar, set as the default bitmap with no
					// image URL, and hide nick and id.
					viewHolder.iv_head.setVisibility(View.VISIBLE);
					viewHolder.tv_nick.setVisibility(View.GONE);
					viewHolder.tv_id.setVisibility(View.GONE);
					viewHolder.iv_head.setDefaultImageBitmap(BitmapFactory.decodeResource(
						mContext.getResources(), R.drawable.auction_room_owner));
				}
				else{
					//经判断若为普通用户消息；
					//若为买家会员消息；若为非买家会员消息；
					if(isvip){
						// For the user's own VIP message the network avatar is loaded over the
						// default placeholder, the nickname is shown, and meimg gets the VIP icon.
						if(isMe){//若为自己V加V会员消息；
							viewHolder.iv_head.setDefaultImageResId(R.drawable.default_avatar);
			        		viewHolder.iv_head.setImageUrl(StringUtil.imgUrl(chat.head), HttpNetwork.imageLoader());
			        		viewHolder.tv_id.setText(chat.uname);
							 viewHolder.tv_nick.setText(chat.nickname);
		                      viewHolder.iv_head.setVisibility(View.VISIBLE);
		                      viewHolder.tv_nick.setVisibility(View.VISIBLE);
		                      viewHolder.tv_id.setVisibility(View.GONE);
		                      viewHolder.meimg.setImageResource(R.drawable.icon_vip);
		                      viewHolder.meimg.setVisibility(View.VISIBLE);
		                  }else{
		                	  if(viewHolder.iv_head != null){
		                		  viewHolder.iv_head.setDefaultImageResId(R.drawable.default_avatar);
		                	  }
	                		  viewHolder.iv_head.setImageUrl(StringUtil.imgUrl(chat.head), HttpNetwork.imageLoader());
		                      viewHolder.tv_nick.setText(chat.nickname);
		                      viewHolder.iv_head.setVisibility(View.VISIBLE);
		                      viewHolder.tv_nick.setVisibility(View.VISIBLE);
		                      viewHolder.tv_id.setVisibility(View.GONE);
		                      // otherimg is made visible with whatever image its layout gives it;
		                      // only the own-message case sets the VIP icon in code.
		                      viewHolder.otherimg.setVisibility(View.VISIBLE);
		                  }
					}else{
						// 若为自己普通消息类型；
						if(isMe){
							// Non-VIP rows match the VIP ones except that the badge view for their
							// side is hidden.
							viewHolder.iv_head.setDefaultImageResId(R.drawable.default_avatar);
	                		viewHolder.iv_head.setImageUrl(StringUtil.imgUrl(chat.head), HttpNetwork.imageLoader());
		                    viewHolder.iv_head.setVisibility(View.VISIBLE);
		                    viewHolder.tv_nick.setText(chat.nickname);
		                    viewHolder.tv_nick.setVisibility(View.VISIBLE);
		                    viewHolder.tv_id.setVisibility(View.GONE);
		                    viewHolder.meimg.setVisibility(View.GONE);
		                  }else{
		                	  viewHolder.iv_head.setDefaultImageResId(R.drawable.default_avatar);
	                		  viewHolder.iv_head.setImageUrl(StringUtil.imgUrl(chat.head), HttpNetwork.imageLoader());
		                	  viewHolder.iv_head.setVisibility(View.VISIBLE);
	                		  viewHolder.tv_nick.setText(chat.nickname);
		                      viewHolder.tv_nick.setVisibility(View.VISIBLE);
		                      viewHolder.tv_id.setVisibility(View.GONE);
		                      viewHolder.otherimg.setVisibility(View.GONE);
		                  }
					}
				}
				//判断该信息是否为卖家,若是卖家为红色,否则为灰色；
				viewHolder.tv_message.setTextColor(isSeller ? Color.RED : 0xFFBABABA);
				// The text is red for the seller and opaque grey (ARGB 0xFFBABABA) otherwise. The
				// bid check below runs after the avatar choice and overrides it, even for the
				// seller: avatar and nick hidden, uname shown in tv_id. For example, a bid message
				// "出价 500" is shown as " 500" with the bid icon.
				String showmasg = chat.message;
				// 出价消息去掉"出价"字样并显示出价图标；
				viewHolder.bidIco.setVisibility(View.GONE);
				// Any positive isBid marks a bid; zero or a negative value leaves the text and
				// views as set above.
				if(chat.isBid > 0){
					
					showmasg = showmasg.replace("出价", "");
					viewHolder.bidIco.setVisibility(View.VISIBLE);
					viewHolder.iv_head.setVisibility(View.GONE);
	                viewHolder.tv_nick.setVisibility(View.GONE);
	                viewHolder.tv_id.setVisibility(View.VISIBLE);
	                viewHolder.tv_id.setText(chat.uname);
				}
				viewHolder.tv_message.setText(showmasg);
				// The time view is hidden for every chat row in both room states.
				viewHolder.tv_time.setVisibility(View.GONE);
			}
		}
		else{
			// In roomstate 1 the seller and staff get fixed avatars, and no row shows a network
			// avatar or VIP badge.
			if(isRoom){
				viewHolder.tv_message.setText(chat.message);
			}
			else{
				//若为卖家自己发的消息；
				if(isSeller){
					viewHolder.iv_head.setVisibility(View.VISIBLE);
					viewHolder.tv_nick.setVisibility(View.GONE);
					viewHolder.tv_id.setVisibility(View.GONE);
					viewHolder.iv_head.setDefaultImageBitmap(BitmapFactory.decodeResource(
						mContext.getResources(), R.drawable.auction_room_owner));
				}else if(secretary){
					viewHolder.iv_head.setVisibility(View.VISIBLE);
					viewHolder.tv_nick.setVisibility(View.GONE);
					viewHolder.tv_id.setVisibility(View.GONE);
					viewHolder.iv_head.setDefaultImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.secretary));
				}else if(commissioner){
					viewHolder.iv_head.setVisibility(View.VISIBLE);
					viewHolder.tv_nick.setVisibility(View.GONE);
					viewHolder.tv_id.setVisibility(View.GONE);
					viewHolder.iv_head.setDefaultImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.commissioner));
				}else if(service1){
					viewHolder.iv_head.setVisibility(View.VISIBLE);
					viewHolder.tv_nick.setVisibility(View.GONE);
					viewHolder.tv_id.setVisibility(View.GONE);
					viewHolder.iv_head.setDefaultImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.service1));
				}else if(service2){
					viewHolder.iv_head.setVisibility(View.VISIBLE);
					viewHolder.tv_nick.setVisibility(View.GONE);
					viewHolder.tv_id.setVisibility(View.GONE);
					viewHolder.iv_head.setDefaultImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.service2));
				}else if(bosser){
					viewHolder.iv_head.setVisibility(View.VISIBLE);
					viewHolder.tv_nick.setVisibility(View.GONE);
					viewHolder.tv_id.setVisibility(View.GONE);
					viewHolder.iv_head.setDefaultImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.bosser));
			}
				else{
					//经判断若为普通用户消息；
					//若为买家用户消息；若为非买家用户消息；
					if(isMe){//若为自己买家消息；
						// Ordinary users, VIP or not, get no avatar here: uname goes in tv_id and
						// the side's badge view is hidden.
						viewHolder.iv_head.setVisibility(View.GONE);
						viewHolder.tv_nick.setVisibility(View.GONE);
						viewHolder.tv_id.setVisibility(View.VISIBLE);
						viewHolder.tv_id.setText(chat.uname);
						viewHolder.meimg.setVisibility(View.GONE);
					}else{
						viewHolder.iv_head.setVisibility(View.GONE);
						viewHolder.tv_nick.setVisibility(View.GONE);
						viewHolder.tv_id.setVisibility(View.VISIBLE);
	                    viewHolder.tv_id.setText(chat.uname);
	                    viewHolder.otherimg.setVisibility(View.GONE);
	                }
				}
				
				//判断该信息是否为卖家,若是卖家为红色,否则为灰色；
				viewHolder.tv_message.setTextColor(isSeller ? Color.RED : 0xFFBABABA);
				String showmasg = chat.message;
				// 出价消息去掉"出价"字样并显示出价图标；
				viewHolder.bidIco.setVisibility(View.GONE);
				// Same bid handling as the other room state: the word is stripped, the icon is
				// shown, and the avatar is replaced by uname.
				if(chat.isBid > 0){
					
					showmasg = showmasg.replace("出价", "");
					viewHolder.bidIco.setVisibility(View.VISIBLE);
					viewHolder.iv_head.setVisibility(View.GONE);
					viewHolder.tv_nick.setVisibility(View.GONE);
	                viewHolder.tv_id.setVisibility(View.VISIBLE);
	                viewHolder.tv_id.setText(chat.uname);
				}
				viewHolder.tv_message.setText(showmasg);
				viewHolder.tv_time.setVisibility(View.GONE);
			}
		}
		// Always a freshly inflated view, never the one passed in.
		return convertView;
	}
	
	/**
	 * isMe and isRoom record which of the three layouts the row came from, for the layout-match
	 * test in getView; view fields absent from that layout stay null.
	 */
	private class ViewHolder{
		private NetworkImageView iv_head;
		private ImageView meimg,otherimg;
		private TextView tv_nick, tv_time, tv_id, tv_message;
		private boolean isMe, isRoom;
		private View bidIco;
	}

}
