/*
 * Builds and posts Android notifications from a NotificationInfo record. notify reads the record's
 * level and template id and gets a base builder from generateBaseBuilder. It then picks a
 * big-text, big-picture or custom RemoteViews layout by template and device maker, and adds
 * default sound and vibration at most once per SOUNDTIME window. It posts under the tag "push"
 * with the message id's hash as the id. The static sLastNofityTime holds the timestamp shared by
 * every call, and getInstance hands out one lazily created manager.
 */
package com.baidu.dueros.tob.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PushNotificationManager {
    /**
     * At NOTIFY_LEVEL, notify may add sound and vibration. At NO_NOTIFY_LEVEL (0), notify posts
     * nothing. Any other non-zero level posts silently.
     */
    public static final int NOTIFY_LEVEL = 2;
    public static final int NO_NOTIFY_LEVEL = 0;
    // Minimum interval between two notifications that may play sound or vibrate
    private static final long SOUNDTIME = 1500L;
    public static final String TAG = "PushNotificationManager";
    /**
     * Starts at 0, so the first NOTIFY_LEVEL notification after process start always passes the
     * SOUNDTIME check. notify rewrites it only when sound or vibration was allowed.
     */
    private static volatile long sLastNofityTime;

    /**
     * Mutable record of one push message. Fields that no constructor or setter has touched stay 0
     * or null. notify reads only level, tplId, title, description, channelId, ticker and msgId
     * from it.
     */
    public static class NotificationInfo {
        private int cateId;
        private long expire;
        private String extLog;
        private String imgUrl;
        private int level;
        private int mActionType;
        private String mAppId;
        private String mAppImgUrl;
        private int mBottomNotificationShowTime;
        private int mChannelId;
        private int mFlag;
        private int mGId;
        private String mID;
        private String mMinVersion;
        private int mOpenType;
        private String mOriginalTitle;
        private String mPScheme;
        private String mScheme;
        private String mTicker;
        private int o2o;
        private int tplId;
        /**
         * Written only together with url through setPageUrlInfo.
         */
        private int subType = 0;
        private int mImNotifyInAppType = 0;
        private String msgId;
        private int group;
        private int msgType;
        private int type;
        private String title;
        private String description;
        private String icon;
        private String url;

        public static class HeadsUpTypeConstants {
            public static final int TYPE_HEADS_UP_MAX_PRIORITY = 1;
            public static final int TYPE_HEADS_UP_NO = 0;
        }

        /**
         * Values for tplId. notify branches only on NORMAL_BIGIMG and SPECIAL_PUSH, and every
         * other value gets the big-text style.
         */
        public static class TplCategory {
            public static final int BIG_IMG = 1;
            public static final int CHAT_SINGLELINE = 3;
            public static final int LONG_TITLE = 4;
            public static final int NORMAL_BIGIMG = 11;
            public static final int NORMAL_WRAP = 0;
            public static final int SMALL_IMG = 2;
            public static final int SPECIAL_PUSH = 10;
        }

        /**
         * Leaves title, description, icon and url null, so these must be set before notify builds
         * the text of the notification.
         */
        public NotificationInfo(String msgId, int group, int msgType, int type) {
            this.msgId = msgId;
            this.group = group;
            this.msgType = msgType;
            this.type = type;
        }

        /**
         * Leaves group, msgType and type at 0 and level at 0, so notify posts nothing until
         * setLevel gives a non-zero level.
         */
        public NotificationInfo(String msgId, String title, String description, String icon, String url) {
            this.msgId = msgId;
            this.title = title;
            this.description = description;
            this.icon = icon;
            this.url = url;
        }

        public String getAppId() {
            return mAppId;
        }

        public String getAppImgUrl() {
            return mAppImgUrl;
        }

        public int getBottomNotificationShowTime() {
            return mBottomNotificationShowTime;
        }

        public int getCateId() {
            return cateId;
        }

        public int getChannelId() {
            return mChannelId;
        }

        public String getDescription() {
            return description;
        }

        public long getExpire() {
            return expire;
        }

        public String getExtLog() {
            return extLog;
        }

        public int getFlag() {
            return mFlag;
        }

        public int getGId() {
            return mGId;
        }

        public int getGroup() {
            return group;
        }

        public String getID() {
            return mID;
        }

        public String getIcon() {
            return icon;
        }

        public int getImNotifyInAppType() {
            return mImNotifyInAppType;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public int getLevel() {
            return level;
        }

        public String getMinVersion() {
            return mMinVersion;
        }

        public String getMsgId() {
            return msgId;
        }

        public int getMsgType() {
            return msgType;
        }

        public int getO2o() {
            return o2o;
        }

        public int getOpenType() {
            return mOpenType;
        }

        public String getOriginalTitle() {
            return mOriginalTitle;
        }

        public String getPScheme() {
            return mPScheme;
        }

        /**
         * Returns the same url field as getUrl.
         */
        public String getPageUrl() {
            return url;
        }

        public String getScheme() {
            return mScheme;
        }

        public int getSubType() {
            return subType;
        }

        public String getTicker() {
            return mTicker;
        }

        public String getTitle() {
            return title;
        }

        public int getTplId() {
            return tplId;
        }

        public int getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Unlike most setters here, this one returns void, so it cannot sit inside a setter chain.
         */
        public void setAppId(String mAppId) {
            this.mAppId = mAppId;
        }

        public NotificationInfo setAppImgUrl(String mAppImgUrl) {
            this.mAppImgUrl = mAppImgUrl;
            return this;
        }

        public NotificationInfo setBottomNotificationShowTime(int mBottomNotificationShowTime) {
            this.mBottomNotificationShowTime = mBottomNotificationShowTime;
            return this;
        }

        public NotificationInfo setCateId(int cateId) {
            this.cateId = cateId;
            return this;
        }

        public NotificationInfo setChannelId(int mChannelId) {
            this.mChannelId = mChannelId;
            return this;
        }

        public NotificationInfo setDescription(String description) {
            this.description = description;
            return this;
        }

        public NotificationInfo setExpire(long expire) {
            this.expire = expire;
            return this;
        }

        public void setExtLog(String extLog) {
            this.extLog = extLog;
        }

        public NotificationInfo setFlag(int mFlag) {
            this.mFlag = mFlag;
            return this;
        }

        public NotificationInfo setGId(int mGId) {
            this.mGId = mGId;
            return this;
        }

        public void setGroup(int group) {
            this.group = group;
        }

        public NotificationInfo setID(String mID) {
            this.mID = mID;
            return this;
        }

        public NotificationInfo setIcon(String icon) {
            this.icon = icon;
            return this;
        }

        public NotificationInfo setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
            return this;
        }

        public NotificationInfo setLevel(int level) {
            this.level = level;
            return this;
        }

        public NotificationInfo setMinVersion(String mMinVersion) {
            this.mMinVersion = mMinVersion;
            return this;
        }

        public NotificationInfo setMsgId(String msgId) {
            this.msgId = msgId;
            return this;
        }

        public void setMsgType(int msgType) {
            this.msgType = msgType;
        }

        public NotificationInfo setO2o(int o2o) {
            this.o2o = o2o;
            return this;
        }

        public NotificationInfo setOpenType(int mOpenType) {
            this.mOpenType = mOpenType;
            return this;
        }

        public void setOriginalTitle(String mOriginalTitle) {
            this.mOriginalTitle = mOriginalTitle;
        }

        public NotificationInfo setPScheme(String mPScheme) {
            this.mPScheme = mPScheme;
            return this;
        }

        /**
         * Overwrites the same url field that setUrl writes and also sets subType.
         */
        public NotificationInfo setPageUrlInfo(String url, int subType) {
            this.url = url;
            this.subType = subType;
            return this;
        }

        public NotificationInfo setScheme(String mScheme) {
            this.mScheme = mScheme;
            return this;
        }

        public void setTicker(String mTicker) {
            this.mTicker = mTicker;
        }

        public NotificationInfo setTitle(String title) {
            this.title = title;
            return this;
        }

        public NotificationInfo setTplId(int tplId) {
            this.tplId = tplId;
            return this;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    public static final class SingletonHolder {
        /**
         * Built when SingletonHolder is first touched, which getInstance does. The null marker
         * only picks the public constructor that delegates to the private one.
         */
        public static PushNotificationManager instance = new PushNotificationManager(null);

        private SingletonHolder() {
        }
    }

    private PushNotificationManager() {
    }

    /**
     * The marker argument is ignored.
     */
    public PushNotificationManager(DefaultConstructorMarker marker) {
        this();
    }

    public static PushNotificationManager getInstance() {
        return SingletonHolder.instance;
    }

    public void cancel(Context context) {
    }

    /**
     * Does nothing when info is null or its level is NO_NOTIFY_LEVEL. largeIcon falls back to the
     * launcher icon, and picture, when given, supplies the large icon and may drive a big-picture
     * or custom layout. Any failure while posting is caught and printed, so the caller never sees
     * it.
     */
    @SuppressLint({"NewApi"})
    public void notify(Context context, NotificationInfo info, Bitmap largeIcon, Bitmap picture) {
        if (info != null) {
            int level = info.getLevel();
            int tplId = info.getTplId();
            if (level != NO_NOTIFY_LEVEL) {
                String description = info.getDescription();
                PendingIntent deleteIntent = getDeletePendingIntent(context, info);
                PendingIntent contentIntent = getContentPendingIntent(context, info);
                Notification.Builder builder = generateBaseBuilder(context, info.getTitle(), description, info.getChannelId());
                builder.setContentIntent(contentIntent).setDeleteIntent(deleteIntent);
                // SPECIAL_PUSH skips the big-text style because it gets a big-picture style or a
                // custom layout below when a picture is present.
                if (tplId != NotificationInfo.TplCategory.SPECIAL_PUSH) {
                    builder.setStyle(new Notification.BigTextStyle().bigText(info.getDescription()));
                }
                if (largeIcon == null) {
                    // BitmapFactory.decodeResource returns null when the resource cannot be
                    // decoded as a bitmap, so largeIcon can still be null after this line, which
                    // is why later branches test it.
                    largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                }
                Bitmap pictureIcon = null;
                RemoteViews bigContentView = null;
                // The picture, cropped square by createLargeIcon, takes precedence over largeIcon
                // as the collapsed large icon. pictureIcon is kept so it can be recycled after
                // posting.
                if (picture != null) {
                    pictureIcon = createLargeIcon(picture);
                    builder.setLargeIcon(pictureIcon);
                } else {
                    builder.setLargeIcon(largeIcon);
                }
                if (picture != null) {
                    // The OPPO check is made on the upper-cased manufacturer string. On OPPO
                    // devices SPECIAL_PUSH takes the same big-picture path as NORMAL_BIGIMG, and
                    // on other devices it uses the custom layout in the next branch.
                    if (tplId == NotificationInfo.TplCategory.NORMAL_BIGIMG || (tplId == NotificationInfo.TplCategory.SPECIAL_PUSH && Build.MANUFACTURER.toUpperCase().contains("OPPO"))) {
                        // When largeIcon and picture have equal hash codes they are treated as the
                        // same image, and the square crop is used as the expanded large icon in
                        // place of the uncropped bitmap.
                        if (largeIcon == null || largeIcon.hashCode() != picture.hashCode()) {
                            if (largeIcon == null) {
                                builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture));
                            } else {
                                builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture).bigLargeIcon(largeIcon));
                            }
                        } else {
                            builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture).bigLargeIcon(pictureIcon));
                        }
                    } else if (tplId == NotificationInfo.TplCategory.SPECIAL_PUSH && !Build.MANUFACTURER.toUpperCase().contains("OPPO")) {
                        // The custom layout shows only the picture, and tapping its background
                        // fires the same content intent as the notification itself.
                        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.bd_push_message_special_layout);
                        remoteViews.setImageViewBitmap(R.id.mes_bigimg_img_sp_push, picture);
                        remoteViews.setOnClickPendingIntent(R.id.mes_bigimg_bg_sp_push, contentIntent);
                        builder.setContent(remoteViews);
                        // Remembered so it can also be set as the expanded view on the built
                        // Notification.
                        bigContentView = remoteViews;
                    }
                }
                // The ticker is skipped only on OPPO devices below Android N.
                if (!Build.MANUFACTURER.toUpperCase().contains("OPPO") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setTicker(info.getTicker());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The group key is the message id, so messages with different ids fall into
                    // separate groups.
                    builder.setGroup(info.getMsgId());
                }
                Notification notification = builder.build();
                if (bigContentView != null) {
                    // Set on the built Notification, so the custom view is shown both collapsed,
                    // through setContent, and expanded.
                    notification.bigContentView = bigContentView;
                }
                // Example: with sLastNofityTime at 10000, a call at 11000 is 1000 ms later, under
                // 1500, so it stays silent and the timestamp is kept. A call at 11600 is 1600 ms
                // later, so it gets sound and vibration if the user settings allow, and the
                // timestamp becomes 11600.
                if (info.getLevel() == NOTIFY_LEVEL) {
                    long currentTimeMillis = System.currentTimeMillis();
                    if (currentTimeMillis - sLastNofityTime >= SOUNDTIME) {
                        if (NotificationUtils.isNotificationSoundEnabled()) {
                            notification.defaults |= Notification.DEFAULT_SOUND;
                        }
                        if (NotificationUtils.isNotificationVibrateEnabled()) {
                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                        }
                        sLastNofityTime = currentTimeMillis;
                        Log.d(TAG, "should update cur time " + sLastNofityTime);
                    } else {
                        Log.d(TAG, "should sound！，but no sond" + info.getDescription());
                    }
                }
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    try {
                        // Reposting with the same msgId replaces the earlier "push" notification,
                        // since the id is the hash of msgId. A null msgId throws inside this try,
                        // so nothing is posted.
                        notificationManager.notify("push", info.getMsgId().hashCode(), notification);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (pictureIcon != null) {
                    // createLargeIcon can return the caller's picture itself, for example when the
                    // crop fails. In that case the caller's bitmap is recycled here too.
                    pictureIcon.recycle();
                }
            }
        }
    }

    /**
     * The title and text are shown as they are; channelId goes to NotificationChannelUtil.
     * Auto-cancel removes the notification when it is tapped.
     */
    public Notification.Builder generateBaseBuilder(Context context, @NonNull String title, @NonNull String text, int channelId) {
        // Auto-cancel is set first, and the builder is then filled in order: text and a timestamp
        // taken now, the accent color, the channel, the small icon and the priority.
        Notification.Builder builder = new Notification.Builder(context).setAutoCancel(true);
        boolean notOppo = false;
        builder.setContentTitle(title).setContentText(text).setShowWhen(true).setWhen(System.currentTimeMillis());
        // Upper-casing makes the match work for any letter case of the manufacturer name.
        if (!Build.MANUFACTURER.toUpperCase().contains("OPPO")) {
            notOppo = true;
        }
        if (notOppo) {
            // The accent color comes from the app's resources and is applied only off OPPO
            // devices.
            builder.setColor(context.getResources().getColor(R.color.message_push_title_icon));
        }
        // Called before the icon and priority are set. On Android O and later, the channel decides
        // the importance, and setPriority only affects older versions.
        NotificationChannelUtil.setPushNotificationChannel(context, builder, channelId);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        // Maximum priority lets the notification pop up as a heads-up on versions before Android
        // O.
        builder.setPriority(Notification.PRIORITY_MAX);
        return builder;
    }

    // Crops the bitmap to a centered square
    private static Bitmap createLargeIcon(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The square side is the shorter edge, and the offsets center the crop. Example: a 300x200
        // bitmap gives size 200, x 50 and y 0, so the middle 200x200 is kept.
        int size = width > height ? height : width;
        int x = (width - size) / 2;
        int y = (height - size) / 2;
        Bitmap square = null;
        try {
            square = Bitmap.createBitmap(bitmap, x, y, size, size);
        } catch (Exception e) {
            Log.e(TAG, "createBitmap fail");
        }
        if (square != null) {
            return square;
        }
        // The caller's bitmap is returned itself, not copied, when the crop could not be made.
        return bitmap;
    }

    private PendingIntent getContentPendingIntent(Context context, NotificationInfo info) {
        return null;
    }

    private PendingIntent getDeletePendingIntent(Context context, NotificationInfo info) {
        return null;
    }

    private int createPendingIntentCode(NotificationInfo info) {
        // Returns 0 for a missing record or an empty message id, and otherwise the hash of the
        // message id. The same hash serves as the notification id in notify.
        if (info == null || TextUtils.isEmpty(info.getMsgId())) {
            return 0;
        }
        return info.getMsgId().hashCode();
    }
}
