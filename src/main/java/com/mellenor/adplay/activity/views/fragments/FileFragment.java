/*
 * Displays a remote file inside a TbsReaderView and, when delay is positive, posts message 1601
 * once that delay has passed. onCreateView adds the reader view, then either fetches and opens the
 * file if the reader core is ready, or starts the core download and leaves the loading text
 * showing. Files are cached in the app's external files directory under the MD5 of their url plus
 * the url's extension, so an existing copy is reused instead of downloaded. The timer runs
 * independently of loading, and onDestroy cancels it and stops the reader.
 */
package com.mellenor.adplay.activity.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.sdk.TbsReaderView;
import com.mellenor.adplay.R;
import com.mellenor.adplay.MellenorApplication;
import com.mellenor.adplay.utils.FileUtil;
import com.mellenor.adplay.utils.HttpUtil;
import com.mellenor.adplay.utils.LogUtil;
import com.mellenor.adplay.utils.Md5Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.ResponseBody;

public class FileFragment extends Fragment {
    private static final String TAG = "FileFragment";
    private TextView fileLoadingView;
    private TbsReaderView mTbsReaderView;
    private String fileUrl;
    /**
     * Milliseconds for Timer.schedule; zero or less sets no timer, so the item stays until
     * something else moves on.
     */
    private long delay;
    private Timer showTimer;

    public FileFragment() {
    }

    public static FileFragment newInstance(String fileUrl, long delay) {
        FileFragment fragment = new FileFragment();
        Bundle args = new Bundle();
        args.putString("fileUrl", fileUrl);
        args.putLong("delay", delay);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        if (bundle != null) {
            fileUrl = bundle.getString("fileUrl");
            delay = bundle.getLong("delay");
        }
        LogUtil.info(TAG, "activity=" + this.getActivity() + " fileUrl=" + fileUrl + " delay=" + delay);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtil.info(TAG, "file show start " + fileUrl + " showTime:" + delay);
        View view = inflater.inflate(R.layout.fragment_file, container, false);
        fileLoadingView = view.findViewById(R.id.fileLoadingView);
        RelativeLayout fileView = view.findViewById(R.id.fileView);
        mTbsReaderView = new TbsReaderView(this.getActivity(), new TbsReaderView.ReaderCallback() {
            @Override
            public void onCallBackAction(Integer integer, Object o, Object o1) {
                LogUtil.info(TAG, "onCallBackAction {},{},{}", integer, o, o1);
            }
        });
        // -1 is MATCH_PARENT for both width and height, so the reader fills fileView.
        fileView.addView(mTbsReaderView, new RelativeLayout.LayoutParams(-1, -1));

        if (fileUrl != null) {
            //文件加载
            fileLoadingView.setText(R.string.x5_loading);
            // downloadFile is private and called only from here, so when the core is not ready the
            // file is not fetched by this fragment and the loading text stays.
            if (QbSdk.isTbsCoreInited()) {
                fileLoadingView.setVisibility(View.INVISIBLE);
                downloadFile();
            } else {
                fileLoadingView.setVisibility(View.VISIBLE);
                // Avoids starting a second core download while one is already running.
                if (!TbsDownloader.isDownloading()) {
                    QbSdk.setDownloadWithoutWifi(true);  //非wifi条件下允许下载X5内核
                    TbsDownloader.startDownload(this.getActivity());
                }
                LogUtil.error(TAG, "X5 core is not inited. Start to downloading...");
            }

        }

        if (delay > 0) {
            showTimer = new Timer();
            // The task runs on the Timer's own thread; the message goes through the application's
            // handler rather than touching views from here.
            showTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LogUtil.info(TAG, "image show finish " + fileUrl);
                    // 1601: current item finished, move on to the next one
                    Message msg = Message.obtain();
                    msg.what = 1601;
                    MellenorApplication.getHandler().sendMessage(msg);
                }
            }, delay);
        }
        return view;
    }


    /**
     * Example: for a url ending "report.docx" the extension is "docx" and the cache name is
     * md5(url) + ".docx". The extension is everything after the last '.', so a url with no dot
     * gives lastIndexOf -1 and the whole url becomes the extension.
     */
    private void downloadFile() {

        final String path = this.getActivity().getExternalFilesDir(null).getAbsolutePath() + File.separator;
        final String fileExtension = fileUrl.substring(fileUrl.lastIndexOf(".") + 1);   //获取文件类型
        final String fileName = Md5Util.md5(fileUrl) + "." + fileExtension;
        File file = new File(path + fileName);
        if (file.exists()) {
            LogUtil.info(TAG, "file exists url={}",fileUrl);
            this.openFile(file,fileExtension);
        } else {
            // On success the response body is streamed into the cache file and opened; a transport
            // failure shows the address-check text instead.
            HttpUtil.downloadFile(fileUrl, new HttpUtil.onResponse() {
                @Override
                public void handleResponse(Call call, Object response) {
                    try {
                        ResponseBody responseBody = (ResponseBody) response;
                        InputStream inputStream = responseBody.byteStream();
                        long fileSize = responseBody.contentLength();
                        LogUtil.info(TAG, "download file={},length={},path={},file={}", fileUrl, fileSize, path, fileName);

                        File pdfFile = FileUtil.writeFile2Path(path, fileName, inputStream);
                        // A null or missing result from writeFile2Path counts as a save failure,
                        // so the failure text is shown and nothing is opened.
                        if (pdfFile == null || !pdfFile.exists()) {
                            fileLoadingView.setText("文件加载失败，请稍后再试");
                            fileLoadingView.setVisibility(View.VISIBLE);
                            LogUtil.error(TAG, "save file error file={}", pdfFile);
                        } else {
                            openFile(pdfFile, fileExtension);
                        }
                    } catch (Exception e) {
                        LogUtil.error(TAG, e, "download file handleResponse error" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }, new HttpUtil.onFailure() {
                @Override
                public void handleFailure(Call call, IOException e) {
                    fileLoadingView.setText("文件加载失败，请确认文件地址是否正确");
                    fileLoadingView.setVisibility(View.VISIBLE);
                    LogUtil.error(TAG, "Download file failed url={}", fileUrl);
                }
            });
        }
    }

    /**
     * preOpen asks the reader whether it can handle this extension; only if it can is the bundle
     * with the file path and temp directory passed to openFile. Otherwise the web view cache is
     * cleared and the message depends on whether the core is initialised, starting the core
     * download when it is not and none is running.
     */
    private void openFile(File file, String fileExtension) {
        Bundle bundle = new Bundle();
        // The reader needs a temp directory; mkdir creates only this last level, which is enough
        // because the files directory above it already exists.
        String tempPath = this.getActivity().getExternalFilesDir(null).getAbsolutePath() + "/TBS";
        File tempDir = new File(tempPath);
        if (!tempDir.exists())
            tempDir.mkdir();

        bundle.putString("tempPath", tempPath);
        bundle.putString("filePath", file.getAbsolutePath());

        boolean isOpen = mTbsReaderView.preOpen(fileExtension, false);
        LogUtil.info(TAG, "openFile url={},file={},fileType={},result={}", fileUrl, file.getAbsolutePath(), fileExtension, isOpen);

        if (isOpen) {
            fileLoadingView.setVisibility(View.INVISIBLE);
            mTbsReaderView.openFile(bundle);
        } else {
            QbSdk.clearAllWebViewCache(this.getActivity(), true);
            if (QbSdk.isTbsCoreInited()) {
                fileLoadingView.setText("打开内容失败，请稍后再试");
            } else {
                fileLoadingView.setText("内核正在初始化，请稍后再试");
                if (!TbsDownloader.isDownloading()) {
                    QbSdk.setDownloadWithoutWifi(true);  //非wifi条件下允许下载X5内核
                    TbsDownloader.startDownload(this.getActivity());
                }
            }
            fileLoadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling keeps a pending 1601 from being posted after the fragment is gone.
        if (showTimer != null) {
            showTimer.cancel();
        }
        if (mTbsReaderView != null) {
            mTbsReaderView.onStop();
        }
    }
}
