/*
 * Handles broadcasts from the push SDK: one action carries a payload to turn into a screen launch,
 * another carries the client id to post to the server. onReceive saves the context and the shared
 * request queue in instance fields before either path runs, and the upload and topic callbacks
 * read them later. For a payload, resolveDataSkip parses JSON Type and Id and picks an activity.
 * Type 0 first fetches a topic through enterAutoRoom. The static exitStore flag decides whether a
 * target starts directly or is sent through Splash with a "jumpMethod" extra.
 */
package com.getui.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanvibex.activity.AuctionRoom2BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.igexin.sdk.PushManager;
import com.talvedex.Global;
import com.talvedex.TalvedexApplication;
import com.talvedex.activity.AuctionDetailActivity;
import com.talvedex.activity.AuctionRoom2;
import com.talvedex.activity.MeOrderPage;
import com.talvedex.activity.Splash;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDemoReceiver extends BroadcastReceiver {

	/**
	 * Static and shared by every receiver instance; each non-null payload is appended with a
	 * newline, and nothing in this class clears it.
	 */
	public static StringBuilder payloadData = new StringBuilder();
	
	/**
	 * Only read here: true starts targets directly, false routes them through Splash.
	 */
	public static boolean exitStore = false;
	
	private Context context;
	
	private RequestQueue queue;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The app's one request queue, so no broadcast starts dispatcher threads of its own.
		queue = HttpNetwork.getInstance().cmdRequestQueue;
        Bundle bundle = intent.getExtras();
        // Saved on the instance because getParams and the topic callback run later and use it.
        this.context = context;
        switch (bundle.getInt("action")) {

        case 10001:
            // 获取透传（payload）数据
            byte[] payload = bundle.getByteArray("payload");

            String taskid = bundle.getString("taskid");
            String messageid = bundle.getString("messageid");

            // 第三方回执调用接口
            PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
            
            if (payload != null) {
                // Decoded with the platform default charset.
                String data = new String(payload);
                
                // Any failure in dispatch is swallowed, so the payload is still appended below.
                try {
					resolveDataSkip(data,context);
				} catch (Exception e) {
					
				}
                payloadData.append(data);
                payloadData.append("\n");
            }
            break;
        case 10002:
            // 获取ClientID(CID)，上传到服务器并与当前用户帐号关联
            String cid = bundle.getString("clientid");

            uploadClientIdToServer(cid);

            break;
        default:
            break;
    }
	}

	private void uploadClientIdToServer(final String cid) {
		StringRequest stringRequest = new StringRequest(Request.Method.POST, TalvedexApplication.WU_HOST+"/User/RecordUserToken",  
		        new Response.Listener<String>() {  
		            @Override  
		            public void onResponse(String response) {  
		                Log.d("successUpload", "成功上传");
		            }  
		        }, new Response.ErrorListener() {  
		            @Override  
		            public void onErrorResponse(VolleyError error) {    
		            }  
		        }) {  
		    	 @Override  
			      protected Map<String, String> getParams() throws AuthFailureError {  
			       // Read when Volley builds the request body, not when the client id arrived.
			       HttpStruct.UserInfo userInfo = Global.userInfo;  
			       Map<String, String> parameters = new HashMap<String, String>();
			       parameters.put("FUID", userInfo.id);
			       // Uses the context stored by onReceive, since the anonymous request has no
			       // context of its own.
			       parameters.put("FSerialNo", getSimSerialNumber(PushDemoReceiver.this.context));
			       parameters.put("FDeviceType", "1");
			       parameters.put("FUserToken", cid);
			       return parameters;
			     }  
		    }; 
		    queue.add(stringRequest);
	}
	
	private void resolveDataSkip(String data,Context context) {
		try {
			JSONObject joParam = new JSONObject(data);
			// A missing Type or Id throws JSONException, caught below, so nothing is launched.
			// Example: {"Type":1,"Id":42} with exitStore true opens AuctionDetailActivity with
			// auction_id 42.
			int type = joParam.getInt("Type");
			int id = joParam.getInt("Id");
			
			// Types other than 0, 1 and 3 start nothing in either branch.
			if (exitStore) {
				if(type == 0)
					enterAutoRoom(id);
				if(type == 1) {
					Intent intent = new Intent(context, AuctionDetailActivity.class);
					intent.putExtra("auction_id",id);
					intent.putExtra("belong_room",true);
					// A receiver context is not an activity, so Android requires a new task to
					// start one.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}	
				if(type == 3) {
					Intent intent = new Intent(context, MeOrderPage.class);
					intent.putExtra(MeOrderPage.CURRENT_INDEX_KEY, 0);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}	
			} else {
				if(type == 0)
					enterAutoRoom(id);
				if(type == 1) {
					// Splash gets the same extras plus "jumpMethod" naming the screen to open
					// after it.
					Intent intent = new Intent(context, Splash.class);
					intent.putExtra("auction_id",id);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("jumpMethod", "auctionDetail");
					intent.putExtra("belong_room",true);
					context.startActivity(intent);
				}	
				if(type == 3) {
					Intent intent = new Intent(context, Splash.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra(MeOrderPage.CURRENT_INDEX_KEY, 0);
					intent.putExtra("jumpMethod", "orderDetail");
					context.startActivity(intent);
				}	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void enterAutoRoom(int id) {
		// The request is asynchronous, so exitStore is read again when the response arrives, not
		// when the payload came.
		HttpRequest.GetTopic gt = new HttpRequest.GetTopic(id); 
		HttpNetwork.getInstance().request(gt, new HttpNetwork.NetResponseCallback() {
			
			@Override
			public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {  
                HttpStruct.Topic t = response.getData(HttpStruct.Topic.class);
                // A response with no topic starts nothing.
                if(t!=null){
                	if(exitStore) {
                		// If an AuctionRoom2 is open (it is in AuctionRoom2BaseActivity's list, not
                		// BaseActivity's), it is reloaded with the new topic instead of stacking a second copy.
                		if(AuctionRoom2BaseActivity.topActivity() instanceof AuctionRoom2) {
                			// Calls the static AuctionRoom2.instance rather than the activity
                			// returned by topActivity().
                			AuctionRoom2.instance.reload(t);
                		} else {
                			Intent intent  =  new Intent(context, AuctionRoom2.class);  
                            intent.putExtra("topic", t);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                		}
                	}else {
                		Intent intent  =  new Intent(context, Splash.class);  
                        intent.putExtra("topic", t);
                        intent.putExtra("jumpMethod", "autoroom");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                	}                   	
                }
			}
		}, new HttpNetwork.NetErrorCallback() {
			
			@Override
			public void onError(HttpRequestPacket requet, String errstring) {
			}
		});		
	}
	
	/**
	 * Reads the serial with the READ_PHONE_STATE permission. "" when there is no serial (no SIM,
	 * and always from Android 10 on) or the permission is not granted, since Volley refuses a null
	 * form value and the client id would be lost.
	 */
	public static String getSimSerialNumber(Context ctx){  
	    TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);  
	    String serial;
	    try {
	        // A missing READ_PHONE_STATE grant surfaces as SecurityException and is treated like a
	        // null serial.
	        serial = tm.getSimSerialNumber();
	    } catch (SecurityException e) {
	        serial = null;
	    }
	    return serial == null ? "" : serial;
	}  

}
