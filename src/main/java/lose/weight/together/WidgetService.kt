/*
 * Runs as a started Android service that posts a silent foreground notification and passes the
 * token, URL and image settings from its start intent to WidgetRepository, then turns a
 * WidgetResponse into home-screen widget layouts. Two parallel paths, one for litely_app_widget
 * and one for eat_app_widget, check that the response's updated_at falls today, pick an icon by
 * its type code, fill in the message and avatar, and push the layout. Any other type, a stale date
 * or an exception shows the alternate panel instead, and an exception also stops the service.
 * Avatars are either a drawn colored circle with the user's initial or a Glide load of an image
 * URL whose last path segment is Base64-encoded JSON. Every push, including those made by the
 * Glide targets, goes to the LitelyAppWidgetProvider component.
 */
package lose.weight.together

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.annotation.RequiresApi
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.AppWidgetTarget
import com.bumptech.glide.request.transition.Transition
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import java.util.Base64
import lose.weight.together.network.models.User
import lose.weight.together.network.models.WidgetResponse

/**
 * Works only through start intents carrying the extras read in onStartCommand. On API 26 and
 * above, each start also puts it in the foreground.
 */
class WidgetService : Service() {

    private val TAG = "WidgetService"
    /**
     * The TYPE_* values are matched against data.type in both update paths. A code outside 1 to 6
     * falls through to the hide branch.
     */
    companion object{
        val WIDGET_MEDIA_ID = "widget_media_id"
        val WIDGET_TIME = "widget_time"
        val WIDGET_TYPE = "widget_type"
        val TYPE_LIKE = 1 //点赞
        val TYPE_FASTING = 2 //空腹期间点赞
        val TYPE_PERFECT = 3 //断食完美
        val TYPE_OK = 4 //断食超额
        val TYPE_NOT_GOOD = 5 //断食不达标
        val TYPE_USER = 6 //只能提示用户而不是这些全部展示
        /**
         * Notification id passed to startForeground, which rejects 0. Reusing the same id on every
         * start replaces the notification instead of stacking new ones.
         */
        private val FOREGROUND_SERVICE_ID = 111
    }
    /**
     * Returning null refuses binding, so clients can only start the service.
     */
    override fun onBind(intent: Intent?): IBinder? {
        Log.d(TAG, "onBind")
        return null
    }

    /**
     * Below API 26 no notification is posted and the service runs as an ordinary started service.
     */
    private fun startNotificationForForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notification: Notification = createNotification(
                "WidgetService",
                "WidgetService Fasting Channel",
                null, getString(R.string.foreground_not_text)
            )

            startForeground(FOREGROUND_SERVICE_ID, notification)
        }
    }
    /**
     * Creates or refreshes the channel before building, because on API 26 and above a notification
     * whose channel does not exist is not shown. IMPORTANCE_NONE with no sound keeps the
     * foreground notice silent.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotification(
        channelId: String,
        channelName: String,
        title: String?,
        notiText: String,
        pendingIntent: PendingIntent? = null
    ): Notification {
        val notificationChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE)
        notificationChannel.description = channelId
        notificationChannel.setSound(null, null)
        notificationChannel.lightColor = Color.BLUE
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(notificationChannel)

        // Builder setters change the builder in place, so the discarded results of the if/else
        // lines inside run do not matter; only build() produces the value. The title and content
        // intent are set only when they are given.
        val notification = Notification.Builder(this, channelId)
            .run {
                if (title != null) setContentTitle(title) else this
                setContentText(notiText)
                setSmallIcon(R.drawable.res_logo)
                if (pendingIntent != null) setContentIntent(pendingIntent) else this
                build()
            }

        return notification
    }

    /**
     * The foreground call comes before the request is handed off. With no token nothing is
     * requested, but the service stays started and in the foreground.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "《================WidgetService启动成功===============》")
        var token = intent?.getStringExtra("token")
        val url = intent?.getStringExtra("url")
        val fh = intent?.getStringExtra("fh")
        val imgUrl = intent?.getStringExtra("imgUrl")
        val imageBucket = intent?.getStringExtra("imageBucket")
        // A missing extra and a null intent both give fasting = true.
        val fasting = intent?.getBooleanExtra("fasting", true) ?: true
        Log.d(TAG, "====imgUrl:$imgUrl" + "==imageBucket:$imageBucket====")
        startNotificationForForeground()
        // The same service is passed in both constructor slots. url, fh, imgUrl and imageBucket go
        // through exactly as they came from the intent, and any of them may be null.
        token?.let { WidgetRepository(this, this).sendHttp(url, fh, it, imgUrl, imageBucket, fasting) }
        // If the system kills the service before it stops itself, it restarts it and resends the
        // last intent, so the same token and URLs are used again.
        return Service.START_REDELIVER_INTENT; // 返回重新传递意图
    }

    private fun sendHttp(
        url: String,
        fh: String,
        tokens: String,
        imgUrl: String,
        imageBucket: String,
        fasting: Boolean
    ) {
        Log.d(TAG, "Widget开始请求接口")
    }

    /**
     * A null body does nothing. Otherwise it builds a fresh eat_app_widget layout, connects the
     * like area to MainActivity, and fills the panel only when updated_at is today.
     */
    private fun updateEatWidgetWithResponse(
        body: WidgetResponse?,
        imgUrl: String,
        imageBucket: String
    ) {
        body?.let {
            try {
                val views = RemoteViews(
                    packageName,
                    R.layout.eat_app_widget
                )
                //创建一个 PendingIntent，此处将作为 onClick 响应点击事件。
                val uri: Uri = Uri.parse(
                    "https://www.weightapp.example?jumpUrl=circle&homeWidget&media_id=" + it.data.media_id +
                            "&update_at=" + it.data.updated_at + "&type=" + it.data.type
                )
                // The uri above carries media_id, updated_at (named update_at) and type as query
                // values. For example, media_id 42 and type 3 give
                // ...&media_id=42&update_at=<millis>&type=3. MainActivity receives the uri through
                // the launch intent.
                val activityPendingIntent = HomeWidgetLaunchIntent.getActivity<MainActivity>(
                    applicationContext, MainActivity::class.java, uri
                );
                // The click handler lives only in this RemoteViews. The hide paths build a
                // separate layout, so a hidden widget does not get it from here.
                views.setOnClickPendingIntent(R.id.e_rl_like, activityPendingIntent)
                val updated_at = it.data.updated_at
                // DateUtils.isToday reads its argument as epoch milliseconds in the device's time
                // zone, so updated_at must be in milliseconds. A value in seconds lands in 1970
                // and always takes the hide branch.
                if (DateUtils.isToday(updated_at)) {
                    Log.d(TAG, "updateEatWidgetWithResponse当天Widget数据需要处理")
                    Log.d(TAG, "updateEatWidgetWithResponseWidget接口状态：" + it.data.type)
                    // Each recognised type shows the like panel with the server message and
                    // avatar, and the types differ only in the drawable. LIKE, FASTING and OK use
                    // widget_cucumber_2, PERFECT uses widget_cucumber_3, NOT_GOOD uses
                    // widget_cucumber, and USER uses widget_cucumber_4.
                    if (TYPE_LIKE == it.data.type) {
                        views.setViewVisibility(R.id.e_iv_img, View.GONE)
                        views.setViewVisibility(R.id.e_rl_like, View.VISIBLE)
                        views.setImageViewResource(R.id.e_iv_info, R.drawable.widget_cucumber_2)
                        views.setTextViewText(R.id.e_tv_info, it.data.message)
                        // The avatar is set before the push. A drawn avatar is part of this push,
                        // while a Glide avatar arrives later through its AppWidgetTarget, which
                        // updates the widget a second time.
                        updatesEatUserImg(views, imageBucket, it.data.user, imgUrl)
                        updateWidget(views)
                    } else if (TYPE_FASTING == it.data.type) {
                        views.setViewVisibility(R.id.e_iv_img, View.GONE)
                        views.setViewVisibility(R.id.e_rl_like, View.VISIBLE)
                        views.setImageViewResource(R.id.e_iv_info, R.drawable.widget_cucumber_2)
                        views.setTextViewText(R.id.e_tv_info, it.data.message)
                        updatesEatUserImg(views, imageBucket, it.data.user, imgUrl)
                        updateWidget(views)
                    } else if (TYPE_PERFECT == it.data.type) {
                        views.setViewVisibility(R.id.e_iv_img, View.GONE)
                        views.setViewVisibility(R.id.e_rl_like, View.VISIBLE)
                        views.setImageViewResource(R.id.e_iv_info, R.drawable.widget_cucumber_3)
                        views.setTextViewText(R.id.e_tv_info, it.data.message)
                        updatesEatUserImg(views, imageBucket, it.data.user, imgUrl)
                        updateWidget(views)
                    } else if (TYPE_OK == it.data.type) {
                        views.setViewVisibility(R.id.e_iv_img, View.GONE)
                        views.setViewVisibility(R.id.e_rl_like, View.VISIBLE)
                        views.setImageViewResource(R.id.e_iv_info, R.drawable.widget_cucumber_2)
                        views.setTextViewText(R.id.e_tv_info, it.data.message)
                        updatesEatUserImg(views, imageBucket, it.data.user, imgUrl)
                        updateWidget(views)
                    } else if (TYPE_NOT_GOOD == it.data.type) {
                        views.setViewVisibility(R.id.e_iv_img, View.GONE)
                        views.setViewVisibility(R.id.e_rl_like, View.VISIBLE)
                        views.setImageViewResource(R.id.e_iv_info, R.drawable.widget_cucumber)
                        views.setTextViewText(R.id.e_tv_info, it.data.message)
                        updatesEatUserImg(views, imageBucket, it.data.user, imgUrl)
                        updateWidget(views)
                    } else if (TYPE_USER == it.data.type) {
                        views.setViewVisibility(R.id.e_iv_img, View.GONE)
                        views.setViewVisibility(R.id.e_rl_like, View.VISIBLE)
                        views.setImageViewResource(R.id.e_iv_info, R.drawable.widget_cucumber_4)
                        views.setTextViewText(R.id.e_tv_info, it.data.message)
                        updatesEatUserImg(views, imageBucket, it.data.user, imgUrl)
                        updateWidget(views)
                    } else {
                        // Unknown type codes show the e_iv_img panel instead of the like panel.
                        hideEatLikeView()
                        Log.d(TAG, "Widget接口信息当前状态是" + it.data.type + "不做解析处理")
                    }
                } else {
                    hideEatLikeView()
                    Log.d(TAG, "当前Widget接口信息不在当天（已过期 不做处理）")
                }
            } catch (ex: Exception) {
                // Errors land here, such as a malformed avatar_rgb in Color.parseColor or an empty
                // user_name when reading its first character. The widget falls back to the image
                // panel, and stopping the service also removes its notification.
                ex.message?.let {
                    Log.d(TAG, it)
                }
                hideEatLikeView()
                stopService()
            }
        }
    }

    /**
     * Follows the same flow as the eat variant, but for litely_app_widget with the rl_, iv_ and
     * tv_ ids, falling back to the rl_fasting panel. Here TYPE_USER uses widget_cucumber, the same
     * drawable as TYPE_NOT_GOOD.
     */
    private fun updateWidgetWithResponse(
        body: WidgetResponse?,
        imgUrl: String,
        imageBucket: String
    ) {
        body?.let {
            try {
                val views = RemoteViews(
                    packageName,
                    R.layout.litely_app_widget
                )
                //创建一个 PendingIntent，此处将作为 onClick 响应点击事件。
                val uri: Uri = Uri.parse(
                    "https://www.weightapp.example?jumpUrl=circle&homeWidget&media_id=" + it.data.media_id +
                            "&update_at=" + it.data.updated_at + "&type=" + it.data.type
                )
                val activityPendingIntent = HomeWidgetLaunchIntent.getActivity<MainActivity>(
                    applicationContext, MainActivity::class.java, uri
                );
                Log.d(TAG, "===>" + uri)
                views.setOnClickPendingIntent(R.id.rl_like, activityPendingIntent)
                val updated_at = it.data.updated_at
                // The same millisecond rule applies as in the eat variant: a stale or
                // non-millisecond updated_at hides the like panel.
                if (DateUtils.isToday(updated_at)) {
                    Log.d(TAG, "当天Widget数据需要处理")
                    Log.d(TAG, "Widget接口状态：" + it.data.type)
                    if (TYPE_LIKE == it.data.type) {
                        views.setViewVisibility(R.id.rl_fasting, View.GONE)
                        views.setViewVisibility(R.id.rl_like, View.VISIBLE)
                        views.setImageViewResource(R.id.iv_info, R.drawable.widget_cucumber_2)
                        views.setTextViewText(R.id.tv_info, it.data.message)
                        updatesUserImg(views, imageBucket, it.data.user, imgUrl)
                        updateWidget(views)
                    } else if (TYPE_FASTING == it.data.type) {
                        views.setViewVisibility(R.id.rl_fasting, View.GONE)
                        views.setViewVisibility(R.id.rl_like, View.VISIBLE)
                        views.setImageViewResource(R.id.iv_info, R.drawable.widget_cucumber_2)
                        views.setTextViewText(R.id.tv_info, it.data.message)
                        updatesUserImg(views, imageBucket, it.data.user, imgUrl)
                        updateWidget(views)
                    } else if (TYPE_PERFECT == it.data.type) {
                        views.setViewVisibility(R.id.rl_fasting, View.GONE)
                        views.setViewVisibility(R.id.rl_like, View.VISIBLE)
                        views.setImageViewResource(R.id.iv_info, R.drawable.widget_cucumber_3)
                        views.setTextViewText(R.id.tv_info, it.data.message)
                        updatesUserImg(views, imageBucket, it.data.user, imgUrl)
                        updateWidget(views)
                    } else if (TYPE_OK == it.data.type) {
                        views.setViewVisibility(R.id.rl_fasting, View.GONE)
                        views.setViewVisibility(R.id.rl_like, View.VISIBLE)
                        views.setImageViewResource(R.id.iv_info, R.drawable.widget_cucumber_2)
                        views.setTextViewText(R.id.tv_info, it.data.message)
                        updatesUserImg(views, imageBucket, it.data.user, imgUrl)
                        updateWidget(views)
                    } else if (TYPE_NOT_GOOD == it.data.type) {
                        views.setViewVisibility(R.id.rl_fasting, View.GONE)
                        views.setViewVisibility(R.id.rl_like, View.VISIBLE)
                        views.setImageViewResource(R.id.iv_info, R.drawable.widget_cucumber)
                        views.setTextViewText(R.id.tv_info, it.data.message)
                        updatesUserImg(views, imageBucket, it.data.user, imgUrl)
                        updateWidget(views)
                    } else if (TYPE_USER == it.data.type) {
                        views.setViewVisibility(R.id.rl_fasting, View.GONE)
                        views.setViewVisibility(R.id.rl_like, View.VISIBLE)
                        views.setImageViewResource(R.id.iv_info, R.drawable.widget_cucumber)
                        views.setTextViewText(R.id.tv_info, it.data.message)
                        updatesUserImg(views, imageBucket, it.data.user, imgUrl)
                        updateWidget(views)
                    } else {
                        hideLikeView()
                        Log.d(TAG, "Widget接口信息当前状态是" + it.data.type + "不做解析处理")
                    }
                } else {
                    hideLikeView()
                    Log.d(TAG, "当前Widget接口信息不在当天（已过期 不做处理）")
                }
            } catch (ex: Exception) {
                ex.message?.let {
                    Log.d(TAG, it)
                }
                hideLikeView()
                stopService()
            }
        }
    }

    /**
     *  更新用户头像
     */
    private fun updatesUserImg(
        views: RemoteViews,
        imageBucket: String,
        data: User,
        imgUrl: String
    ) {
        // The Glide target writes the bitmap into iv_head of the views it was given and then
        // pushes those views to this component, so the text and visibility set earlier ride along
        // with it.
        val appWidgetComponentName =
            ComponentName(applicationContext, LitelyAppWidgetProvider::class.java)
        val target: AppWidgetTarget =
            object : AppWidgetTarget(applicationContext, R.id.iv_head, views, appWidgetComponentName) {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
                    super.onResourceReady(resource, transition)
                }
            }
        // For an empty avatar, it draws a 66x66 bitmap with a filled circle of radius 33 centred
        // at (33, 33), so the circle touches all four edges. The fill color is '#' + avatar_rgb;
        // for example, FF8800 gives #FF8800. The first character of user_name is shown over the
        // circle.
        if (data.avatar == "") {
            var mBitmap1 = Bitmap.createBitmap(66, 66, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(mBitmap1)
            val paint = Paint()
            paint.isAntiAlias = true
            paint.color = Color.parseColor("#" + data.avatar_rgb)
            canvas.drawCircle(33.0f, 33.0f, 33.0f, paint)
            views.setImageViewBitmap(R.id.iv_head, mBitmap1)
            views.setViewVisibility(R.id.tv_head, View.VISIBLE)
            views.setTextViewText(R.id.tv_head, data.user_name[0].toString())
        } else {
            // For a non-empty avatar, the initial is hidden. Glide loads the built URL scaled to
            // 66x66, crops it to a circle and delivers it through the target, with res_logo shown
            // while loading and on failure.
            views.setViewVisibility(R.id.tv_head, View.GONE)
            val base64ImgUrl = base64ImgUrl(imageBucket, data.avatar, imgUrl)
            Log.d(TAG, "base64ImgUrl===>" + base64ImgUrl)
            val options = RequestOptions()
                .override(66, 66).placeholder(R.drawable.res_logo).error(R.drawable.res_logo)
            Glide.with(applicationContext).asBitmap().load(base64ImgUrl).apply(options)
                .transform(CircleCrop()).into(target)
        }
    }

    /**
     *  更新高生高效用户头像
     */
    private fun updatesEatUserImg(
        views: RemoteViews,
        imageBucket: String,
        data: User,
        imgUrl: String
    ) {
        // Mirrors updatesUserImg for the e_iv_head and e_tv_head ids of the eat layout. Its target
        // also pushes to the LitelyAppWidgetProvider component.
        val appWidgetComponentName =
            ComponentName(applicationContext, LitelyAppWidgetProvider::class.java)
        val target: AppWidgetTarget =
            object :
                AppWidgetTarget(applicationContext, R.id.e_iv_head, views, appWidgetComponentName) {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap?>?
                ) {
                    super.onResourceReady(resource, transition)
                }
            }
        if (data.avatar == "") {
            var mBitmap1 = Bitmap.createBitmap(66, 66, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(mBitmap1)
            val paint = Paint()
            paint.isAntiAlias = true
            paint.color = Color.parseColor("#" + data.avatar_rgb)
            canvas.drawCircle(33.0f, 33.0f, 33.0f, paint)
            views.setImageViewBitmap(R.id.e_iv_head, mBitmap1)
            views.setViewVisibility(R.id.e_tv_head, View.VISIBLE)
            views.setTextViewText(R.id.e_tv_head, data.user_name[0].toString())
        } else {
            views.setViewVisibility(R.id.e_tv_head, View.GONE)
            val base64ImgUrl = base64ImgUrl(imageBucket, data.avatar, imgUrl)
            Log.d(TAG, "base64ImgUrl===>" + base64ImgUrl)
            val options = RequestOptions()
                .override(66, 66).placeholder(R.drawable.res_logo).error(R.drawable.res_logo)
            Glide.with(applicationContext).asBitmap().load(base64ImgUrl).apply(options)
                .transform(CircleCrop()).into(target)
        }
    }

    private fun base64ImgUrl(imageBucket: String, body: String, imgUrl: String): String {
        return try {
            val imagesObj = mapOf(
                "bucket" to imageBucket,
                "key" to body,
                "edits" to mapOf(
                    "resize" to mapOf(
                        "fit" to "outside",
                        "width" to 210,
                        "height" to 210
                    )
                )
            )
            // java.util.Base64 exists on Android only from API 26 (O); android.util.Base64 with
            // NO_WRAP gives the same text before it.
            val url = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Base64.getEncoder().encodeToString(AppJsonUtils.toJson(imagesObj).toByteArray())
            } else {
                android.util.Base64.encodeToString(AppJsonUtils.toJson(imagesObj).toByteArray(), android.util.Base64.NO_WRAP)
            }
            (if (imgUrl.endsWith("/")) imgUrl else "$imgUrl/") + url

        } catch (ex: Exception) {
            ex.toString()
        }
    }

    /**
     *  隐藏点赞视图
     */
    private fun hideLikeView() {
        // updateAppWidget replaces the widget's whole layout with this fresh one. Only these two
        // visibility changes apply; everything else, including the click handler, reverts to the
        // layout's defaults.
        val views = RemoteViews(
            packageName,
            R.layout.litely_app_widget
        )
        views.setViewVisibility(R.id.rl_like, View.GONE)
        views.setViewVisibility(R.id.rl_fasting, View.VISIBLE)
        updateWidget(views)
    }

    /**
     *  隐藏点赞视图
     */
    private fun hideEatLikeView() {
        // Does the same full replacement for the eat layout: the like area is hidden and e_iv_img
        // is shown.
        val views = RemoteViews(
            packageName,
            R.layout.eat_app_widget
        )
        views.setViewVisibility(R.id.e_rl_like, View.GONE)
        views.setViewVisibility(R.id.e_iv_img, View.VISIBLE)
        updateWidget(views)
    }

    /**
     *  更新widget
     */
    private fun updateWidget(views: RemoteViews) {
        // Calling updateAppWidget with a ComponentName replaces the views of every widget instance
        // of that provider. Both the litely and eat layouts are sent to the
        // LitelyAppWidgetProvider component.
        val appWidgetComponentName =
            ComponentName(applicationContext, LitelyAppWidgetProvider::class.java)
        val appWidgetManager = AppWidgetManager.getInstance(applicationContext);
        appWidgetManager.updateAppWidget(appWidgetComponentName, views)
        Log.d(TAG, "Service更新widget成功")
    }

    private fun stopService() {
        Log.d(TAG, "Service已停止")
        // Passing true removes the notification as the service leaves the foreground. Because
        // stopSelf then ends the service by its own choice, the system does not redeliver the last
        // intent.
        stopForeground(true)
        stopSelf(); // 停止当前服务
    }
}
