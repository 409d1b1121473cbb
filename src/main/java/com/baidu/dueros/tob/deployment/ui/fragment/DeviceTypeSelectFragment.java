/*
 * Shows two deployment device types and lets the user pick at most one of them. On Next it
 * forwards the chosen type code to SkillListFragment. initView builds the adapter over
 * deviceTypeList, and initData fills that list, so initData needs the adapter from initView.
 * Selection lives only in each bean's select flag, which the row click handler and the Next
 * handler both read. The bundle given to initData is kept and later reused as the next fragment's
 * arguments.
 */
package com.baidu.dueros.tob.deployment.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.bean.DeviceTypeBean;
import com.baidu.dueros.tob.deployment.proxy.ClickProxy;
import com.baidu.dueros.tob.deployment.utils.NetWorkUtil;
import com.highbuilding.commonui.CommonAdapter;
import com.highbuilding.commonui.base.ViewHolder;
import com.highbuilding.commonui.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class DeviceTypeSelectFragment extends BaseFragment {

    /**
     * Shared by the adapter, the row click handler and the Next handler; entries are replaced only
     * in initData.
     */
    private List<DeviceTypeBean> deviceTypeList = new ArrayList<>();
    private CommonAdapter<DeviceTypeBean> mAdapter;
    private RecyclerView rvDeviceTypeList;
    private TitleBar titleBar;
    private Button btNext;
    private Bundle mBundle;


    @Override
    protected void initView(View view) {
        rvDeviceTypeList = (RecyclerView) view.findViewById(R.id.rv_device_type_select);
        titleBar = (TitleBar) view.findViewById(R.id.tb_device_type);
        titleBar.getLeftBackTextTv().setOnClickListener(clickProxy);
        btNext = (Button)view.findViewById(R.id.bt_next);
        btNext.setOnClickListener(clickProxy);
        //配置设备类型
        mAdapter = new CommonAdapter<DeviceTypeBean>(getContext(), R.layout.item_devicetype, deviceTypeList) {
            // The select marker is shown or hidden from the bean's flag on every bind, so a full
            // refresh redraws all markers.
            @Override
            protected void bindItem(ViewHolder holder, final DeviceTypeBean item, final int position) {
                holder.setText(R.id.tv_device_type, item.getName());
                holder.itemView.setTag(item);

                if (holder.itemView.getTag() != null) {
                    holder.setVisible(R.id.select,((DeviceTypeBean) holder.itemView.getTag()).isSelect());
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the selected row clears it, so zero entries can be selected at a
                        // time.
                        if (item.isSelect()) {
                            item.setSelect(false);
                        } else {
                            item.setSelect(true);
                        }

                        // Clears every other entry by name, so at most one stays selected as long
                        // as names differ; an entry sharing the tapped item's name is left as is.
                        for (DeviceTypeBean entry : deviceTypeList) {
                            if (!entry.getName().equals(item.getName())) {
                                entry.setSelect(false);
                            }
                        }
                        // A full refresh is needed because the other rows' markers may have
                        // changed too.
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        };

        rvDeviceTypeList.setLayoutManager(new LinearLayoutManager(getContext()));
        rvDeviceTypeList.setAdapter(mAdapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_devicetype_select;
    }

    @Override
    protected void initData(Bundle bundle) {
        // Kept so the Next handler can add DEVICETYPE to it and pass it on.
        mBundle = bundle;
        // Clearing first keeps a repeated initData from adding the two entries twice.
        deviceTypeList.clear();
        // Type codes are 0 and 1, in list order.
        deviceTypeList.add(new DeviceTypeBean("有屏音箱部署",false, 0));
        deviceTypeList.add(new DeviceTypeBean("无屏音箱部署",false, 1));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Field initializers run at construction, so this proxy already exists when initView attaches
     * it.
     */
    private ClickProxy clickProxy = new ClickProxy(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.tv_left_text:
                    removeCurrentFragment();
                    break;
                case R.id.bt_next:
                    if(NetWorkUtil.isNetworkConnected(context)){
                        // With nothing selected the loop changes nothing, and Next proceeds with
                        // type 0, the same as choosing the first entry.
                        int deviceType = 0;
                        for(DeviceTypeBean bean : deviceTypeList){
                            if(bean.isSelect()) {
                                deviceType = bean.getType();
                            }
                        }

                        // If the user selected the second entry, this puts 1 under DEVICETYPE next
                        // to whatever the incoming bundle already held.
                        mBundle.putInt("DEVICETYPE", deviceType);
                        SkillListFragment skillListFragment = new SkillListFragment();
                        skillListFragment.setArguments(mBundle);
                        addFragment(skillListFragment);
                    } else {
                        Toast.makeText(context,getString(R.string.network_fail),Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }

        }
    });

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

}
