/*
 * Connects a WebView file-input request to the PictureSelector gallery. openFileChooser reads the
 * page's accept types to choose an image or video gallery and styles the picker. It allows up to
 * four items and returns them as Uris, using each item's compressed path when it has one. The
 * picker is given ImageFileCompressEngine, which runs Luban and reports, for each source, its
 * compressed file path or null. While a permission is being requested,
 * MeOnPermissionDescriptionListener adds an explanation view marked with a tag to the fragment's
 * root, and later removes it by that tag. After a denial, MeOnPermissionDeniedListener shows a
 * dialog that leads to the app's settings screen.
 */
package com.baidu.dueros.tob.deployment.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.baidu.dueros.tob.deployment.R;
import com.luck.lib.camerax.utils.FileUtils;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.dialog.RemindDialog;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnCallbackListener;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnPermissionDeniedListener;
import com.luck.picture.lib.interfaces.OnPermissionDescriptionListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.permissions.PermissionConfig;
import com.luck.picture.lib.permissions.PermissionUtil;
import com.luck.picture.lib.style.BottomNavBarStyle;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.style.SelectMainStyle;
import com.luck.picture.lib.style.TitleBarStyle;
import com.luck.picture.lib.utils.DateUtils;
import com.luck.picture.lib.utils.DensityUtil;
import com.luck.picture.lib.widget.MediumBoldTextView;

import java.io.File;
import java.util.ArrayList;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;
import top.zibin.luban.OnRenameListener;

public class FileChooser {

    /**
     * Public entry to addPermissionDescription. With isOpenCamera set, the view gets
     * RelativeLayout params placed below the status bar; otherwise it gets ConstraintLayout params
     * placed under R.id.title_bar. Those params only take effect when the container really is that
     * layout type.
     */
    public static void showPermissionDescription(boolean isOpenCamera, ViewGroup container, String[] permissionArray) {
        addPermissionDescription(isOpenCamera, container, permissionArray);
    }

    /**
     * add permission to describe why you need this permission list
     *
     * @param container root layout
     */
    private static void addPermissionDescription(boolean isOpenCamera, ViewGroup container, String[] permissionArray) {
        // Density-independent sizes are converted to pixels for the current screen: 10dp for the
        // side padding and margins, 15dp for the top and bottom padding.
        int padding10 = DensityUtil.dip2px(container.getContext(), 10f);
        int padding15 = DensityUtil.dip2px(container.getContext(), 15f);
        TextView titleView = new MediumBoldTextView(container.getContext());
        // removePermissionDescription finds this view by this tag. Without the tag, the
        // description could never be taken off the screen again.
        titleView.setTag(TAG_EXPLAIN_VIEW);
        titleView.setTextSize(14);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setPadding(padding10, padding15, padding10, padding15);
        String title, explain;
        // Only the first permission decides the wording: camera first, then audio, then storage
        // for anything else. permissionArray must therefore hold at least one element.
        if (TextUtils.equals(permissionArray[0], PermissionConfig.CAMERA[0])) {
            title = "相机权限使用说明";
            explain = title + "\n" + "用户app用于拍照/录视频";
        } else if (TextUtils.equals(permissionArray[0], Manifest.permission.RECORD_AUDIO)) {
            // Audio wording depends on context: recording sound for video on the camera screen,
            // plain sound capture elsewhere.
            if (isOpenCamera) {
                title = "麦克风权限使用说明";
                explain = title + "\n" + "用户app用于录视频时采集声音";
            } else {
                title = "录音权限使用说明";
                explain = title + "\n" + "用户app用于采集声音";
            }
        } else {
            title = "存储权限使用说明";
            explain = title + "\n" + "用户app写入/下载/保存/读取/修改/删除图片、视频、文件等信息";
        }
        // explain starts with title, so the span [0, title.length()) covers exactly the heading
        // line. For an 8-character title, characters 0 to 7 are drawn at 16dp and the body keeps
        // the view's 14 text size.
        int start = 0;
        int end = start + title.length();
        SpannableStringBuilder spannableString = new SpannableStringBuilder(explain);
        spannableString.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(container.getContext(), 16f)), start, end,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(0xFF333333), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        titleView.setText(spannableString);
        titleView.setBackground(ContextCompat.getDrawable(container.getContext(), R.drawable.ps_demo_permission_desc_bg));
        ViewGroup.MarginLayoutParams layoutLP;
        if (isOpenCamera) {
            RelativeLayout.LayoutParams relativeParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            relativeParams.topMargin = DensityUtil.getStatusBarHeight(container.getContext());
            relativeParams.leftMargin = padding10;
            relativeParams.rightMargin = padding10;
            layoutLP = relativeParams;
        } else {
            ConstraintLayout.LayoutParams constraintParams =
                    new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // Anchors the description directly below the picker's title bar, so it does not cover
            // the bar.
            constraintParams.topToBottom = R.id.title_bar;
            constraintParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            constraintParams.leftMargin = padding10;
            constraintParams.rightMargin = padding10;
            layoutLP = constraintParams;
        }
        container.addView(titleView, layoutLP);
    }

    public static void hidePermissionDescription(ViewGroup container) {
        removePermissionDescription(container);
    }

    /**
     * remove permission describe layout
     *
     * @param container root layout
     */
    private static void removePermissionDescription(ViewGroup container) {
        // findViewWithTag returns the first view with the tag, so each call removes at most one
        // description view.
        View view = container.findViewWithTag(TAG_EXPLAIN_VIEW);
        container.removeView(view);
    }

    private final static String TAG_EXPLAIN_VIEW = "TAG_EXPLAIN_VIEW";

    /**
     * Meant to be called from WebChromeClient.onShowFileChooser. The chosen files reach the page
     * only through filePathCallback.
     */
    public static void openFileChooser(Activity activity, WebChromeClient.FileChooserParams fileChooserParams,
                                       ValueCallback<Uri[]> filePathCallback) {
        openFileChooserInternal(activity, fileChooserParams, filePathCallback);
    }

    /**
     * Opens the image picker and passes the Uris of the chosen (or compressed) images to the callback.
     */
    private static void openFileChooserInternal(Activity activity,
                                                WebChromeClient.FileChooserParams fileChooserParams,
                                                ValueCallback<Uri[]> filePathCallback) {
        // Without a callback there is nobody to hand the selection to, so the picker is not opened
        // at all.
        if (filePathCallback == null) {
            return;
        }
        // Images are the default. The loop stops at the first non-empty accept type that names an
        // image or wildcard type, keeping images, or that names a video type, switching to videos.
        // Other types are skipped. For example, ["", "video/mp4"] gives video, ["image/png",
        // "video/mp4"] gives image, and ["application/pdf"] stays image.
        int mimeType = SelectMimeType.ofImage();
        if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null) {
            for (String acceptType : fileChooserParams.getAcceptTypes()) {
                if (!TextUtils.isEmpty(acceptType)) {
                    if (acceptType.contains("*/") || acceptType.contains("image/")) {
                        break;
                    }
                    if (acceptType.contains("video/")) {
                        mimeType = SelectMimeType.ofVideo();
                        break;
                    }
                }
            }
        }
        // 相册主题
        PictureSelectorStyle selectorStyle = new PictureSelectorStyle();
        // 标题栏背景色
        TitleBarStyle titleBarStyle = new TitleBarStyle();
        titleBarStyle.setTitleBackgroundColor(ContextCompat.getColor(activity, R.color.ps_color_white));
        titleBarStyle.setTitleDrawableRightResource(R.mipmap.ic_orange_arrow_down);
        // 标题栏字体颜色
        titleBarStyle.setTitleLeftBackResource(R.mipmap.ps_ic_black_back);
        titleBarStyle.setTitleTextColor(ContextCompat.getColor(activity, R.color.ps_color_black));
        titleBarStyle.setTitleCancelTextColor(ContextCompat.getColor(activity, R.color.ps_color_53575e));
        titleBarStyle.setDisplayTitleBarLine(true);

        // 底部导航栏背景色
        BottomNavBarStyle bottomNavBarStyle = new BottomNavBarStyle();
        bottomNavBarStyle.setBottomNarBarBackgroundColor(Color.parseColor("#EEEEEE"));
        bottomNavBarStyle.setBottomPreviewSelectTextColor(ContextCompat.getColor(activity, R.color.ps_color_53575e));
        bottomNavBarStyle.setBottomPreviewNormalTextColor(ContextCompat.getColor(activity, R.color.ps_color_9b));
        bottomNavBarStyle.setBottomPreviewSelectTextColor(ContextCompat.getColor(activity, R.color.ps_color_fa632d));
        bottomNavBarStyle.setCompleteCountTips(false);
        bottomNavBarStyle.setBottomEditorTextColor(ContextCompat.getColor(activity, R.color.ps_color_53575e));
        bottomNavBarStyle.setBottomOriginalTextColor(ContextCompat.getColor(activity, R.color.ps_color_53575e));

        // 图片列表背景色
        SelectMainStyle selectMainStyle = new SelectMainStyle();
        selectMainStyle.setStatusBarColor(ContextCompat.getColor(activity, R.color.ps_color_white));
        selectMainStyle.setDarkStatusBarBlack(true);
        selectMainStyle.setSelectNormalTextColor(ContextCompat.getColor(activity, R.color.ps_color_9b));
        selectMainStyle.setSelectTextColor(ContextCompat.getColor(activity, R.color.ps_color_fa632d));
        selectMainStyle.setPreviewSelectBackground(R.drawable.ps_demo_white_preview_selector);
        selectMainStyle.setSelectBackground(R.drawable.ps_checkbox_selector);
        selectMainStyle.setSelectText(activity.getString(R.string.ps_done_front_num));
        selectMainStyle.setMainListBackgroundColor(ContextCompat.getColor(activity, R.color.ps_color_white));

        selectorStyle.setTitleBarStyle(titleBarStyle);
        selectorStyle.setBottomBarStyle(bottomNavBarStyle);
        selectorStyle.setSelectMainStyle(selectMainStyle);
        // holder so the callback is delivered at most once
        ValueCallback[] filePathCallbacks = {filePathCallback};
        // Selection is capped at four images and four videos. The chosen style objects, the Glide
        // image engine and the compress engine all apply only to this picker session.
        PictureSelector.create(activity)
                .openGallery(mimeType)
                .setImageEngine(GlideEngine.createGlideEngine())
                .setSelectorUIStyle(selectorStyle)
                .setCompressEngine(new ImageFileCompressEngine())
                .setPermissionDescriptionListener(new MeOnPermissionDescriptionListener())
                .setPermissionDeniedListener(new MeOnPermissionDeniedListener())
                .setSelectionMode(2)
                .setLanguage(0)
                .setMaxSelectNum(4)
                .setMaxVideoSelectNum(4)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // Each Uri comes from the item's compressed path when that is non-empty,
                        // otherwise from its real path, so uncompressed items are still returned.
                        // results keeps the order of the selection list.
                        if (result.size() > 0) {
                            Uri[] results = new Uri[result.size()];
                            for (int i = 0; i < result.size(); i++) {
                                LocalMedia mediaBean = result.get(i);
                                String compressPath;
                                if (TextUtils.isEmpty(mediaBean.getCompressPath())) {
                                    compressPath = mediaBean.getRealPath();
                                } else {
                                    compressPath = mediaBean.getCompressPath();
                                }
                                results[i] = FileUtils.parUri(activity, new File(compressPath));
                            }
                            // Clearing the holder after delivery means a later onCancel finds null
                            // and cannot answer the page a second time.
                            if (filePathCallbacks[0] != null) {
                                filePathCallbacks[0].onReceiveValue(results);
                                filePathCallbacks[0] = null;
                            }
                        } else {
                            // An empty result is treated like a cancel, so the page gets null
                            // instead of an empty array.
                            onCancel();
                        }
                    }

                    @Override
                    public void onCancel() {
                        // The page's file input waits for an answer: null means nothing was chosen.
                        if (filePathCallbacks[0] != null) {
                            filePathCallbacks[0].onReceiveValue(null);
                            filePathCallbacks[0] = null;
                        }
                    }
                });
    }

    /**
     * Shown after the user refuses a permission. The message is chosen from the first permission,
     * in the same order as the description view. The dialog's button opens the app settings page
     * using the picker's requestCode.
     */
    public static class MeOnPermissionDeniedListener implements OnPermissionDeniedListener {

        @Override
        public void onDenied(final Fragment fragment, String[] permissionArray, int requestCode,
                             OnCallbackListener<Boolean> call) {
            String content;
            if (TextUtils.equals(permissionArray[0], PermissionConfig.CAMERA[0])) {
                content = "缺少相机权限\n可能会导致不能使用摄像头功能";
            } else if (TextUtils.equals(permissionArray[0], Manifest.permission.RECORD_AUDIO)) {
                content = "缺少录音权限\n访问您设备上的音频、媒体内容和文件";
            } else {
                content = "缺少存储权限\n访问您设备上的照片、媒体内容和文件";
            }
            RemindDialog dialog = RemindDialog.buildDialog(fragment.getContext(), content);
            dialog.setButtonText("去设置");
            dialog.setButtonTextColor(0xFF7D7DFF);
            dialog.setContentTextColor(0xFF333333);
            dialog.setOnDialogClickListener(new RemindDialog.OnDialogClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed after the settings page has been launched, so it
                    // does not remain when the user returns.
                    PermissionUtil.goIntentSetting(fragment, requestCode);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Always passes false for isOpenCamera, so the description uses ConstraintLayout params under
     * title_bar. It is only added when the fragment's root view is a ViewGroup.
     */
    public static class MeOnPermissionDescriptionListener implements OnPermissionDescriptionListener {

        @Override
        public void onPermissionDescription(Fragment fragment, String[] permissionArray) {
            View container = fragment.requireView();
            if (container instanceof ViewGroup) {
                showPermissionDescription(false, (ViewGroup) container, permissionArray);
            }
        }

        @Override
        public void onDismiss(Fragment fragment) {
            hidePermissionDescription((ViewGroup) fragment.requireView());
        }
    }

    /**
     * Compresses the picked images with Luban. ignoreBy(100) leaves files of 100 KB or less as
     * they are.
     */
    public static class ImageFileCompressEngine implements CompressFileEngine {

        @Override
        public void onStartCompress(Context context, ArrayList<Uri> source,
                                    OnKeyValueResultCallbackListener call) {
            Luban.with(context).load(source).ignoreBy(100)
                    .setRenameListener(new OnRenameListener() {
                        @Override
                        public String rename(String filePath) {
                            // The new name keeps the source's extension, or uses ".jpg" when there
                            // is no dot. For example, "/x/photo.png" becomes "CMP_" plus a
                            // time-based name plus ".png".
                            int dotIndex = filePath.lastIndexOf(".");
                            String postfix = dotIndex != -1 ? filePath.substring(dotIndex) : ".jpg";
                            return DateUtils.getCreateFileName("CMP_") + postfix;
                        }
                    }).setCompressListener(new OnNewCompressListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(String source, File compressFile) {
                            // On success, reports the source together with the compressed file's
                            // absolute path. The picker stores that path, and onResult then
                            // prefers it over the real path.
                            if (call != null) {
                                call.onCallback(source, compressFile.getAbsolutePath());
                            }
                        }

                        @Override
                        public void onError(String source, Throwable e) {
                            if (call != null) {
                                // On failure, a null path is reported for that source, so onResult
                                // uses the item's real path instead.
                                call.onCallback(source, null);
                            }
                        }
                    }).launch();
        }
    }
}
