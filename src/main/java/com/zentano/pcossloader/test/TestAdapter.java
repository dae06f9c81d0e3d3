/*
 * RecyclerView adapter over a list of download entities. Each row shows the remote name, a state
 * label and a delete button that asks PcOssLoaderManager to remove the task. Only failed tasks
 * also get a retry button, which resets the task and resubmits it to OssLoaderService.
 */
package com.zentano.pcossloader.test;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zentano.ossloaderbase.data.DataService;
import com.zentano.ossloaderbase.data.entity.DownloadEntity;
import com.zentano.pcossloader.PcOssLoaderManager;
import com.zentano.pcossloader.R;
import com.zentano.pcossloader.service.OssLoaderService;
import com.zentano.pcuikit.widget.CustomClickListener;

import java.util.List;

/**
 * RecyclerView Adapter，展示下载任务
 */

public class TestAdapter extends RecyclerView.Adapter<TestAdapter.MyHolder>{
    private static final int TYPE_DOWNLOAD = 0;
    private static final int TYPE_UPLOAD = 1;
    private Context mContext;
    private List<DownloadEntity> mDatas;

    /**
     * @param context Activity 上下文
     * @param datas   数据
     */
    public TestAdapter(Context context, List<DownloadEntity> datas) {
        mContext = context;
        // The list is kept by reference, not copied; a null list is allowed and shows no rows.
        mDatas = datas;
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_test, parent, false);
        return new MyHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        final DownloadEntity downloadEntity = mDatas.get(position);
        holder.remoteNameText.setText("remoteName:" + downloadEntity.getRemoteName());
        // Rows are recycled, so the retry button is hidden on every bind and shown again only in
        // the failed case; otherwise a row reused from a failed task would keep it.
        holder.reDownloadButton.setVisibility(View.GONE);
        holder.deleteButton.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                Toast.makeText(mContext, "正在准备删除下载任务及文件...", Toast.LENGTH_SHORT).show();
                // Deletion goes through the manager by remote name; the row itself is not removed
                // here.
                PcOssLoaderManager.getInstance().deleteDownload(downloadEntity.getRemoteName());
            }
        });
        // States other than the four listed leave the label with whatever text the recycled row
        // last showed.
        switch (downloadEntity.getState()) {
            case DownloadEntity.INIT_STATE:
                holder.stateButton.setText("等待下载");
                break;
            case DownloadEntity.PROCESS_STATE:
                holder.stateButton.setText("正在下载");
                break;
            case DownloadEntity.SUCCESS_STATE:
                holder.stateButton.setText("下载完成");
                break;
            case DownloadEntity.FAILED_STATE:
                holder.stateButton.setText("下载失败");
                holder.reDownloadButton.setVisibility(View.VISIBLE);
                holder.reDownloadButton.setOnClickListener(new CustomClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (downloadEntity == null) {
                            return;
                        }
                        // The task is reset to INIT_STATE and saved before the start request, so
                        // the stored record matches the queued task. The service accepts it as new
                        // because a failed download was already removed from its queue, so the
                        // remote-name duplicate check passes.
                        downloadEntity.setState(DownloadEntity.INIT_STATE);
                        DataService.getInstance().saveDownload(downloadEntity);
                        Intent intent = new Intent(mContext, OssLoaderService.class);
                        intent.putExtra(OssLoaderService.ARG_TASK_TYPE, OssLoaderService.TYPE_DOWNLOAD);
                        intent.putExtra(OssLoaderService.ARG_DOWNLOAD_OBJECT, downloadEntity);
                        mContext.startService(intent);
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    /**
     * Looks up the four row views once per holder, so onBindViewHolder only sets text, visibility
     * and listeners.
     */
    public class MyHolder extends RecyclerView.ViewHolder {
        TextView remoteNameText;
        Button stateButton;
        Button reDownloadButton;
        Button deleteButton;
        public MyHolder(@NonNull View itemView) {
            super(itemView);
            remoteNameText = (TextView) itemView.findViewById(R.id.vRemoteName);
            stateButton = (Button) itemView.findViewById(R.id.vState);
            reDownloadButton = (Button) itemView.findViewById(R.id.vReDownload);
            deleteButton = (Button) itemView.findViewById(R.id.vDelete);
        }
    }
}
