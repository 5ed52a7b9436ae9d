/*
 * Lists the user's notifications, each row showing content, send time and a dot while unread.
 * Tapping a row starts a background request to mark the message read on the server, then opens a
 * screen chosen by the notification's type fields. It then marks the item read locally and redraws
 * the list. The local read state is set whatever the server returns, because the task's result is
 * not used.
 */
package com.talvedex.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.util.HttpUtil;
import com.lanvibex.util.ToastUtil;
import com.talvedex.TalvedexApplication;
import com.talvedex.R;
import com.talvedex.activity.AuctionDetailActivity;
import com.talvedex.activity.AuctionRoom2;
import com.talvedex.activity.MeOrderPage;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;
import com.yiyipai.entity.Notification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CameralAdapter extends BaseAdapter {
    private Context context;
    private SpannableString sp;
    public List<Notification> notification = new ArrayList<Notification>();
    public int page = 1;
    int message_id;
    private RequestAsynctask rAsync;

    public CameralAdapter(List<Notification> notification, Context context) {
        // The caller's list itself is kept, not a copy, so adapter and caller share one list and
        // the initial empty list is dropped.
        this.notification = notification;
        this.context = context;
    }

    @Override
    public int getCount() {
        return notification.size();
    }

    @Override
    public Object getItem(int position) {
        return notification.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // Rows are recycled: a new row is inflated only when the ListView passes none, otherwise
        // the stored holder is reused.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.cameral_item, null);

            vh.tv_message = (TextView) convertView.findViewById(R.id.tv_message);
            vh.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            vh.iv_now_notification = (ImageView) convertView.findViewById(R.id.iv_now_notification);
            vh.line_go = (LinearLayout) convertView.findViewById(R.id.line_go);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final Notification n = notification.get(position);
        vh.tv_time.setText(n.getFSendTime());
        vh.tv_message.setText(n.getFContent());

        // Read items hide the dot with INVISIBLE rather than GONE, so the dot's space stays and
        // rows keep their alignment.
        if (n.isFState()) {
            vh.iv_now_notification.setVisibility(View.INVISIBLE);
        } else {
            vh.iv_now_notification.setVisibility(View.VISIBLE);
        }
        // The listener is set on every bind because a recycled row may now show another
        // notification; it captures this call's n and position.
        vh.line_go.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getId supplies the id for the read-state request, while the separate getter
                // getID supplies the target id for navigation.
                message_id = n.getId();
                rAsync = new RequestAsynctask();
                rAsync.execute(message_id + "");
                int id = n.getID();
                // The type checks are independent ifs, so a notification matching both a getType
                // case and getFType 3 starts two screens.
                if (n.getType() == 0) {
                    enterAutoRoom(id);
                }
                if (n.getType() == 1) {
                    Intent intent = new Intent(context, AuctionDetailActivity.class);
                    intent.putExtra("auction_id", id);
                    intent.putExtra("jumpMethod", "notify");
                    intent.putExtra("belong_room", true);
                    context.startActivity(intent);
                }
                if (n.getFType() == 3) {
                    Intent intent = new Intent(context, MeOrderPage.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(MeOrderPage.CURRENT_INDEX_KEY, 0);
                    intent.putExtra("jumpMethod", "notify");
                    context.startActivity(intent);
                }
                // The item is marked read before any server answer, and notifyDataSetChanged
                // redraws the list so the dot disappears.
                n.setFState(true);
                notification.set(position, n);
                CameralAdapter.this.notifyDataSetChanged();
            }
        });

        return convertView;
    }

    private class ViewHolder {
        TextView tv_message, tv_time;
        ImageView iv_now_notification, iv_go;
        LinearLayout line_go;

    }

    /**
     * Fetches the topic by id and opens the auction room with it as the "topic" extra. A response
     * without Topic data, or a network error, shows a toast instead of navigating.
     */
    public void enterAutoRoom(int topicId) {
        HttpRequest.GetTopic ht = new HttpRequest.GetTopic(topicId);
        HttpNetwork.getInstance().request(ht, new HttpNetwork.NetResponseCallback() {
            @Override
            public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
                HttpStruct.Topic topic = response.getData(HttpStruct.Topic.class);
                if (null != topic) {
                    Intent i = new Intent(context, AuctionRoom2.class);
                    i.putExtra("topic", topic);
                    context.startActivity(i);
                } else {
                    ToastUtil.showToast("透传消息出现问题");
                }
            }
        }, new HttpNetwork.NetErrorCallback() {
            @Override
            public void onError(HttpRequestPacket request, String error) {
                ToastUtil.showToast(error);
            }
        });
    }

    // 更新读取状态
    public static String updateReadState(int Id) throws IOException {
        JSONObject params = new JSONObject();
        try {
            // The id is sent as a string in the field "Id"; any exception from put is swallowed.
            params.put("Id", Id + "");

        } catch (Exception e) {
        }
        String path = TalvedexApplication.WU_HOST + "User/UpdateUserNewsState";

        return HttpUtil.requestHttpData(path, params);
    }

    /**
     * Marks the notification whose id it is given read, so a later tap can't change it. An
     * IOException yields an empty result, and onPostExecute does nothing with the result.
     */
    class RequestAsynctask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // The result stays empty when the request throws IOException.
            String resultData = "";
            try {
                // The only caller shown passes the message id written in decimal by the click
                // listener, so parseInt succeeds.
                resultData = CameralAdapter.updateReadState(Integer.parseInt(params[0]));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return resultData;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

}
