/*
 * Callback that receives the panel's list of real photos after deletions and picker results.
 */
package com.zentano.sutang.view.photopanel;

import android.support.annotation.NonNull;

import com.zentano.pcyinboentity.entity.UserPhotoEntity;

import java.util.List;

public interface ModuleProxy {
    void onSelectedChanged(@NonNull List<UserPhotoEntity> entities);
}
