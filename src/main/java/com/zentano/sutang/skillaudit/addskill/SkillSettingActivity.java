/*
 * Second step of the skill audit flow, where the user sets skills and prices. initData asks
 * AddSkillPresenter to load the list, which arrives in onGetSkillListSuccess and fills a
 * SkillManageAdapter; the finish button passes the adapter's data to saveSelectedToLocal, and the
 * presenter answers with nextStep, which opens EditVerifyDataActivity. Back press and the header's
 * left button both ask for confirmation, and confirming sends SkillAuditActivity the cancel type,
 * which closes that screen. The finish button is enabled when a loaded item has a positive price,
 * and afterwards it follows price changes from the adapter.
 */
package com.zentano.sutang.skillaudit.addskill;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.CommonDialog;
import com.zentano.pcyinboentity.entity.PriceEntity;
import com.zentano.pcyinboentity.entity.UserServiceEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.skillaudit.SkillAuditActivity;
import com.zentano.sutang.skillaudit.addskill.AddSkillContract.IAddSkillView;
import com.zentano.sutang.skillaudit.editdata.EditVerifyDataActivity;
import com.zentano.sutang.skillmanage.OnPriceChangedListener;
import com.zentano.sutang.skillmanage.SkillManageAdapter;

import java.util.List;

public class SkillSettingActivity extends BasePresenterActivity<AddSkillPresenter, IAddSkillView>
        implements IAddSkillView {
    private TextView vFinish;
    private RecyclerView vSkillList;
    private ImageView vStep;

    private SkillManageAdapter mAdapter;

    public static void start(Context context) {
        Intent intent = new Intent(context, SkillSettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSwipeBackEnable(false);
    }

    @Override
    protected AddSkillPresenter initPresenter() {
        return new AddSkillPresenter();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_skill_setting;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        headerCenter.setText(R.string.apply_be_seller_title);

        vFinish = (TextView) findViewById(R.id.vFinish);
        vStep = (ImageView) findViewById(R.id.vStep);
        vSkillList = (RecyclerView) findViewById(R.id.vSkillList);
        vSkillList.setLayoutManager(new LinearLayoutManager(mContext));
        // Starts with no data; the list arrives later through onGetSkillListSuccess.
        mAdapter = new SkillManageAdapter(null);
        vSkillList.setAdapter(mAdapter);
        ImageLoader.getInstance().load(R.drawable.apply_step_service).into(vStep);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vFinish.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (null != presenter) {
                    // Saves whatever the adapter holds; moving on to the next screen waits for the
                    // presenter's nextStep callback.
                    presenter.saveSelectedToLocal(mAdapter.getDatas());
                }
            }
        });

        headerLeft.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                onCancel();
            }
        });

        mAdapter.setOnPriceChangedListener(new OnPriceChangedListener() {
            @Override
            public void onPriceChanged(int selectedCount, PriceEntity item) {
                // Enabled exactly when the changed price is non-null; selectedCount is not used.
                vFinish.setEnabled(null != item);
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        if (null != presenter) {
            presenter.init();
        }
    }

    /**
     * Does not call super, so back never closes the screen directly; it always goes through the
     * confirmation dialog.
     */
    @Override
    public void onBackPressed() {
        onCancel();
    }

    /**
     * Only the positive button has a listener: it starts SkillAuditActivity with TYPE_CANCEL,
     * which that activity's parseIntent turns into exitActivity.
     */
    private void onCancel() {
        CommonDialog dialog = new CommonDialog();
        dialog.setContent(getString(R.string.exit_apply_tip_title))
                .setOk(getString(R.string.drop_out))
                .setCancel(getString(R.string.cancel))
                .setPositiveButtonClickListener(new CommonDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View view) {
                        SkillAuditActivity.start(mContext, SkillAuditActivity.TYPE_CANCEL);
                    }
                })
                .show(getSupportFragmentManager(), "onCancel");
    }

    @Override
    public void onGetSkillListSuccess(List<UserServiceEntity> list) {
        // The data is set even when it is null or empty; in that case the finish button's state is
        // left as it was.
        mAdapter.setNewData(list);

        if (null == list || 0 == list.size()) {
            return;
        }

        // This loop only enables: the first item with a positive price turns the button on, and a
        // list with no priced item leaves it unchanged. Example: prices 0, 20, 0 enable it at the
        // second item.
        for (int i = 0; i < list.size(); i++) {
            UserServiceEntity item = list.get(i);
            if (null != item && null != item.price && item.price.price > 0) {
                vFinish.setEnabled(true);
                break;
            }
        }
    }

    @Override
    public void onServerError() {
        ToastUtils.toastError("获取失败，请稍后再试");
    }

    @Override
    public void nextStep() {
        EditVerifyDataActivity.start(mContext);
    }

    @Override
    public void errorNetwork() {
        CommonDialogUtils.showOperationFailedDialog(SkillSettingActivity.this);
    }

    @Override
    protected IAddSkillView createView() {
        return this;
    }
}
