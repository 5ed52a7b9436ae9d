/*
 * Builds the home screen: a swipeable pager of ad images loaded from the server, a row of
 * page-indicator dots, and buttons for sharing, the topic history list and a calendar tab.
 * onActivityCreated calls initView, which wires the buttons and the pager and then calls request.
 * The ad reply fills mAds, which the inner Adapter reads for its page count and images and
 * updateIndicate reads to build and color the dots. The page-change listener stores the selected
 * index in mCurrentPage before recoloring the dots. Tapping a page routes by the ad's url prefix
 * to a web page, an auction, a topic or an auction room.
 */
package com.talvedex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.sharesdk.framework.ShareSDK;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lanvibex.activity.BaseFragment;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.share.Share;
import com.lanvibex.uiextention.FixedViewPager;
import com.lanvibex.util.MadeUtil;
import com.lanvibex.util.ToastUtil;
import com.google.gson.Gson;
import com.talvedex.R;
import com.talvedex.adapter.FragmentTabAdapter;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

import java.util.ArrayList;
import java.util.List;

public class IndexFragment extends BaseFragment implements View.OnClickListener
{
	
    private LinearLayout line_state;

    /**
     * Created with the fragment so the adapter exists before initView attaches it; it reads mAds
     * directly, so any change to mAds must be followed by notifyDataSetChanged.
     */
    Adapter mAdapter = new Adapter();
    FixedViewPager mViewPager;
    /**
     * Null until the ad request succeeds; while null the adapter reports zero pages and
     * updateIndicate does nothing.
     */
    List<HttpStruct.IndexAd> mAds;
    private HttpStruct.Topic mTopic;
    /**
     * Index of the selected pager page, written by the page-change listener and read by
     * updateIndicate to pick the highlighted dot; starts at 0 to match the pager's first page.
     */
    int mCurrentPage = 0;
    /**
     * Set once the indicator dots exist, so later updateIndicate calls only recolor them instead
     * of adding another row.
     */
    private boolean inited = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.index_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // ShareSDK is initialized before initView, so it is set up before the share button can be
        // tapped.
        ShareSDK.initSDK(getActivity());
        // initView relies on getView(), which is non-null here because onCreateView has already
        // returned the inflated layout.
        initView();
		line_state=(LinearLayout) getView().findViewById(R.id.line_state);
		   MadeUtil.setTranslucentStatus(getActivity());
		MadeUtil.solveScreenStateAdpater(line_state, getActivity());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Fetches the ad list; on a success code it stores the result in mAds and, if non-null,
     * refreshes the pager and the dots. Other codes leave mAds and the screen unchanged, and no
     * error callback is passed.
     */
    void request()
    {
        HttpRequest.GetAds cmd = new HttpRequest.GetAds();
        HttpNetwork.getInstance().request(cmd, new HttpNetwork.NetResponseCallback()
        {
            @Override
            public void onResponse(HttpRequestPacket request, HttpResponsePacket response)
            {
                if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE)
                {
                    // The unchecked cast depends on GetAds declaring a list of IndexAd as its
                    // response type.
                    mAds = (List<HttpStruct.IndexAd>) response.getData(request.getResponseType());
                    if (mAds != null)
                    {
                        // Must follow the assignment so getCount reports the new size and the
                        // pager instantiates the pages.
                        mAdapter.notifyDataSetChanged();
                        updateIndicate();
                    }
                }
            }
        });
    }

    /**
     * Wires the three buttons to this fragment's onClick, attaches the adapter and page listener
     * to the pager, and only then starts the ad request so the reply finds the pager ready.
     */
    private void initView()
    {
        
       
        
        getView().findViewById(R.id.index_share_btn).setOnClickListener(this);
        getView().findViewById(R.id.index_auction_list).setOnClickListener(this);
        getView().findViewById(R.id.index_topic_calendar).setOnClickListener(this);

        mViewPager = (FixedViewPager) getView().findViewById(R.id.index_viewpager);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                mCurrentPage = position;
                updateIndicate();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
            @Override
            public void onPageScrollStateChanged(int state){}
        });

        request();
    }

    /**
     * One dot per ad, in mAds order, so index i is the dot for page i.
     */
    private List<ImageView> mIndicates = new ArrayList<ImageView>();
    /**
     * Creates the dots on the first call with loaded ads, then gives the dot at mCurrentPage the
     * highlighted drawable and every other dot the normal one. For example, with 3 ads and page 1
     * selected, dots 0 and 2 get pager_indicate_n and dot 1 gets page_indicate_h. The recolor loop
     * indexes mIndicates by mAds.size(), so the ad count must not exceed the number of dots made
     * on the first call.
     */
    private void updateIndicate()
    {
        // Nothing to mark once the fragment's view is gone (an ad reply after it was left).
        if (mAds != null && getView() != null)
        {
            if (!inited)
            {
                LinearLayout root = (LinearLayout) getView().findViewById(R.id.index_indicate_root);
                for (int i = 0;i < mAds.size();i++)
                {
                    ImageView indicate = new ImageView(getActivity());
                    indicate.setImageResource(R.drawable.pager_indicate_n);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Left and right margins of 5 space the dots apart; setMargins takes raw
                    // pixels, not dp.
                    params.setMargins(5,0,5,0);
                    indicate.setLayoutParams(params);
                    root.addView(indicate);
                    mIndicates.add(indicate);
                }

                inited = true;
            }

            for (int i = 0;i < mAds.size();i++)
            {
                mIndicates.get(i).setImageResource(mCurrentPage == i ? R.drawable.page_indicate_h : R.drawable.pager_indicate_n);
            }
        }
    }

    @Override
    public void onClick(View btn)
    {
        switch (btn.getId())
        {
            case R.id.index_topic_calendar:
            {
            	// The cast requires the fragment to be hosted by MainFrame; any other host throws
            	// ClassCastException here.
            	MainFrame activity = (MainFrame)getActivity();
            	activity.checkItem();
            }
            break;
            case R.id.index_auction_list:
            {
                Intent intent = new Intent(getActivity(), TopicHistoryList.class);
                startActivity(intent);
            }
            break;
            case R.id.index_share_btn:
            {
            	Share share = new Share(getActivity());
                // shareSDk 分享内容
                HttpStruct.ShareInfo shareinfo = new HttpStruct.ShareInfo();
                shareinfo.auction = null; //请设置此处。为null表示不是分享拍卖品
                shareinfo.topic=null;

                // The share info is serialized with Gson and passed as the extra payload, along
                // with two fixed text strings and the launcher icon decoded as a bitmap.
                share.share("\u827a\u6613\u62cd", "\u827a\u672f\u54c1\u4ea4\u6613\u5e73\u53f0", BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), new Gson().toJson(shareinfo));
            } break;
        }
    }

    /**
     * Pager adapter whose pages are the ad images; each page's view is also the key object
     * returned from instantiateItem.
     */
    private class Adapter extends PagerAdapter
    {
        private List<NetworkImageView> mImageViews = new ArrayList<NetworkImageView>();

        @Override
        public int getCount()
        {
            // Zero pages while mAds is null, so the pager can be attached before the ads arrive.
            return (mAds == null) ? 0:mAds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Identity comparison works because instantiateItem returns the view it added as the
            // page key.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container,int position,Object object)
        {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container,int position)
        {
            // Builds a NetworkImageView that shows default_image until the Volley image loader
            // fetches the ad's img URL, crops it to fill the page, and adds it to the container
            // before returning it.
            NetworkImageView imageView = new NetworkImageView(getActivity());

            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setDefaultImageResId(R.drawable.default_image);
            Log.d("mAds.get(position).img", "11111"+mAds.get(position).img+"1111");
            Log.i("imagesrc",mAds.get(position).img);
            imageView.setImageUrl(mAds.get(position).img, HttpNetwork.imageLoader());
            
           imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            mImageViews.add(imageView);
            container.addView(imageView);
            
            // The ad is captured per page, so the click handler keeps acting on this position's ad
            // even if mAds is later reassigned.
            final HttpStruct.IndexAd ad = mAds.get(position);
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A null or empty url makes the tap do nothing.
                    if (!TextUtils.isEmpty(ad.url))
                    {
                        // 点击广告，根据链接类型跳转。
                        if (ad.url.startsWith("http"))
                        {
                            Intent intent = new Intent(getActivity(), WebActivity.class);
                            intent.putExtra("title",ad.title);
                            intent.putExtra("url",ad.url);
                            startActivity(intent);
                        }
                        else if (ad.url.startsWith("auction:"))
                        {
                            // The id is everything after the last colon: "auction:42" yields "42"
                            // and then 42. A non-numeric tail makes parseInt throw
                            // NumberFormatException.
                            String idstr = ad.url.substring(ad.url.lastIndexOf(":") + 1);
                            int id = Integer.parseInt(idstr);
                            Intent intent = new Intent(getActivity(), AuctionDetailActivity.class);
                            intent.putExtra("auction_id",id);
                            startActivity(intent);
                        }
                        else if (ad.url.startsWith("topic:"))
                        {
                            // Same id parsing as the auction case; topic_type is passed as 1
                            // alongside the id.
                            String idstr = ad.url.substring(ad.url.lastIndexOf(":") + 1);
                            int id = Integer.parseInt(idstr);
                            Intent intent = new Intent(getActivity(), TopicAuctions.class);
                            intent.putExtra("topic_id",id);
                            intent.putExtra("topic_type",1);
                            startActivity(intent);
                        }
                        else if (ad.url.startsWith("room:"))
                        {
                            // Unlike the other prefixes, a room link needs the full topic object,
                            // so it is fetched first while a loading dialog is shown.
                            String idstr = ad.url.substring(ad.url.lastIndexOf(":") + 1);
                            int id = Integer.parseInt(idstr);

                            final Dialog progress = ToastUtil.showLoadingDialog(getActivity(),"\u8bf7\u7a0d\u540e...");
                            HttpNetwork.getInstance().request(new HttpRequest.GetTopic(id), new HttpNetwork.NetResponseCallback()
                                {
                                    @Override
                                    public void onResponse(HttpRequestPacket request, HttpResponsePacket response)
                                    {
                                        // On a non-success code no screen opens, but the dialog is
                                        // still closed below.
                                        if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE)
                                        {
                                            HttpStruct.Topic topic = (HttpStruct.Topic) response.getData(request.getResponseType());
                                            Intent intent = new Intent(getActivity(), AuctionRoom.class);
                                            intent.putExtra("topic", topic);
                                            startActivity(intent);
                                        }

                                        // The dialog is closed on every reply here and on network
                                        // error below, so it does not stay up after the request
                                        // ends.
                                        ToastUtil.closeDialog(progress);
                                    }
                                },new HttpNetwork.NetErrorCallback()
                                {
                                    @Override
                                    public void onError(HttpRequestPacket request, String errorMsg)
                                    {
                                        ToastUtil.closeDialog(progress);
                                    }
                                });
                        }
                    }
                }
            });

            return imageView;
        }
    }

    private static final FragmentTabAdapter FragmentTabAdapter = null;
    
    
    
    private void TestAddEncrypt()
    {
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        String url = "http://192.168.0.107:8080/MyTestProject/MyTestServlet";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String s)
            {
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
            }
        }){};
        requestQueue.add(stringRequest);
    }
}
