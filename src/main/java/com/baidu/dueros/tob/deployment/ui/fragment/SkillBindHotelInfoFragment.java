/*
 * Shows a shop's devices in a two-column paged list where the user taps rows to select them, and
 * hands the chosen devices to DeviceinfoManager when the title bar's left text is clicked.
 * initData loads page 1 through getData, which appends rows to mDatas and re-attaches the
 * load-more listener, so each scroll to the end requests the next page; each successful response
 * refreshes totalCount. The select-all button marks the loaded rows and calls getAllData, which
 * requests every page and stores results straight in DeviceinfoManager. It also switches the
 * left-text handler to a mode that compares the stored count with totalCount. Presenter callbacks
 * drive the loading dialog and decide whether back asks for confirmation.
 */
package com.baidu.dueros.tob.deployment.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;

import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.bean.HotelInfoBean;
import com.baidu.dueros.tob.deployment.bean.HotelSelectBean;
import com.baidu.dueros.tob.deployment.bean.WrapHotelInfoBean;
import com.baidu.dueros.tob.deployment.http.OkHttp3Manager;
import com.baidu.dueros.tob.deployment.http.WSCallBack;
import com.baidu.dueros.tob.deployment.listener.BackHandleInterface;
import com.baidu.dueros.tob.deployment.presenter.ActivationBindPresenter;
import com.baidu.dueros.tob.deployment.proxy.ClickProxy;
import com.baidu.dueros.tob.deployment.service.DeviceInfo;
import com.baidu.dueros.tob.deployment.service.DeviceinfoManager;
import com.baidu.dueros.tob.deployment.ui.DividerItemDecoration;
import com.baidu.dueros.tob.deployment.view.ActivationBindView;
import com.baidu.sapi2.views.CustomAlertDialog;
import com.baidu.sapi2.views.ViewUtility;
import com.highbuilding.commonui.CommonAdapter;
import com.highbuilding.commonui.base.ViewHolder;
import com.highbuilding.commonui.widget.LoadingDialog;
import com.highbuilding.commonui.widget.TitleBar;
import com.highbuilding.commonui.wrapper.LoadMoreWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

/**
 * Serves as its own ActivationBindView, so the presenter made in createPresenter reports back
 * through the set* methods below.
 */
public class SkillBindHotelInfoFragment extends MvpBaseFragment<ActivationBindView, ActivationBindPresenter> implements ActivationBindView
{

    public SkillBindHotelInfoFragment()
    {
        // Required empty public constructor
    }

	@Override
	protected int getLayoutId() {
        return R.layout.fragment_skill_hotelinfo;
    }
    /**
     * Builds the presenter with the fragment's context; createPresenter delegates here.
     */
    protected ActivationBindPresenter createActivationBindPresenter() {
        return new ActivationBindPresenter(context);
    }

    @Override
    protected ActivationBindPresenter createPresenter() {
        return createActivationBindPresenter();
    }
    private CommonAdapter<HotelInfoBean> mAdapter;
    private LoadMoreWrapper mLoadMoreWrapper;
    private TitleBar titleBar;
    private BackHandleInterface backHandleInterface;
    private String bduss;
    private RecyclerView recyclerView;
	private Button btnSelectall;
	/**
	 * Counts select-all presses; once it reaches 1, further presses only show a toast.
	 */
	private int clickcnt=0;
	/**
	 * 1-based index of the last list page requested; the load-more listener increments it before
	 * each request.
	 */
	private int page = 1;
	private int pageSize = 10;
	private boolean isFinish = false;
    /**
     * Set true by setBindSuccess; from then on back shows a confirmation dialog instead of the
     * default handling.
     */
    private Boolean hasBindRoom = false;
    private LoadingDialog mLoadingDialog = null;
	private List<HotelInfoBean> mDatas = new ArrayList<HotelInfoBean>();
	/**
	 * Increments page before requesting, so after page 1 the first scroll to the end asks for page
	 * 2 with size 10.
	 */
	private  LoadMoreWrapper.OnLoadMoreListener onLoadMoreListener= new LoadMoreWrapper.OnLoadMoreListener(){
		@Override
		public void onLoadMoreRequested() {
			page++;
			getData(page,pageSize);
		}
	};
	/**
	 * Whenever the loading dialog is dismissed, the presenter drops its pending tasks.
	 */
	private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			presenter.removeAllTasks();
		}
	};
	@Override
	protected void initView(View view) {
		titleBar = (TitleBar) view.findViewById(R.id.tb_hotelinfo);
		titleBar.getLeftBackTextTv().setOnClickListener(clickProxy);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_hotelinfo);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // This grid manager replaces the linear one set just above, so rows are shown two per
        // line.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.addItemDecoration(new DividerItemDecoration(
                getContext(),1));
		btnSelectall = (Button) view.findViewById(R.id.btn_selectall);
		btnSelectall.setOnClickListener(clickProxy);
		// The dialog can be cancelled with back but not by touching outside it.
		mLoadingDialog = new LoadingDialog.Builder(context)
				.setMessage(getString(R.string.loading))
				.setCancelable(true)
				.setCancelOutside(false).create();
		mLoadingDialog.setOnDismissListener(onDismissListener);
	}
	
	@Override
    protected void initData(Bundle savedInstanceState) {
		Log.i("initData", "initData");
		// shopId and shopName are read only from saved state; with a null bundle they keep their
		// current field values, which start as null.
		if(savedInstanceState!=null){
			shopId = savedInstanceState.getString("SHOPID");
			shopName = savedInstanceState.getString("SHOPNAME");
		}else{
			Log.i("bundle", "bundle is empty");
		}
		// The shop-select response is only logged on success; nothing from it is stored.
		beforegetData(shopId);
		page = 1;
		getData(page,pageSize);
		// Stays false until the two-minute timer started by getAllData fires.
		isTimeOut = false;
		mAdapter = new CommonAdapter<HotelInfoBean>(getContext(),R.layout.item_hotelinfo, mDatas) {

			@Override
			protected void convert(final ViewHolder holder, final HotelInfoBean hotelInfo, final int position) {
				holder
						.setText(R.id.hotel_name, hotelInfo.getRoomName())
						.setText(R.id.cuid, hotelInfo.getCuid())
						.setText(R.id.uname, hotelInfo.getUname());
				// The background follows the selection flag, so rebinding after a notify redraws
				// the highlight.
				if (hotelInfo.isSelected()) {
						holder.itemView.setBackgroundResource(R.drawable.invitation_borderselect_shadow);
				} else {
					holder.itemView.setBackgroundResource(R.drawable.invitation_border_shadow);
				}
				holder.itemView.setTag(hotelInfo);
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the bean from the view tag, toggles it, then refreshes the item
						// through the wrapper using the position captured at bind time.
						HotelInfoBean data = (HotelInfoBean) v.getTag();
						if (data != null) {
								data.setSelected(!data.isSelected());
								mLoadMoreWrapper.notifyItemChanged(position);
						}
					}
				});
			}
		};
		// The wrapper adds footer views around the adapter: a loading view while more pages may
		// exist, an empty view, and a no-more-data view once a page comes back empty.
		mLoadMoreWrapper = new LoadMoreWrapper<>(mAdapter);
		mLoadMoreWrapper.setLoadMoreView(R.layout.default_loading);
		mLoadMoreWrapper.setEmptyView(R.layout.empty_layout);
		mLoadMoreWrapper.notifyDataSetChanged();
		mLoadMoreWrapper.setNoDataView(R.layout.default_nomoredata);
		recyclerView.setAdapter(mLoadMoreWrapper);
		ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
		// One-shot listener: on the first layout it removes itself and sets the list height to
		// three quarters of the screen, e.g. 1920 px gives 1440 px; the pre-Jelly Bean branch uses
		// the older removal method name.
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewGroup.LayoutParams para = recyclerView.getLayoutParams();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}else{
					recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				para.height = getScreenHeight(getContext())*3/4;
				recyclerView.setLayoutParams(para);
			}
		});
		// totalCount stays 0 until a device-list response sets it.
		totalCount = 0;
    }

	/**
	 * Calls the shop-select endpoint with the BDUSS cookie; failure shows a toast, success with
	 * errno 0 only logs.
	 */
	private void beforegetData(String shopId){
		OkHttp3Manager
				.getInstance()
				.addHeads("Cookie",
						"BDUSS="+Account.getInstance().getUserBduss())
				.addParam("shopId",shopId)
				.get("https://deployment.example/business/emp/shop/shopId/select", new WSCallBack<HotelSelectBean>() {
					@Override
					public void onFailure(Call call, Exception e) {
						showToast("getShopSelect 网络或者解析失败");
					}
					@Override
					public void onSuccess(HotelSelectBean hotelSelectBean) {
						if (hotelSelectBean.getErrno() == 0) {
							Log.i("onSuccess", "hotelSelectBean");

						}

					}
				}, "OKHttp");
	}
	private String shopName;
	private String shopId;
	/**
	 * 0 means manual selection; select-all sets it to 1, which changes what the left-text click
	 * does.
	 */
	private int type;
	private int totalCount;
	/**
	 * Set true by getAllData's timer after 120000 ms; the left-text click uses it to choose
	 * between a still-loading message and a load-failed one.
	 */
	private  boolean isTimeOut;
	private ClickProxy clickProxy = new ClickProxy(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.btn_selectall) {
				if(clickcnt>=1){
					showToast("已经全选过，不需要再选择");
				}else {
					clickcnt++;
					type = 1;
					selectAllData();
					// Page count rounds up: totalCount 23 with pageSize 10 gives 2 + 1 = 3
					// requests, while 20 gives exactly 2.
					final int totalpages = totalCount / pageSize;
					getAllData( totalCount % pageSize == 0 ? totalpages : totalpages + 1);
				}
			} else if (id == R.id.tv_left_text) {
				// Manual mode collects the selected rows of mDatas as DeviceInfo for this shop;
				// the shop is registered only if at least one row is selected, but the device set
				// is added even when empty.
				if(type==0){
					Set<DeviceInfo> deviceInfoList = new HashSet<>();
					boolean anySelected=false;
					for (HotelInfoBean bean : mDatas) {
						if (bean.isSelected()) {
							deviceInfoList.add(new DeviceInfo(bean.getCuid(), bean.getRoomName(),shopId));
							anySelected = true;
						}
					}
					if(anySelected)
						DeviceinfoManager.getIns().addShopInfo(shopId,shopName);
					DeviceinfoManager.getIns().addDeviceInfo(deviceInfoList);
				   showToast("一共获取" + deviceInfoList.size() + "条数据");
				}else{
					// Select-all mode finishes only once the manager holds as many devices for
					// this shop as the server reported. Otherwise the fragment stays open while
					// the timer has not fired, and after it fires a failure toast is shown and the
					// fragment is removed below.
					if(DeviceinfoManager.getIns().getDeviceInfoCountByShopId(shopId+"")==totalCount){
						removeCurrentFragment();
						showToast("一共获取" +totalCount + "条数据");

				   		return;
					}
					if(!isTimeOut){
						showToast("数据正在加载中请稍后");
						return;
					}
					showToast("数据没有加载成功,请重新点击进入操作");
				}
				removeCurrentFragment();
			} else if (id == R.id.rl_skillid) {
				// 进入添加技能
				addFragment(new SkillListFragment());
			}
		}
	});

	/**
	 * Registers the shop, starts a two-minute timer that sets isTimeOut, then sends one request
	 * for each page from 1 to pages. Each callback adds its own page to the manager and overwrites
	 * totalCount. Completion is checked later by the left-text click comparing counts.
	 */
	private void getAllData( int pages) {
		isFinish = false;
		DeviceinfoManager.getIns().addShopInfo(shopId,shopName);
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				isTimeOut = true;
			}
		},120000);
		for (int i = 1; i<=pages; i++) {
			OkHttp3Manager
					.getInstance()
					.addHeads("Cookie",
							"BDUSS="+Account.getInstance().getUserBduss())
					.addParam("shopId",shopId)
					.addParam("page",i+"")
					.addParam("size",pageSize+"")
					.get("https://deployment.example/business/emp/licensingTool/get/deviceInfos",new WSCallBack<WrapHotelInfoBean>() {
						@Override
						public void onFailure(Call call,Exception e) {
							Log.i("onFailure", "onFailure");

						}
						// Declared on the callback instance, so each page request fills its own
						// set.
						List<WrapHotelInfoBean.DeviceInfos> pageDevices;
						Set<DeviceInfo> deviceInfoList = new HashSet<>();
						@Override
						public void onSuccess(WrapHotelInfoBean hotelInfoBean) {
							Log.i("onSuccess", "onSuccess");
							if (hotelInfoBean.getErrno() == 0) {
								totalCount = hotelInfoBean.getData().getCount();
								pageDevices = hotelInfoBean.getData().getDeviceInfos();
								for (WrapHotelInfoBean.DeviceInfos device: pageDevices) {
								// The shop id comes from the response data, turned into a string,
								// rather than from the shopId field.
								DeviceInfo deviceInfo = new DeviceInfo(device.getCuid(), device.getPositionName(), hotelInfoBean.getData().getShopId() + "");
								deviceInfoList.add(deviceInfo);
								}
								DeviceinfoManager.getIns().addDeviceInfo(deviceInfoList);
							} else {
								showToast(hotelInfoBean.getErrmsg());
							}

						}
					},"OKHTTP");
		}
		Log.i("deviceinfo", "device info size :"+DeviceinfoManager.getIns().getDeviceInfoList().size());
	}

	/**
	 * Appends one page to mDatas. A non-empty page hides the no-data footer and re-attaches the
	 * load-more listener; an empty page shows the no-data footer and detaches the listener, which
	 * ends paging. A failure or a nonzero errno leaves the list unchanged.
	 */
	private void getData(int pageIndex, int size) {
			OkHttp3Manager
					.getInstance()
					.addHeads("Cookie",
							"BDUSS=" + Account.getInstance().getUserBduss())
                    .addParam("shopId", shopId)
                    .addParam("page", pageIndex + "")
                    .addParam("size", size + "")
                    .get("https://deployment.example/business/emp/licensingTool/get/deviceInfos", new WSCallBack<WrapHotelInfoBean>() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            Log.i("onFailure", "onFailure");
                        }

                        @Override
                        public void onSuccess(WrapHotelInfoBean hotelInfoBean) {
                            Log.i("onSuccess", "onSuccess");
                            if (hotelInfoBean.getErrno() == 0) {
                                WrapHotelInfoBean.Data data = hotelInfoBean.getData();
                                totalCount = data.getCount();
                                Log.i("totalCount", "totalCount:" + totalCount);
                                List<WrapHotelInfoBean.DeviceInfos> pageDevices = data.getDeviceInfos();
                                if (hotelInfoBean.getData().getDeviceInfos().size() > 0) {
                                    for (WrapHotelInfoBean.DeviceInfos device : pageDevices) {
                                        mDatas.add(new HotelInfoBean(device.getPositionName(), device.getCuid(), device.getDeviceId()));
                                    }
                                    mLoadMoreWrapper.setNoDataStatus(false);
                                    mLoadMoreWrapper.setOnLoadMoreListener(onLoadMoreListener);
                                    mLoadMoreWrapper.notifyDataSetChanged();
                                } else {
                                    mLoadMoreWrapper.setNoDataStatus(true);
                                    mLoadMoreWrapper.cancelOnLoadMoreListener();
                                }
                            }
                        }
                    }, "OKHTTP");

	}

	/**
	 * Casts the context to Activity, so it needs a context that is one.
	 */
	private int getScreenHeight(Context context){
		WindowManager wm = ((Activity)context).getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	/**
	 * Width counterpart of getScreenHeight, with the same Activity requirement.
	 */
	private int getScreenWidth(Context context){
		WindowManager wm = ((Activity)context).getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}




	/**
	 * Marks only rows already loaded into mDatas; the remaining pages go into DeviceinfoManager
	 * through getAllData, not into the list.
	 */
	private void selectAllData() {
			for (HotelInfoBean hotelInfo : mDatas) {
				hotelInfo.setSelected(true);
			}
			mLoadMoreWrapper.notifyDataSetChanged();

	}

	/**
	 * Builds nothing if the fragment is not added; confirm dismisses the dialog and removes the
	 * fragment, cancel only dismisses.
	 */
	private void showExitDialog(){
		if (!isAdded()) {
			return;
		}
		final CustomAlertDialog dialog = new CustomAlertDialog(context);
		dialog.setMessageText(getString(R.string.sure_exit_bind));
		dialog.setPositiveBtn(getString(R.string.sapi_permission_ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtility.dismissDialog(getActivity(), dialog);
				removeCurrentFragment();
			}
		});
		dialog.setNegativeBtn(getString(R.string.sapi_permission_cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtility.dismissDialog(getActivity(), dialog);
			}
		});

		dialog.show();
	}

	/**
	 * Returning true consumes the back press once a bind has succeeded.
	 */
	@Override
	public boolean onBackPressed() {

		if(hasBindRoom){
			showExitDialog();
			return true;
		}else{
			return super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		// When set, the host's reference to this fragment is cleared before destruction.
		if (backHandleInterface != null) {
			backHandleInterface.onSelectedFragment(null);
			backHandleInterface = null;
		}

		super.onDestroy();
	}

	/**
	 * Enables exit confirmation and asks the presenter to hide the progress indicator.
	 */
	@Override
	public void setBindSuccess() {
		hasBindRoom = true;
		presenter.setProgressBarVisiblity(View.GONE);

	}

	@Override
	public void setUploadQrcodeSuccess() {

	}

	/**
	 * Hides progress through the presenter, then shows the server message as a toast.
	 */
	@Override
	public void setErrorMessage(int errorCode, String errorMsg) {

		presenter.setProgressBarVisiblity(View.GONE);
		showToast(errorMsg);
	}

	/**
	 * VISIBLE shows the loading dialog; any other flag dismisses it, which also fires the dismiss
	 * listener that clears presenter tasks.
	 */
	@Override
	public void setProgressBarVisiblity(int flag) {
        if(flag==View.VISIBLE) {
            mLoadingDialog.show();
        }
        else {
            mLoadingDialog.dismiss();
        }
	}

	@Override
	public void showLoginStatue() {
	}

}
