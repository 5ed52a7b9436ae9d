/*
 * Shows notifications from a list that the caller hands in and the adapter keeps as given. Each
 * row has a time, a title and an unread dot. Tapping a row does four things in order: it starts a
 * background task to report the message as read, opens the detail screen with that notification,
 * marks it read locally and redraws. The redraw hides the dot at once, without waiting for the
 * server.
 */
package com.talvedex.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvedex.TalvedexApplication;
import com.talvedex.R;
import com.talvedex.activity.NotificationDetalsActivity;
import com.yiyipai.entity.Notification;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

public class NotificationMessageAdapter extends BaseAdapter{
	/**
	 * The caller's list itself, not a copy; getCount and getView read it directly.
	 */
	public List<Notification> notification ;
	private Context context;
	private SpannableString sp;
	public int page = 0;
	private RequestAsynctask rAsync;
	/**
	 * Id of the most recently tapped message; written on each tap.
	 */
	int message_id;
	public NotificationMessageAdapter(List<Notification> notification,Context context) {
	  this.notification = notification;
	  this.context = context;
	}

	@Override
	public int getCount() {
		return this.notification.size();
	}

	@Override
	public Object getItem(int position) {
		return this.notification.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.cameral_item, null);
			vh.tv_message = (TextView) convertView.findViewById(R.id.tv_message);
			vh.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			vh.iv_now_notification = (ImageView) convertView.findViewById(R.id.iv_now_notification);
			vh.line_go = (LinearLayout) convertView.findViewById(R.id.line_go);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// Row content comes straight from the list on each bind; the click listener captures this
		// notification and its position.
		final Notification n = notification.get(position);
		
			vh.tv_time.setText(n.getFSendTime());
			vh.tv_message.setText(n.getFTitle());
			vh.line_go.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The task is handed this row's id, so a later tap can't change it.
					message_id = n.getId();
					// Each tap starts a new task, so repeated taps send repeated read reports.
					rAsync= new RequestAsynctask();
   					rAsync.execute(message_id + "");
					Intent i =new Intent(context,NotificationDetalsActivity.class);
					i.putExtra("notification", n);
					context.startActivity(i);
					n.setFState(true);
					
					// Writes the same, now-read object back at its position; notifyDataSetChanged
					// then rebinds the row so the check below hides the dot.
					notification.set(position, n);
					notifyDataSetChanged();
				}
			});
			// INVISIBLE rather than GONE keeps the dot's space, so the title does not shift when a
			// message is read.
			if (n.isFState() ) {
				vh.iv_now_notification.setVisibility(View.INVISIBLE);
			}else {
				vh.iv_now_notification.setVisibility(View.VISIBLE);
			}
		return convertView;
	}

	/**
	 * 发送POST请求来更改阅读状态
	 * 
	 * @param Id
	 *            消息id号
	 * @return 服务器返回内容
	 * @throws IOException
	 */
	public static String updateReadState(int Id) throws IOException {
		// The id is sent as a JSON string, e.g. 42 becomes {"Id":"42"}; a failure building the
		// JSON is swallowed and an empty object is sent.
		JSONObject params = new JSONObject();
		try {
			params.put("Id", Id+"");
		} catch (Exception e) {
		}

		// The endpoint path is appended to the application's host constant.
		String path = TalvedexApplication.WU_HOST + "User/UpdateUserNewsState";
		URL url = new URL(path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");
		connection.setUseCaches(false);
		connection.setRequestProperty("Content-type", "application/json");
		connection.setRequestProperty("Accept-Charset", "utf-8");
		StringBuffer sb = new StringBuffer();
		// The connection, and the streams with it, goes whether the exchange ends well or throws.
		try {
			connection.connect();

			DataOutputStream out = new DataOutputStream(
					connection.getOutputStream());

			out.writeBytes(params.toString());
			out.flush();
			out.close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String line = "";
			// Reply lines are joined without their line breaks.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
		} finally {
			connection.disconnect();
		}
		// Connection failures throw IOException to the caller; on success the whole reply text is
		// returned.
		return sb.toString();
	}

	public void Messagedetails(int id){
		
	}
	
	/**
	 * Runs the read report off the main thread; it takes the id as its single string argument.
	 */
	class RequestAsynctask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {
			String Messagecontent = "";
			try {
				// The id arrives as text and is parsed back to an int; on IOException the trace is
				// printed and the empty string is returned, and the result is not used afterwards.
				Messagecontent = CameralAdapter.updateReadState(Integer.parseInt(arg0[0]));
 				Log.i("linecontent", Messagecontent);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return Messagecontent;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
 			
		}
	}
	
	private class ViewHolder {
		TextView tv_message;
		TextView tv_time;
		ImageView iv_now_notification;
		ImageView iv_go;
		LinearLayout line_go;
	}
}
