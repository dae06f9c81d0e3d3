/*
 * Drives a grid of photos for picking and previewing images, backed by the list mDatas that the
 * adapter was built with. While fewer than maxSelectable items exist, the list ends with one
 * placeholder entity that has neither photoUrl nor localPath and acts as the add tile; deletions,
 * picks and setDatas remove it or add it back to keep that shape. Tapping the placeholder opens
 * the photo picker for the free slots, tapping a photo opens a preview, and deleting removes the
 * item. Picked photos arrive only when the host passes its activity results to onPhotoSelected.
 * getValidDatas strips the placeholder before the list goes to the proxy.
 */
package com.zentano.sutang.view.photopanel;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.zentano.pclogger.Logger;
import com.zentano.pcphotopicker.PhotoPicker;
import com.zentano.pcphotopicker.common.widget.DividerGridItemDecoration;
import com.zentano.pcphotopicker.entity.ImageEntity;
import com.zentano.pcphotopicker.photopreview.ImagePreviewActivity;
import com.zentano.pcuikit.adapter.BaseQuickAdapter;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcyinboentity.entity.UserPhotoEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.skillaudit.media.photo.SetupPhotoAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoPanel {
    /**
     * Request code used to start the picker; onPhotoSelected ignores results carrying any other
     * code.
     */
    private static final int REQUEST_CODE_SELECT_PHOTO = 101;

    private Container mContainer;
    private View mRootView;
    private RecyclerView vPhotoList;

    private SetupPhotoAdapter mAdapter;
    /**
     * Handed to the adapter at construction; the code reads it right after adapter add and remove
     * calls, so it relies on those calls changing this same list.
     */
    private List<UserPhotoEntity> mDatas = new ArrayList<>();
    /**
     * Number of placeholder entities kept at the end of the list; getPhotoCount subtracts it when
     * the last item is empty.
     */
    private int mEmptyCount = 1;

    public PhotoPanel(Container container, View view) {
        mContainer = container;
        mRootView = view;
        init();
    }

    private void init() {
        initView();
        initEvent();
        // initView must run first, because initEvent and initData both use the adapter it creates.
        initData();
    }

    private void initView() {
        vPhotoList = mRootView.findViewById(R.id.vPhotoList);
        vPhotoList.setLayoutManager(new GridLayoutManager(mContainer.activity, mContainer.spanCount) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                // Exceptions thrown while laying out children are logged and swallowed here
                // instead of leaving the layout pass.
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Throwable e) {
                    Logger.i("PhotoPanel GridLayoutManager onLayoutChildren exception = " + e.toString());
                }
            }
        });
        vPhotoList.addItemDecoration(new DividerGridItemDecoration(ScreenUtils.dp2Px(4), ScreenUtils.dp2Px(4)));
        mAdapter = new SetupPhotoAdapter(mDatas);
        vPhotoList.setAdapter(mAdapter);
    }

    private void initEvent() {
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<UserPhotoEntity>() {
            @Override
            public void onItemClick(View view, int position, UserPhotoEntity item) {
                // A lone item at position 0 that holds no photo is treated as the add tile.
                if (mDatas.size() == 1 && position == 0 && getPhotoCount() == 0) {
                    selectPhoto();
                } else if (TextUtils.isEmpty(item.photoUrl) && TextUtils.isEmpty(item.localPath)) {
                    selectPhoto();
                } else {
                    // A remote photoUrl is used first; an item with only a local path, such as a
                    // fresh pick, is previewed through a file URI built from that path.
                    String url = item.photoUrl;

                    if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(item.localPath)) {
                        Uri uri = Uri.fromFile(new File(item.localPath));
                        if (uri != null) {
                            url = uri.toString();
                        } else {
                            url = item.localPath;
                        }
                    }
                    Intent intent = ImagePreviewActivity.newIntent(mContainer.activity, Uri.parse(url), null, false);

                    mContainer.activity.startActivity(intent);
                }
            }
        });

        mAdapter.setOnDeleteClickListener(new SetupPhotoAdapter.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(UserPhotoEntity entity, int position) {
                mAdapter.remove(position);
                // A full grid has no placeholder, so one is added back when the count drops to
                // exactly maxSelectable - 1. Example: max 9 and nine photos, deleting one leaves
                // 8, 8 == 8, so the tile is added; with 5 photos plus the tile, deleting leaves 4
                // and no tile is added.
                if (getPhotoCount() == mContainer.maxSelectable - 1) {
                    addEmptyData();
                }
                // The proxy is optional; when present it gets a new list without the placeholder.
                if (mContainer.proxy != null) {
                    mContainer.proxy.onSelectedChanged(getValidDatas());
                }
            }
        });
    }

    private void initData() {
        // Starts the grid with just the add tile, unless maxSelectable is 0 or less.
        addEmptyData();
    }

    private void selectPhoto() {
        // Counts the items that have a URL or a path, so the picker is limited to the free slots:
        // with maxSelectable 9 and 4 photos it may return up to 5.
        List<UserPhotoEntity> temp = new ArrayList<>();
        for (int i = 0; i < mDatas.size(); i++) {
            UserPhotoEntity entity = mDatas.get(i);
            if (entity != null &&
                    (!TextUtils.isEmpty(entity.photoUrl) || !TextUtils.isEmpty(entity.localPath))) {
                temp.add(entity);
            }
        }
        PhotoPicker.from(mContainer.activity)
                .selectPhoto()
                .maxSelectable(mContainer.maxSelectable - temp.size())
                .start(REQUEST_CODE_SELECT_PHOTO);
    }

    /**
     * @return 已有图片的数目
     */
    private int getPhotoCount() {
        if (mDatas == null) {
            return mEmptyCount;
        } else {
            int count = mDatas.size();
            if (count == 0) {
                return 0;
            }
            // Only the last item is checked, because the placeholder is kept at the end. Example:
            // three photos plus the tile give 4 - 1 = 3; nine photos and no tile give 9.
            if (TextUtils.isEmpty(mDatas.get(count - 1).photoUrl) &&
                    TextUtils.isEmpty(mDatas.get(count - 1).localPath)) {
                return count - mEmptyCount;
            } else {
                return count;
            }
        }
    }

    /**
     * 添加空数据的占位条目
     */
    private void addEmptyData() {
        // A full list gets no placeholder, so at most maxSelectable items exist; with max 9 and
        // nine photos nothing is added.
        if (mDatas.size() >= mContainer.maxSelectable) {
            return;
        }
        mAdapter.addData(new UserPhotoEntity());
    }

    /**
     * Builds a new list, so adding or removing entries in the result leaves mDatas unchanged; only
     * a trailing empty item is dropped.
     */
    public List<UserPhotoEntity> getValidDatas() {
        List<UserPhotoEntity> temp = new ArrayList<>();
        // No items means there is nothing at all, so the result is an empty list.
        if (mDatas == null || mDatas.isEmpty()) {
            return temp;
        }
        temp.addAll(mDatas);

        if (TextUtils.isEmpty(temp.get(temp.size() - 1).photoUrl) &&
                TextUtils.isEmpty(temp.get(temp.size() - 1).localPath)) {
            temp.remove(temp.size() - 1);
        }

        return temp;
    }

    public void onPhotoSelected(int requestCode, @Nullable Intent data) {
        if (REQUEST_CODE_SELECT_PHOTO != requestCode) {
            return;
        }
        if (data == null) {
            return;
        }
        List<ImageEntity> list = PhotoPicker.obtainPhotoResult(data);
        // An empty pick leaves the grid as it is but still reports the current photos to the
        // proxy.
        if (list == null || list.size() == 0) {
            if (mContainer.proxy != null) {
                mContainer.proxy.onSelectedChanged(getValidDatas());
            }
            return;
        }
        //删除占位空数据
        UserPhotoEntity empty = mDatas.get(mDatas.size() - 1);
        // The placeholder is dropped before appending, so the new photos come ahead of it and it
        // can be added back at the end.
        if (TextUtils.isEmpty(empty.photoUrl) && TextUtils.isEmpty(empty.localPath)) {
            mAdapter.remove(mDatas.size() - 1);
        }
        mAdapter.addData(fromImageEntity(list));
        // Example: maxSelectable 9, four photos plus the tile, five picked: the tile is removed (4
        // items), five are added (9), and 9 is not below 9, so no tile returns.
        if (mDatas.size() < mContainer.maxSelectable) {
            addEmptyData();
        }
        if (mContainer.proxy != null) {
            mContainer.proxy.onSelectedChanged(getValidDatas());
        }
    }

    public void setDatas(List<UserPhotoEntity> entities) {
        // Clears the list in place, keeping the list the adapter holds, then appends a placeholder
        // if there is room; the proxy is not notified here.
        mDatas.clear();
        mAdapter.addData(entities);
        if (mDatas.size() < mContainer.maxSelectable) {
            addEmptyData();
        }
        mAdapter.setNewData(mDatas);
    }

    private List<UserPhotoEntity> fromImageEntity(List<ImageEntity> orgList) {
        List<UserPhotoEntity> list = new ArrayList<>();
        for (ImageEntity e : orgList) {
            UserPhotoEntity entity = new UserPhotoEntity();
            // Only localPath is set, which is why previews of fresh picks go through a file URI.
            entity.localPath = e.getPath();
            list.add(entity);
        }
        return list;
    }

}
