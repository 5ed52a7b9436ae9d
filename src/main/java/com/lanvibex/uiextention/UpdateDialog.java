/*
 * Shows an app-update prompt with the version's change log. On confirmation it downloads the
 * update URL into a temp APK, shows progress, then opens the APK with a package-archive view
 * intent. The confirm and updating layouts swap visibility. The done flag is set only when the
 * download reports back, and it decides whether cancel or destroy must stop the download and
 * delete the partial file.
 */
package com.lanvibex.uiextention;

import android.content.Intent;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.util.FileDownload;
import com.lanvibex.util.FileUtil;
import com.talvedex.R;
import com.talvedex.packet.HttpStruct;

import java.io.File;

/**
 * Acts as the DownloadListener for its own FileDownload, so progress and completion callbacks
 * arrive here and drive the updating layout.
 */
public class UpdateDialog extends BaseActivity implements FileDownload.DownloadListener  {

    private HttpStruct.Version mVersion;
    private FileDownload downloadThread;
    private View confireLayer;
    private View  updatingLayer;
    /**
     * False until onPostExecute runs. While false, leaving the screen cancels the task and deletes
     * the temp file; after that, the downloaded file is left in place.
     */
    private boolean done = false;

    /**
     * File name inside the store's temp/ folder. The same path is rebuilt at download start, in
     * cancel and in onDestroy, so all three must agree.
     */
    private String tempFile = "update.apk";

    @Override
    protected void initView() {
        setContentView(R.layout.update_dialog);
        // Expects a Serializable HttpStruct.Version under the key "version". Its log and
        // update_url are read below, so the launching intent must supply it.
        mVersion = (HttpStruct.Version) getIntent().getSerializableExtra("version");
        confireLayer = findViewById(R.id.update_dialog_confirm);
        updatingLayer = findViewById(R.id.update_dialog_updating);
        confireLayer.setVisibility(View.VISIBLE);
        updatingLayer.setVisibility(View.GONE);

        //确认布局
        TextView logView = (TextView) findViewById(R.id.update_dialog_message);
        logView.setText(mVersion.log);
        Button okBtn = (Button) findViewById(R.id.update_dialog_ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because the updating layout only becomes visible here, its cancel button can
                // only be pressed after downloadThread has been assigned.
                updatingLayer.setVisibility(View.VISIBLE);
                confireLayer.setVisibility(View.GONE);
                downloadThread = new FileDownload(UpdateDialog.this);
                String localPath = FileUtil.getStorePath("temp/") + tempFile;
                // Arguments are the source URL and the destination path; results come back through
                // onProgressUpdate and onPostExecute.
                downloadThread.execute(mVersion.update_url,localPath);
            }
        });
        Button cancelBtn = (Button) findViewById(R.id.update_dialog_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //升级中布局
        updatingProgressBar = (ProgressBar) findViewById(R.id.update_dialog_updating_progress);
        sizeTextView = (TextView) findViewById(R.id.update_dialog_updating_size);
        Button cancelUpdateBtn = (Button) findViewById(R.id.update_dialog_updating_cancel);
        cancelUpdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After completion the file is the finished APK handed to the installer, so it is
                // kept.
                if(!done) {
                    downloadThread.cancel(true);
                    String localPath = FileUtil.getStorePath("temp/") + tempFile;
                    File file = new File(localPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                finish();
            }
        });

        Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
        // Takes 80% of the display width, e.g. a 1080-pixel-wide display gives 864.
        p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8
    }

    @Override
    protected void onDestroy(){
        // The null check covers closing through the first cancel button, when no download was ever
        // started.
        if(!done && downloadThread != null) {
            downloadThread.cancel(true);
            String localPath = FileUtil.getStorePath("temp/") + tempFile;
            File file = new File(localPath);
            if (file.exists()) {
                file.delete();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void updateView() {
    }

    private ProgressBar updatingProgressBar;
    private  TextView sizeTextView;

    @Override
    public void onProgressUpdate(Object tag, int size, int total) {
        // Float division keeps the fraction: size 512 of total 2048 gives 0.25 * 100 = 25, while
        // plain int division would stay 0 until the end.
        updatingProgressBar.setProgress((int)((float)size / total * 100));
        sizeTextView.setText(size + " / " + total);
    }

    @Override
    public void onPostExecute(Object tag, int resultCode, String result) {
        // Set on success and failure alike, so a later cancel or destroy no longer deletes the
        // file.
        done = true;
        // Code 0 is taken as success, with result holding the saved file path; any other code
        // shows the retry message.
        if(resultCode == 0) {
            File file = new File(result);
            if (file.exists()) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // ACTION_VIEW with the package-archive MIME type asks the system to open the APK,
                // and this dialog then closes.
                i.setDataAndType(Uri.parse("file://" + result), "application/vnd.android.package-archive");
                startActivity(i);
                finish();
            } else {
                // The download reported success but no file exists at the path, so the same
                // failure text is shown and the dialog stays open.
                TextView textView = (TextView)findViewById(R.id.update_dialog_updating_message);
                textView.setText("更新失败，请稍后重试");
            }
        } else {
            TextView textView = (TextView)findViewById(R.id.update_dialog_updating_message);
            textView.setText("更新失败，请稍后重试");
        }
    }
}
