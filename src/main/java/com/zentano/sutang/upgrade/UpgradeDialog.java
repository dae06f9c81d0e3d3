/*
 * Non-cancellable dialog fragment that shows a Bugly UpgradeInfo and takes the user through
 * download and install. setUpgradeInfo stores the info, and initUpgradeInfo renders it once the
 * views exist, choosing between the install button and the content panel with its Now and Abort
 * buttons. Tapping Now starts Beta's download, swaps in the progress panel and registers one
 * DownloadListener. Its callbacks show install on completion or bring the content back on failure.
 * The task and listener are kept in fields so that a new download or onDestroyView can detach the
 * old listener first.
 */
package com.zentano.sutang.upgrade;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.BaseDialogFragment;
import com.zentano.sutang.R;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.download.DownloadListener;
import com.tencent.bugly.beta.download.DownloadTask;

import java.io.File;

public class UpgradeDialog extends BaseDialogFragment {

    private static final String TAG = "CustomUpgradeDialog";

    /**
     * Height in dp at which the laid-out text makes vUpgradeMask visible; it is converted with
     * ScreenUtils.dp2Px in the layout listener.
     */
    private static final int TEXT_MASK_HEIGHT = 308;

    private View vUpgradeLayout;

    private View vUpgradeContent;
    private TextView vUpgradeText;
    private View vUpgradeMask;
    private View vUpgradeNow;
    private View vUpgradeAbort;

    private View vUpgradeProgress;
    private TextView vProgressText;
    private ProgressBar vUpgradeProgressbar;
    private View vUpgradeInstall;

    private View vUpgradeTitle;

    private ScrollView vUpgradeInfo;

    /**
     * Set through setUpgradeInfo; while it is null, initUpgradeInfo does nothing.
     */
    private UpgradeInfo info;

    /**
     * Optional caller callback; every use is null-checked, so it may be left unset.
     */
    private OnUpgradeListener listener;

    /**
     * Captured in onViewCreated and used for strings, the span colour and size formatting; it is
     * null before then.
     */
    private Context context;

    /**
     * Set when upgradeType is 2; it keeps the dialog open after install is tapped.
     */
    private boolean forceUpgrade = false;

    /**
     * Task that currently holds downloadListener, kept so the listener can be removed before a new
     * one is added and when the view is destroyed.
     */
    private DownloadTask downloadTask;

    private DownloadListener downloadListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Back presses and outside touches can't close the dialog, so closing is left to dismiss()
        // calls. The transparent window background lets the inflated layout supply its own
        // backdrop.
        Dialog dialog = getDialog();
        if (null != dialog) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            if (null != window) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        return inflater.inflate(R.layout.dialog_upgrade, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Set before anything else because initUpgradeInfo, reached at the end, needs it for the
        // size text and the span colour.
        context = view.getContext();
        super.onViewCreated(view, savedInstanceState);
        setCancelable(false);

        vUpgradeLayout = view.findViewById(R.id.vUpgradeLayout);
        vUpgradeText = view.findViewById(R.id.vUpgradeText);
        vUpgradeMask = view.findViewById(R.id.vUpgradeMask);
        vUpgradeContent = view.findViewById(R.id.vUpgradeContent);
        vUpgradeNow = view.findViewById(R.id.vUpgradeNow);
        vUpgradeAbort = view.findViewById(R.id.vUpgradeAbort);

        vUpgradeProgress = view.findViewById(R.id.vUpgradeProgress);
        vProgressText = view.findViewById(R.id.vProgressText);
        vUpgradeProgressbar = view.findViewById(R.id.vUpgradeProgressbar);

        vUpgradeInstall = view.findViewById(R.id.vUpgradeInstall);

        vUpgradeTitle = view.findViewById(R.id.vUpgradeTitle);

        initListener();
        // UpgradeManager calls setUpgradeInfo before show(), while vUpgradeText is still null and
        // initUpgradeInfo does nothing, so this call is the one that renders the info.
        initUpgradeInfo();
    }

    @Override
    public void onDestroyView() {
        // Detaches the listener so later download callbacks no longer reach views of a destroyed
        // layout; this method does not cancel the task itself.
        if (null != downloadTask && null != downloadListener) {
            downloadTask.removeListener(downloadListener);
        }
        downloadTask = null;
        downloadListener = null;
        super.onDestroyView();
    }


    private void initListener() {
        // Now starts the download, or dismisses when the task reports status 1, before notifying
        // the listener.
        vUpgradeNow.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                upgradeNow();
                if (null != listener) {
                    listener.upgradeNow();
                }
            }
        });
        // Abort reports to the listener before dismissing; UpgradeManager uses that callback to
        // record the abort time.
        vUpgradeAbort.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (null != listener) {
                    listener.upgradeAbort();
                }
                dismiss();
            }
        });
        vUpgradeInstall.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Install reuses the file Beta has already saved. If the file exists it is
                // installed and, unless forceUpgrade is set, the dialog closes. A missing file
                // restarts the download through upgradeNow, and a null strategy task makes the tap
                // do nothing.
                DownloadTask strategyTask = Beta.getStrategyTask();
                if (null != strategyTask) {
                    File saveFile = strategyTask.getSaveFile();
                    if (saveFile != null && saveFile.exists()) {
                        Beta.installApk(saveFile);
                        if (null != listener) {
                            listener.installNow();
                        }
                        if (!forceUpgrade) {
                            dismiss();
                        }
                    } else {
                        upgradeNow();
                    }
                }
            }
        });
        // ScrollingMovementMethod lets the TextView scroll its own text, which is what fires the
        // scroll listener below.
        vUpgradeText.setMovementMethod(new ScrollingMovementMethod());
        // setOnScrollChangeListener exists only from API 23, so on older devices scrolling never
        // hides the mask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            vUpgradeText.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // The mask hides once the text has scrolled further than the view's own height
                    // and reappears when scrolled back; for a 300px-high view it hides past
                    // scrollY 300.
                    if (scrollY > v.getHeight()) {
                        if (null != vUpgradeMask) {
                            vUpgradeMask.setVisibility(View.GONE);
                        }
                    } else {
                        if (null != vUpgradeMask) {
                            vUpgradeMask.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
        vUpgradeText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Shows the mask once the text reaches 308dp. This listener only ever makes the
                // mask visible; hiding it is left to scrolling.
                if (vUpgradeText.getHeight() >= ScreenUtils.dp2Px(TEXT_MASK_HEIGHT)) {
                    if (null != vUpgradeMask) {
                        vUpgradeMask.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Asks Beta to start the download. A returned task with status 1 just dismisses the dialog.
     * Otherwise the progress panel replaces the content and install views, the bar's max becomes
     * the total length and the text starts at 1%.
     */
    private void upgradeNow() {
        DownloadTask task = Beta.startDownload();
        if (task.getStatus() == 1) {
            dismiss();
            return;
        }
        if (null != vProgressText) {
            vProgressText.setText(context.getString(R.string.down_progress, "1%"));
        }
        if (null != vUpgradeProgressbar) {
            vUpgradeProgressbar.setMax((int) task.getTotalLength());
        }
        if (null != vUpgradeProgress) {
            vUpgradeProgress.setVisibility(View.VISIBLE);
        }
        if (null != vUpgradeContent) {
            vUpgradeContent.setVisibility(View.GONE);
        }
        if (null != vUpgradeInstall) {
            vUpgradeInstall.setVisibility(View.GONE);
        }
        // Removes the listener from any earlier task first, so repeated taps or a retry after
        // failure leave this dialog with a single registered listener.
        if (null != downloadTask && null != downloadListener) {
            downloadTask.removeListener(downloadListener);
        }
        downloadListener = new DownloadListener() {
            @Override
            public void onReceive(DownloadTask task) {
                if (null != task) {
                    if (null != vUpgradeProgressbar) {
                        vUpgradeProgressbar.setProgress((int) task.getSavedLength());
                    }
                    if (null != vProgressText) {
                        // If the max was set while the total length was 0 or less, it is refreshed
                        // here from a later callback.
                        if (vUpgradeProgressbar.getMax() <= 0) {
                            vUpgradeProgressbar.setMax((int) task.getTotalLength());
                        }
                        int maxProgress = vUpgradeProgressbar.getMax() <= 0 ? (int) task.getTotalLength() : vUpgradeProgressbar.getMax();
                        // Percent is saved*100/max in long arithmetic and then cast, so 512000 of
                        // 2048000 bytes gives 25%; a max still at 0 shows 0% instead of dividing
                        // by zero.
                        int progress = maxProgress > 0 ? (int) (task.getSavedLength() * 100 / maxProgress) : 0;
                        vProgressText.setText(context.getString(R.string.down_progress, progress + "%"));
                    }
                }
            }

            @Override
            public void onCompleted(DownloadTask task) {
                // Completion swaps the progress panel for the install button and hides Now;
                // content stays hidden because upgradeNow hid it.
                if (null != vUpgradeProgress) {
                    vUpgradeProgress.setVisibility(View.GONE);
                }
                if (null != vUpgradeNow) {
                    vUpgradeNow.setVisibility(View.GONE);
                }
                if (null != vUpgradeInstall) {
                    vUpgradeInstall.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailed(DownloadTask task, int errorCode, String errorMsg) {
                // Failure brings the content panel back so Now can be tapped again; errorCode and
                // errorMsg are not used.
                if (null != vUpgradeProgress) {
                    vUpgradeProgress.setVisibility(View.GONE);
                }
                if (null != vUpgradeContent) {
                    vUpgradeContent.setVisibility(View.VISIBLE);
                }

            }
        };
        // Stored so that the next upgradeNow or onDestroyView can remove this listener.
        downloadTask = task;
        task.addListener(downloadListener);
    }

    /**
     * Callbacks for the three buttons: upgradeNow after the download is requested, upgradeAbort
     * before dismissal and installNow after installApk.
     */
    public interface OnUpgradeListener {
        void upgradeNow();

        void upgradeAbort();

        void installNow();
    }

    public UpgradeDialog setUpgradeListener(OnUpgradeListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Fluent setter; the initUpgradeInfo call renders at once only if the views already exist.
     */
    public UpgradeDialog setUpgradeInfo(UpgradeInfo info) {
        this.info = info;
        initUpgradeInfo();
        return this;
    }

    /**
     * Builds up to three parts (version, download size and feature notes), skipping each one when
     * it is empty or zero, and colours the values with spanText. startIndex tracks where the next
     * part begins in the builder, so span offsets refer to the whole text.
     */
    private void initUpgradeInfo() {
        if (null != info && null != vUpgradeText) {
            SpannableStringBuilder text = new SpannableStringBuilder();
            String part;
            int startIndex = 0;
            if (!TextUtils.isEmpty(info.versionName)) {
                String text1 = "版本：";
                part = text1 + info.versionName + "\n";
                // The span covers only the value after the label. For versionName "2.1.0" on an
                // empty builder, start is 3 (the label length) and end is 8, which leaves the
                // label and the newline uncoloured.
                int start = startIndex + text1.length();
                int end = start + info.versionName.length();
                text.append(part);
                spanText(text, start, end);
                startIndex = text.length();
            }
            if (info.fileSize > 0) {
                // The size uses Locale.US, so a fileSize of 1500000 shows as "1.43MB".
                String size = Formatter.formatFileSize(context, info.fileSize);
                String text1 = "所需流量：";
                part = text1 + size + "\n";
                int start = startIndex + text1.length();
                int end = start + size.length();
                text.append(part);
                spanText(text, start, end);
                startIndex = text.length();
            }
            if (!TextUtils.isEmpty(info.newFeature)) {
                String text1 = "更新内容:\n";
                part = text1 + info.newFeature;
                text.append(part);
                // startIndex now points at the first character of newFeature inside the builder;
                // the loop below works in newFeature offsets and adds startIndex to them.
                startIndex = startIndex + text1.length();

                // text outside 【】 is highlighted, the bracketed parts keep the default color
                int temp = 0;
                int start = 0;
                int end = 0;
                // Each pass colours the run from temp up to the next 【 and moves temp past the 】
                // it found. For "A【B】C", the first pass colours "A" (0 to 1) and sets temp to 4;
                // the next pass finds no 【 and the loop ends.
                while (start >= 0 && start < info.newFeature.length()) {
                    start = info.newFeature.indexOf("【", temp);
                    if (start >= 0) {
                        int close = info.newFeature.indexOf("】", temp);
                        // When no 】 is found from temp onward, the scan stops and the rest is left
                        // uncoloured.
                        if (close < 0) {
                            break;
                        }
                        end = close;
                        spanText(text, startIndex + temp, startIndex + start);
                        temp = end + 1;
                    }
                }
                // After a bracket pair, the tail after the last 】 is coloured. Its end works out
                // to startIndex plus the newFeature length, so "C" above spans 4 to 5. Text with
                // no 【 at all is coloured in full.
                if (end > 0 && end < info.newFeature.length()) {
                    spanText(text, startIndex + temp, startIndex + temp + info.newFeature.length() - 1 - end);
                } else if (start < 0 && temp == 0) {
                    spanText(text, startIndex, startIndex + info.newFeature.length());
                }
            }
            vUpgradeText.setText(text);
            // Any Throwable from getStrategyTask is logged and leaves task null, which leads to
            // the content panel branch.
            DownloadTask task = null;
            try {
                task = Beta.getStrategyTask();
            } catch (Throwable throwable) {
                Logger.i(TAG + " initUpgradeInfo getStrategyTask exception " + throwable.toString());
            }
            Logger.i(TAG + " status = " + (task == null ? -1 : task.getStatus()) + " upgradeType = " + (info != null ? info.upgradeType : -1));
            // For a status-1 task only the install button is made visible, and forceUpgrade
            // follows upgradeType 2. Otherwise the content panel shows, with Abort hidden for
            // upgradeType 2.
            if (task != null && task.getStatus() == 1) {
                forceUpgrade = info.upgradeType == 2;
                if (null != vUpgradeInstall) {
                    vUpgradeInstall.setVisibility(View.VISIBLE);
                }
            } else {
                if (null != vUpgradeContent) {
                    vUpgradeContent.setVisibility(View.VISIBLE);
                }
                if (null != vUpgradeAbort) {
                    if (info != null && info.upgradeType == 2) {
                        // 强制更新
                        forceUpgrade = true;
                        vUpgradeAbort.setVisibility(View.GONE);
                    } else {
                        vUpgradeAbort.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Colours [start, end) with exclusive flags, so text appended later at either edge is not
     * coloured. A negative, inverted or out-of-range pair is logged and skipped, so setSpan never
     * gets bounds it would reject.
     */
    private void spanText(SpannableStringBuilder text, int start, int end) {
        int totalLength = text.length();
        Logger.i(TAG + " spanText length = " + totalLength + "   start = " + start + "   end = " + end);
        if (totalLength <= 0 || start < 0 || end < 0 || start > end || start > totalLength || end > totalLength) {
            return;
        }
        ForegroundColorSpan span = new ForegroundColorSpan(context.getResources().getColor(R.color.common_text_white_50));
        text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
