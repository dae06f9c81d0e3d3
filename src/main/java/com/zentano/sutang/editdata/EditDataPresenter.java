/*
 * Carries out the two profile edits. An avatar change shows a progress dialog, uploads the local
 * file through UploadMedia, sets the first uploaded result as the avatar via PcUserInterfaceImp,
 * caches the returned user in PcUserManager and tells the view; an age change calls setAge
 * directly and only refreshes the cache. Both map request failures the same way: a BaseError with
 * code -1 becomes errorNetwork, anything else onServerError. UploadMedia's observer is registered
 * in onAttachView and unregistered in onDetachView.
 */
package com.zentano.sutang.editdata;

import android.support.annotation.NonNull;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pccommon.utils.RxSchedulersHelper;
import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuikit.util.FileUtils;
import com.zentano.pcuser.PcUserInterfaceImp;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.editdata.EditDataContract.IEditDataPresenter;
import com.zentano.sutang.editdata.EditDataContract.IEditDataView;
import com.zentano.sutang.editdata.UploadMedia.UploadListListener;

import java.util.List;

public class EditDataPresenter extends BasePresenter<IEditDataView>
        implements IEditDataPresenter {
    private UploadMedia mUploadPhoto;
    private PcUserInterfaceImp userInterfaceImp;

    public EditDataPresenter() {
        userInterfaceImp = new PcUserInterfaceImp();
        schedulerProvider = new SchedulerProvider();
        mUploadPhoto = new UploadMedia();
    }

    @Override
    public void changeAvatar(String path) {
        if (view != null) {
            view.showDialog();
        }
        uploadAvatar(path);
    }

    private void uploadAvatar(final String path) {
        // The listener is replaced on every call, so only the latest avatar upload delivers
        // callbacks.
        mUploadPhoto.setUploadMediaListener(new UploadListListener() {
            @Override
            public void onAllUploadSuccess(@NonNull List<String> list) {
                Logger.i("uploadAvatar 上传成功");
                // Only the first upload result is used, so the list must hold at least one entry
                // here.
                updateAavtar(list.get(0));
                // The local file is deleted on success and failure alike, so the caller gives up
                // the file once it is handed over.
                FileUtils.delete(path);
            }

            @Override
            public void onUploadFailed(@NonNull List<String> list) {
                Logger.i("uploadAvatar 上传失败");
                FileUtils.delete(path);
                if (view != null) {
                    view.dismissDialog();
                    // ApiUtil.isNetworkError decides between the failure dialog and the failure
                    // toast, since this path has no BaseError code to inspect.
                    if (ApiUtil.isNetworkError()) {
                        view.errorNetwork();
                    } else {
                        view.onServerError();
                    }
                }
            }
        });
        mUploadPhoto.uploadFile(path);
    }

    private void updateAavtar(final String path) {
        userInterfaceImp.setAvatar(path)
                .compose(RxSchedulersHelper.<UserEntity>io2main())
                .compose(RxLifeCycleHelper.<UserEntity>bindLifecycle(view))
                .subscribe(new BaseObserver<UserEntity>(view) {
                    @Override
                    public void onNext(UserEntity userEntity) {
                        // The dialog closes before success is reported; a null user leaves the
                        // cached user unchanged but still reports success.
                        if (view != null) {
                            view.dismissDialog();
                        }
                        if (view != null) {
                            if (userEntity != null) {
                                PcUserManager.getInstance().setCurrentUser(userEntity);
                            }
                            view.onAvatarUpdateSuccess(path);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.i("updateAavtar 修改失败" + throwable.toString());
                        // The base observer handles the error first, then the dialog is closed and
                        // the failure mapped.
                        super.onError(throwable);
                        if (view != null) {
                            view.dismissDialog();
                        }
                        if (view == null) {
                            return;
                        }
                        if (throwable instanceof BaseError) {
                            // Example: a BaseError with code -1 shows the network dialog, while
                            // one with any other code, or a different exception, shows the server
                            // error toast.
                            if (-1 == ((BaseError)throwable).code) {
                                view.errorNetwork();
                            } else {
                                view.onServerError();
                            }
                        } else {
                            view.onServerError();
                        }
                    }
                });
    }

    @Override
    public void changeAge(int age) {
        // No dialog is shown for an age change, and success reports nothing to the view.
        userInterfaceImp.setAge(age)
                .compose(RxSchedulersHelper.<UserEntity>io2main())
                .compose(RxLifeCycleHelper.<UserEntity>bindLifecycle(view))
                .subscribe(new BaseObserver<UserEntity>(view) {
                    @Override
                    public void onNext(UserEntity userEntity) {
                        // The cache is updated only while a view is attached, so a result arriving
                        // after detach changes nothing.
                        if (view != null && userEntity != null) {
                            PcUserManager.getInstance().setCurrentUser(userEntity);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        Logger.i("changeAge 修改失败" + throwable.toString());
                        if (view == null) {
                            return;
                        }
                        if (throwable instanceof BaseError) {
                            if (-1 == ((BaseError)throwable).code) {
                                view.errorNetwork();
                            } else {
                                view.onServerError();
                            }
                        } else {
                            view.onServerError();
                        }
                    }
                });
    }

    @Override
    public void onAttachView(IEditDataView iEditDataView) {
        super.onAttachView(iEditDataView);
        // Registration happens after the base has attached the view, so upload callbacks find a
        // view to report to.
        mUploadPhoto.registerObserver(true);
    }

    @Override
    public void onDetachView() {
        super.onDetachView();
        // Paired with the registration in onAttachView, after the base has detached the view.
        mUploadPhoto.registerObserver(false);
    }
}
