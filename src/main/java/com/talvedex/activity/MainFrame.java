/*
 * Hosts the app's main tabbed screen, where a bottom RadioGroup switches four fragments through
 * FragmentTabAdapter. currentTab tracks which fragment is shown, so onBtnClick can forward clicks
 * to the Me page. On creation the activity may open the verification screen after a short delay,
 * builds the tabs, asks the server for the latest version, starts the push SDK and then forwards
 * to a detail screen named by the launching intent. The static PushDemoReceiver.exitStore flag is
 * raised after that forwarding and cleared in onDestroy, together with the shared payload text.
 */
package com.talvedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RadioGroup;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.activity.BaseFragment;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.uiextention.UpdateDialog;
import com.lanvibex.util.ToastUtil;
import com.lanvibex.util.UIHandlerUtil;
import com.getui.demo.PushDemoReceiver;
import com.igexin.sdk.PushManager;
import com.talvedex.TalvedexApplication;
import com.talvedex.R;
import com.talvedex.adapter.FragmentTabAdapter;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainFrame extends FragmentActivity {

	RadioGroup tabGroup;

	/**
	 * Stays -1 until initView selects the first tab, and onBtnClick ignores clicks while it is
	 * negative.
	 */
	private int currentTab = -1;

	/**
	 * 记录是否已经按了一次退出
	 */
	private static boolean isExit = false;

	/**
	 * List order is tab order, because the adapter reports an index into this list: 0 is
	 * IndexFragment and 3 is MeFragment.
	 */
	private ArrayList<BaseFragment> fragments = new ArrayList<BaseFragment>();
	private String jumpMethod;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainframe);
		BaseActivity.addActivity(this);
		
		// Only a true "verification" extra opens UserVerification; a missing extra counts as
		// false.
		boolean jumpVerify = getIntent().getBooleanExtra("verification", false);
		
		if(jumpVerify){
			UIHandlerUtil.sendEmptyMessageDelayed(0, 500, new Handler.Callback() {// 间隔 0,5秒递交任务
				
				@Override
				public boolean handleMessage(Message msg) {
					// The verification screen is started from the delayed callback, so it opens
					// above this activity once the half second has passed.
					startActivity(new Intent(MainFrame.this, UserVerification.class));
					return false;
				}
			});
		}
		

		initView();
		checkVersion();
		
		// The SDK is given the application context rather than this activity.
		PushManager.getInstance().initialize(this.getApplicationContext());
	
		flagGeTuiJumpActivity();
	}

	/**
	 * Picks the target screen from the "jumpMethod" extra. A missing or unknown value starts
	 * nothing, but exitStore is still set.
	 */
	private void flagGeTuiJumpActivity(){
		jumpMethod = getIntent().getStringExtra("jumpMethod");
		Intent intent = new Intent();
		if ("autoroom".equals(jumpMethod)) {
			intent.setClass(this, AuctionRoom2.class);
			// The auction room receives every extra this activity was launched with.
			intent.putExtras(getIntent().getExtras());
			startActivity(intent);
		} else if ("auctionDetail".equals(jumpMethod)) {
			intent.setClass(this, AuctionDetailActivity.class);
			// The lot id falls back to -1 when the launching intent lacks it.
			intent.putExtra("auction_id", getIntent().getIntExtra("auction_id", -1));
			intent.putExtra("belong_room", getIntent().getBooleanExtra("belong_room", false));
			startActivity(intent);
		} else if ("orderDetail".equals(jumpMethod)) {
			intent.setClass(this, MeOrderPage.class);
			// Opens the order page at its first index.
			intent.putExtra("MeOrderPage.CURRENT_INDEX_KEY", 0);
			startActivity(intent);
		}
		PushDemoReceiver.exitStore = true;
	}
	@Override
	protected void onDestroy() {
		PushDemoReceiver.exitStore = false;
		BaseActivity.removeActivity(this);
		// Empties the shared payload text, so nothing from it outlives this screen.
		PushDemoReceiver.payloadData.delete(0, PushDemoReceiver.payloadData.length());
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initView() {
		fragments.add(new IndexFragment());
		fragments.add(new AuctionHallFragment());
		fragments.add(new TopicFragment());
		fragments.add(new MeFragment());
		tabGroup = (RadioGroup) findViewById(R.id.tab_group);
		// 绑定底部标签与页面
		setAdapt();

		// The first tab is marked shown directly here; later switches reach onFragmentShow through
		// the adapter's listener.
		currentTab = 0;
		fragments.get(currentTab).onFragmentShow();
	}

	@Override
	public void onBackPressed() {

		// The first press shows a toast and arms a two-second timer that clears isExit. A second
		// press before the timer fires, say after 1.5 s, finishes every tracked activity and ends
		// the process. A press after 2.5 s only shows the toast again.
		if (!isExit) {
			ToastUtil.showToast("再按一次退出程序");
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					MainFrame.isExit = false;
				}
			}, 2000);
			isExit = true;
		} else {
			BaseActivity.finishAll();
			System.exit(0);
		}
	}

	public void onBtnClick(View v) {
		if (currentTab >= 0) {
			// Clicks are forwarded only while the Me tab is current; on other tabs they are
			// dropped.
			Fragment fragment = fragments.get(currentTab);
			if (fragment instanceof MeFragment) {
				MeFragment me = (MeFragment) fragment;
				me.onBtnClick(v);
			}
		}
	}

	/**
	 * 更新检测
	 */
	public void checkVersion() {
		// Only a successful reply whose version number is greater than the installed version code
		// opens UpdateDialog. Failures, and equal or older versions, do nothing, and no error
		// callback is passed.
		HttpNetwork.getInstance().request(new HttpRequest.GetVersion(), new HttpNetwork.NetResponseCallback() {
			@Override
			public void onResponse(HttpRequestPacket request, HttpResponsePacket response) {
				if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE) {
					HttpStruct.Version version = (HttpStruct.Version) response.getData(request.getResponseType());
					if (version != null && version.version > TalvedexApplication.getInstance().getVersionCode()) {
						Intent intent = new Intent(MainFrame.this, UpdateDialog.class);
						intent.putExtra("version", version);
						startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				}
			}
		});
	}

	// 子页面传递调用跳转
	public void checkItem() {
		// Lets a child page move to the auction hall tab by checking that tab's button.
		tabGroup.check(R.id.main_icon_auction);
	}

	public void setAdapt() {

		FragmentTabAdapter tabAdapter = new FragmentTabAdapter(this, fragments, R.id.tab_content, tabGroup);
		tabAdapter.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener() {
			@Override
			public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index) {
				// Keeps currentTab in step, since onBtnClick reads it.
				currentTab = index;
				fragments.get(currentTab).onFragmentShow();
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result, whatever its request or result code, makes each attached
		// MeFragment reload its data and its unread push message count.
		List<Fragment> list = getSupportFragmentManager().getFragments();
		for (Fragment frag : list) {
			if (frag instanceof MeFragment) {
				MeFragment fragment = (MeFragment) frag;
				fragment.request();
				fragment.requestGetTuiNoReaderMessageCount();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
