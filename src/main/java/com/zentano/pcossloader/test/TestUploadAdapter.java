/*
 * Lists upload tasks in a RecyclerView, one item_test row each. A row shows the remote name, a
 * label for the task state and a delete button, plus a retry button for failed uploads only.
 * Delete hands the remote name to PcOssLoaderManager. Retry resets the stored state to 0 through
 * DataService and restarts OssLoaderService with the entity. The list is used as passed in, and a
 * null list shows no rows.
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
import com.zentano.ossloaderbase.data.entity.UploadEntity;
import com.zentano.pcossloader.PcOssLoaderManager;
import com.zentano.pcossloader.R;
import com.zentano.pcossloader.service.OssLoaderService;
import com.zentano.pcuikit.widget.CustomClickListener;

import java.util.List;

public class TestUploadAdapter extends RecyclerView.Adapter<TestUploadAdapter.MyHolder> {

    private List<UploadEntity> mDatas;
    private Context mContext;

    public TestUploadAdapter(Context context, List<UploadEntity> datas) {
        this.mContext = context;
        this.mDatas = datas;
    }

    @NonNull
    @Override
    public TestUploadAdapter.MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_test, parent, false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        final UploadEntity entity = mDatas.get(position);
        holder.remoteNameText.setText("remoteName:" + entity.getRemoteName());
        // Hidden on every bind because holders are recycled. Without this, a row that once showed
        // a failed upload would keep its retry button after being rebound to a task in another
        // state.
        holder.reDownloadButton.setVisibility(View.GONE);

        // The listener is replaced on each bind, so it always deletes the task currently bound to
        // this holder.
        holder.deleteButton.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                Toast.makeText(mContext, "正在准备删除上传任务...", Toast.LENGTH_SHORT).show();
                PcOssLoaderManager.getInstance().deleteUpload(entity.getRemoteName());
            }
        });
        int state = entity.getState();
        // State 0 shows waiting, 300 uploading, 100 done and 200 failed. Any other value leaves
        // the label from this holder's previous binding.
        switch (state) {
            case 0:
                holder.stateButton.setText("等待上传");
                break;
            case 300:
                holder.stateButton.setText("正在上传");
                break;
            case 100:
                holder.stateButton.setText("上传完成");
                break;
            case 200:
                holder.stateButton.setText("上传失败");
                holder.reDownloadButton.setVisibility(View.VISIBLE);
                holder.reDownloadButton.setOnClickListener(new CustomClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        if (entity == null) {
                            return;
                        }
                        // The state goes back to 0 and is saved before the service starts, so the
                        // stored task already reads as waiting while the retry runs.
                        entity.setState(0);
                        DataService.getInstance().updateUpload(entity);
                        //重新上传该任务
                        Intent service = new Intent(mContext, OssLoaderService.class);
                        service.putExtra(OssLoaderService.ARG_TASK_TYPE, OssLoaderService.TYPE_UPLOAD);
                        service.putExtra(OssLoaderService.ARG_UPLOAD_OBJECT, entity);
                        mContext.startService(service);
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return mDatas == null ? 0 : mDatas.size();
    }

    /**
     * Caches the four views of the row layout, so binding does not look them up again for each
     * position.
     */
    public class MyHolder extends RecyclerView.ViewHolder {
        TextView remoteNameText;
        Button stateButton;
        Button reDownloadButton;
        Button deleteButton;

        public MyHolder(@NonNull View view) {
            super(view);
            remoteNameText = view.findViewById(R.id.vRemoteName);
            stateButton = view.findViewById(R.id.vState);
            reDownloadButton = view.findViewById(R.id.vReDownload);
            deleteButton = view.findViewById(R.id.vDelete);
        }
    }
}
