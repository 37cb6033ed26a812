/*
 * Fetches a widget status record over HTTP and renders it into one of two home-screen widget
 * layouts. sendHttp enqueues a Retrofit call, and the `fasting` flag routes the body either to the
 * `litely_app_widget` renderer or to the `eat_app_widget` renderer. Each renderer shows the like
 * panel only for a record dated today with a recognised type; otherwise it pushes the layout with
 * that panel hidden. The avatar is either a drawn coloured circle with an initial, or an image
 * that Glide loads later from a URL built from base64-encoded JSON. Network failures and rendering
 * exceptions stop the owning service, which is nullable and shared by every method.
 */
package lose.weight.together

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.AppWidgetTarget
import com.bumptech.glide.request.transition.Transition
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import java.util.Base64
import lose.weight.together.network.WidgetInfoService
import lose.weight.together.network.models.User
import lose.weight.together.network.models.WidgetResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Builds and pushes RemoteViews for the widgets of LitelyAppWidgetProvider; `service` is only used
 * to stop itself and may be null, in which case stopping does nothing.
 */
class WidgetRepository(context: Context,
                       private val service: WidgetService?) {

    private val TAG = "WidgetRepository"

    /**
     * The context is kept for the asynchronous callbacks and Glide loads, which run after the
     * constructor returns.
     */
    private val myContext = context

    /**
     * A null `fh` is sent as an empty string, and null `imgUrl` or `imageBucket` become empty
     * strings before rendering; `fasting` true selects the litely layout and false selects the eat
     * layout.
     */
    fun sendHttp(url: String?, fh: String?, tokens: String, imgUrl: String?, imageBucket: String?, fasting: Boolean) {
        Log.d(TAG, "Widget开始请求接口")
        // Asynchronous, as the service calls this on the main thread.
        WidgetInfoService.getWidgetApi(url).getWidgetApi(fh.orEmpty(), tokens)
            .enqueue(object : Callback<WidgetResponse> {
                // Retrofit on Android delivers this callback on the main thread. A null body, for
                // example from a non-2xx response, renders nothing and leaves the service running,
                // because both renderers start with `body?.let`.
                override fun onResponse(call: Call<WidgetResponse>, response: Response<WidgetResponse>) {
                    if (fasting) {
                        updateWidgetWithResponse(response.body(), imgUrl.orEmpty(), imageBucket.orEmpty())
                    } else {
                        updateEatWidgetWithResponse(response.body(), imgUrl.orEmpty(), imageBucket.orEmpty())
                    }
                }

                // Only transport-level failures arrive here; the widget keeps whatever it last
                // showed, and the service is stopped.
                override fun onFailure(call: Call<WidgetResponse>, t: Throwable) {
                    Log.d(TAG, "Widget接口请求失败：$t")
                    stopService()
                }
            })
    }

    /**
     * Eat-layout renderer, using the `e_`-prefixed view ids. Its flow is the same as
     * updateWidgetWithResponse, but the hidden state shows `e_iv_img` instead of `rl_fasting`.
     */
    private fun updateEatWidgetWithResponse(body: WidgetResponse?,
                                            imgUrl: String,
                                            imageBucket: String) {
        // Everything in the try, including the avatar helper, is covered by the catch below, so a
        // bad colour string or an empty user name ends in the hidden state and a stopped service.
        body?.let { response ->
            try {
                val views = RemoteViews(myContext.packageName, R.layout.eat_app_widget)
                // The deep link carries media_id, update_at and type as query parameters, so
                // MainActivity can tell which record was tapped.
                val data = Uri.parse("https://www.widget-app.example?jumpUrl=circle&homeWidget"
                        .plus("&media_id=${response.data.media_id}&update_at=${response.data.updated_at}&type=${response.data.type}"))
                // The click intent is attached only to the like panel, so a tap does nothing
                // useful while that panel is hidden.
                val pendingIntent: PendingIntent = HomeWidgetLaunchIntent.getActivity(myContext, MainActivity::class.java, data)
                views.setOnClickPendingIntent(R.id.e_rl_like, pendingIntent)
                // isToday reads `updated_at` as epoch milliseconds in the device time zone; a
                // value in seconds would fall in 1970 and always take the hidden branch.
                if (DateUtils.isToday(response.data.updated_at)) {
                    Log.d(TAG, "updateEatWidgetWithResponse当天Widget数据需要处理")
                    Log.d(TAG, "updateEatWidgetWithResponseWidget接口状态：${response.data.type}")
                    // Every known type shows the same panel and differs only in the drawable:
                    // LIKE, FASTING, OK and USER use variants 2, 2, 2 and 4, PERFECT uses 3, and
                    // NOT_GOOD uses the plain one.
                    when {
                        WidgetService.TYPE_LIKE == response.data.type -> {
                            views.setViewVisibility(R.id.e_iv_img, View.GONE)
                            views.setViewVisibility(R.id.e_rl_like, View.VISIBLE)
                            views.setImageViewResource(R.id.e_iv_info, R.drawable.widget_cucumber_2)
                            views.setTextViewText(R.id.e_tv_info, response.data.message)
                            // The avatar helper runs before updateWidget, so the colour-circle
                            // case is included in this push, while a Glide image arrives in a
                            // second push once loaded.
                            updatesEatUserImg(views, imageBucket, response.data.user, imgUrl)
                            this.updateWidget(views)
                        }
                        WidgetService.TYPE_FASTING == response.data.type -> {
                            views.setViewVisibility(R.id.e_iv_img, View.GONE)
                            views.setViewVisibility(R.id.e_rl_like, View.VISIBLE)
                            views.setImageViewResource(R.id.e_iv_info, R.drawable.widget_cucumber_2)
                            views.setTextViewText(R.id.e_tv_info, response.data.message)
                            updatesEatUserImg(views, imageBucket, response.data.user, imgUrl)
                            this.updateWidget(views)
                        }
                        WidgetService.TYPE_PERFECT == response.data.type -> {
                            views.setViewVisibility(R.id.e_iv_img, View.GONE)
                            views.setViewVisibility(R.id.e_rl_like, View.VISIBLE)
                            views.setImageViewResource(R.id.e_iv_info, R.drawable.widget_cucumber_3)
                            views.setTextViewText(R.id.e_tv_info, response.data.message)
                            updatesEatUserImg(views, imageBucket, response.data.user, imgUrl)
                            this.updateWidget(views)
                        }
                        WidgetService.TYPE_OK == response.data.type -> {
                            views.setViewVisibility(R.id.e_iv_img, View.GONE)
                            views.setViewVisibility(R.id.e_rl_like, View.VISIBLE)
                            views.setImageViewResource(R.id.e_iv_info, R.drawable.widget_cucumber_2)
                            views.setTextViewText(R.id.e_tv_info, response.data.message)
                            updatesEatUserImg(views, imageBucket, response.data.user, imgUrl)
                            this.updateWidget(views)
                        }
                        WidgetService.TYPE_NOT_GOOD == response.data.type -> {
                            views.setViewVisibility(R.id.e_iv_img, View.GONE)
                            views.setViewVisibility(R.id.e_rl_like, View.VISIBLE)
                            views.setImageViewResource(R.id.e_iv_info, R.drawable.widget_cucumber)
                            views.setTextViewText(R.id.e_tv_info, response.data.message)
                            updatesEatUserImg(views, imageBucket, response.data.user, imgUrl)
                            this.updateWidget(views)
                        }
                        WidgetService.TYPE_USER == response.data.type -> {
                            views.setViewVisibility(R.id.e_iv_img, View.GONE)
                            views.setViewVisibility(R.id.e_rl_like, View.VISIBLE)
                            views.setImageViewResource(R.id.e_iv_info, R.drawable.widget_cucumber_4)
                            views.setTextViewText(R.id.e_tv_info, response.data.message)
                            updatesEatUserImg(views, imageBucket, response.data.user, imgUrl)
                            this.updateWidget(views)
                        }
                        else -> {
                            // An unknown type is handled like a stale record, so a new server type
                            // renders as the hidden state rather than as a blank panel.
                            hideEatLikeView()
                            Log.d(TAG, "Widget接口信息当前状态是${response.data.type}不做解析处理")
                        }
                    }
                } else {
                    hideEatLikeView()
                    Log.d(TAG, "当前Widget接口信息不在当天（已过期 不做处理）")
                }
            } catch (e: Exception) {
                // The message can be null, for example for some runtime exceptions, in which case
                // nothing is logged before recovery.
                e.message?.let { Log.d(TAG, it) }
                hideEatLikeView()
                stopService()
            }
        }
    }

    /**
     * Litely-layout renderer: it shows `rl_like` and hides `rl_fasting` for today's recognised
     * types, and otherwise falls back to hideLikeView.
     */
    private fun updateWidgetWithResponse(body: WidgetResponse?,
                                         imgUrl: String,
                                         imageBucket: String) {
        body?.let { response ->
            try {
                val views = RemoteViews(myContext.packageName, R.layout.litely_app_widget)
                // The same deep link as in the eat renderer, so both layouts open MainActivity
                // with identical parameters.
                val data = Uri.parse("https://www.widget-app.example?jumpUrl=circle&homeWidget"
                        .plus("&media_id=${response.data.media_id}&update_at=${response.data.updated_at}&type=${response.data.type}"))
                val pendingIntent: PendingIntent = HomeWidgetLaunchIntent.getActivity(myContext, MainActivity::class.java, data)
                Log.d(TAG, "===>$data")
                views.setOnClickPendingIntent(R.id.rl_like, pendingIntent)
                // The same millisecond "today" rule as the eat renderer; a record from yesterday
                // at 23:59 is already treated as expired.
                if (DateUtils.isToday(response.data.updated_at)) {
                    Log.d(TAG, "当天Widget数据需要处理")
                    Log.d(TAG, "Widget接口状态：${response.data.type}")
                    when {
                        WidgetService.TYPE_LIKE == response.data.type -> {
                            views.setViewVisibility(R.id.rl_fasting, View.GONE)
                            views.setViewVisibility(R.id.rl_like, View.VISIBLE)
                            views.setImageViewResource(R.id.iv_info, R.drawable.widget_cucumber_2)
                            views.setTextViewText(R.id.tv_info, response.data.message)
                            updatesUserImg(views, imageBucket, response.data.user, imgUrl)
                            this.updateWidget(views)
                        }
                        WidgetService.TYPE_FASTING == response.data.type -> {
                            views.setViewVisibility(R.id.rl_fasting, View.GONE)
                            views.setViewVisibility(R.id.rl_like, View.VISIBLE)
                            views.setImageViewResource(R.id.iv_info, R.drawable.widget_cucumber_2)
                            views.setTextViewText(R.id.tv_info, response.data.message)
                            updatesUserImg(views, imageBucket, response.data.user, imgUrl)
                            this.updateWidget(views)
                        }
                        WidgetService.TYPE_PERFECT == response.data.type -> {
                            views.setViewVisibility(R.id.rl_fasting, View.GONE)
                            views.setViewVisibility(R.id.rl_like, View.VISIBLE)
                            views.setImageViewResource(R.id.iv_info, R.drawable.widget_cucumber_3)
                            views.setTextViewText(R.id.tv_info, response.data.message)
                            updatesUserImg(views, imageBucket, response.data.user, imgUrl)
                            this.updateWidget(views)
                        }
                        WidgetService.TYPE_OK == response.data.type -> {
                            views.setViewVisibility(R.id.rl_fasting, View.GONE)
                            views.setViewVisibility(R.id.rl_like, View.VISIBLE)
                            views.setImageViewResource(R.id.iv_info, R.drawable.widget_cucumber_2)
                            views.setTextViewText(R.id.tv_info, response.data.message)
                            updatesUserImg(views, imageBucket, response.data.user, imgUrl)
                            this.updateWidget(views)
                        }
                        WidgetService.TYPE_NOT_GOOD == response.data.type -> {
                            views.setViewVisibility(R.id.rl_fasting, View.GONE)
                            views.setViewVisibility(R.id.rl_like, View.VISIBLE)
                            views.setImageViewResource(R.id.iv_info, R.drawable.widget_cucumber)
                            views.setTextViewText(R.id.tv_info, response.data.message)
                            updatesUserImg(views, imageBucket, response.data.user, imgUrl)
                            this.updateWidget(views)
                        }
                        WidgetService.TYPE_USER == response.data.type -> {
                            views.setViewVisibility(R.id.rl_fasting, View.GONE)
                            views.setViewVisibility(R.id.rl_like, View.VISIBLE)
                            views.setImageViewResource(R.id.iv_info, R.drawable.widget_cucumber_4)
                            views.setTextViewText(R.id.tv_info, response.data.message)
                            updatesUserImg(views, imageBucket, response.data.user, imgUrl)
                            this.updateWidget(views)
                        }
                        else -> {
                            // This pushes a fresh layout, so the click intent created above is not
                            // attached in this state.
                            hideLikeView()
                            Log.d(TAG, "Widget接口信息当前状态是${response.data.type}不做解析处理")
                        }
                    }
                } else {
                    hideLikeView()
                    Log.d(TAG, "当前Widget接口信息不在当天（已过期 不做处理）")
                }
            } catch (e: Exception) {
                // Errors thrown after a partial push still end in the hidden state, because
                // hideLikeView builds new views from scratch.
                e.message?.let { Log.d(TAG, it) }
                hideLikeView()
                stopService()
            }
        }
    }

    /**
     * Fills `iv_head` and `tv_head` in the given views. An empty avatar string draws a local
     * placeholder; anything else starts an asynchronous Glide load that pushes the views again
     * when ready.
     */
    @SuppressLint("SetTextI18n")
    private fun updatesUserImg(views: RemoteViews,
                               imageBucket: String,
                               user: User,
                               imgUrl: String) {
        val appWidgetComponentName = ComponentName(myContext, LitelyAppWidgetProvider::class.java)
        // AppWidgetTarget applies the loaded bitmap to `iv_head` in these same RemoteViews and
        // updates every widget of the component, so it must share the views that updateWidget
        // pushes.
        val appWidgetTarget = object : AppWidgetTarget(myContext,
            R.id.iv_head,
            views,
            appWidgetComponentName) {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                super.onResourceReady(resource, transition)
            }
        }
        // An avatar that is exactly the empty string counts as having no image; any other value,
        // even whitespace, goes to the remote URL path.
        if (user.avatar == "") {
            // A 66×66 bitmap with a circle of radius 33 centred at (33, 33) fills the square edge
            // to edge, matching the 66×66 size requested from Glide.
            val bitmap = Bitmap.createBitmap(66, 66, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint()
            paint.isAntiAlias = true
            // `avatar_rgb` must be hex without the hash, for example `FF8800`, which becomes
            // `#FF8800`; an invalid value throws IllegalArgumentException into the caller's catch.
            paint.color = Color.parseColor("#${user.avatar_rgb}")
            canvas.drawCircle(33f, 33f, 33f, paint)
            views.setImageViewBitmap(R.id.iv_head, bitmap)
            views.setViewVisibility(R.id.tv_head, View.VISIBLE)
            // The first character of the user name is the initial drawn over the circle; an empty
            // name throws here and is caught by the caller.
            views.setTextViewText(R.id.tv_head, user.user_name[0].toString())
        } else {
            // The initial is hidden so that only the loaded image or the `res_logo` placeholder is
            // visible.
            views.setViewVisibility(R.id.tv_head, View.GONE)
            val s = base64ImgUrl(imageBucket, user.avatar, imgUrl)
            Log.d(TAG, "base64ImgUrl===>$s")
            // override(66, 66) limits the decoded bitmap size, which keeps the RemoteViews payload
            // small when it is sent to the launcher.
            val options = RequestOptions()
                .override(66, 66)
                .placeholder(R.drawable.res_logo)
                .error(R.drawable.res_logo)
            Glide.with(myContext)
                .asBitmap()
                .load(s)
                .apply(options)
                .transform(CircleCrop())
                .into(appWidgetTarget)
        }
    }

    /**
     * The same avatar logic as updatesUserImg, written against `e_iv_head` and `e_tv_head`; its
     * target and pushes also address LitelyAppWidgetProvider.
     */
    @SuppressLint("SetTextI18n")
    private fun updatesEatUserImg(views: RemoteViews,
                                  imageBucket: String,
                                  user: User,
                                  imgUrl: String) {
        val appWidgetComponentName = ComponentName(myContext, LitelyAppWidgetProvider::class.java)
        val appWidgetTarget = object : AppWidgetTarget(myContext,
            R.id.e_iv_head, views, appWidgetComponentName) {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                super.onResourceReady(resource, transition)
            }
        }
        // As in updatesUserImg, only an exactly empty avatar uses the drawn circle and initial.
        if (user.avatar == "") {
            val bitmap = Bitmap.createBitmap(66, 66, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint()
            paint.isAntiAlias = true
            paint.color = Color.parseColor("#${user.avatar_rgb}")
            canvas.drawCircle(33f, 33f, 33f, paint)
            views.setImageViewBitmap(R.id.e_iv_head, bitmap)
            views.setViewVisibility(R.id.e_tv_head, View.VISIBLE)
            views.setTextViewText(R.id.e_tv_head, user.user_name[0].toString())
        } else {
            views.setViewVisibility(R.id.e_tv_head, View.GONE)
            val s = base64ImgUrl(imageBucket, user.avatar, imgUrl)
            Log.d(TAG, "base64ImgUrl===>$s")
            val options = RequestOptions()
                .override(66, 66)
                .placeholder(R.drawable.res_logo)
                .error(R.drawable.res_logo)
            Glide.with(myContext)
                .asBitmap()
                .load(s)
                .apply(options)
                .transform(CircleCrop())
                .into(appWidgetTarget)
        }
    }

    /**
     * Builds an image-service URL by base64-encoding a JSON edit request and appending it as the
     * last path segment of `imgUrl`.
     */
    private fun base64ImgUrl(imageBucket: String, body: String, imgUrl: String): String {
        //base64EnCode
        try {
            // The JSON asks for a 210×210 resize with fit "outside". With bucket `b` and key
            // `a.jpg` it serialises to roughly
            // `{"bucket":"b","key":"a.jpg","edits":{"resize":{"fit":"outside","width":210,"height":210}}}`,
            // with key order as produced by AppJsonUtils.
            val map = mapOf("bucket" to imageBucket,
                "key" to body, "edits" to mapOf("resize" to mapOf("fit" to "outside", "width" to 210, "height" to 210)))
            // java.util.Base64 exists only from API 26. Older devices use android.util.Base64 with
            // NO_WRAP, so both paths give standard base64 without line breaks.
            val str = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String(Base64.getEncoder().encode(AppJsonUtils.toJson(map).toByteArray()))
            } else {
                android.util.Base64.encodeToString(AppJsonUtils.toJson(map).toByteArray(), android.util.Base64.NO_WRAP)
            }
            return if (imgUrl.endsWith("/")) imgUrl.plus(str) else imgUrl.plus("/").plus(str)
        } catch (e: Exception) {
            return e.toString()
        }
    }

    /**
     * Pushes the litely layout with the like panel hidden and the fasting panel shown.
     * updateAppWidget replaces the whole view tree, so any text or intent set on earlier views is
     * lost.
     */
    private fun hideLikeView() {
        val views = RemoteViews(myContext.packageName, R.layout.litely_app_widget)
        views.setViewVisibility(R.id.rl_like, View.GONE)
        views.setViewVisibility(R.id.rl_fasting, View.VISIBLE)
        this.updateWidget(views)
    }

    /**
     * The eat-layout counterpart of hideLikeView: it hides `e_rl_like`, shows `e_iv_img`, and also
     * starts from a fresh layout.
     */
    private fun hideEatLikeView() {
        val views = RemoteViews(myContext.packageName, R.layout.eat_app_widget)
        views.setViewVisibility(R.id.e_rl_like, View.GONE)
        views.setViewVisibility(R.id.e_iv_img, View.VISIBLE)
        this.updateWidget(views)
    }

    /**
     * Every push in this class, whichever layout it carries, goes to all widget instances
     * registered under LitelyAppWidgetProvider.
     */
    private fun updateWidget(views: RemoteViews) {
        val appWidgetComponentName = ComponentName(myContext, LitelyAppWidgetProvider::class.java)
        // This is a full replacement rather than partiallyUpdateAppWidget, so the last push wins.
        // A Glide target that finishes after a hide call therefore pushes the earlier like-panel
        // views again.
        AppWidgetManager.getInstance(myContext).updateAppWidget(appWidgetComponentName, views)
        Log.d(TAG, "Service更新widget成功")
    }

    /**
     * Ends the owning service; it is called only on network failure or a rendering exception, not
     * after a successful render.
     */
    private fun stopService(){
        Log.d(TAG, "Service已停止")
        // stopForeground(true) also removes the service's notification before stopSelf ends the
        // service; with a null service both calls are skipped.
        service?.stopForeground(true)
        service?.stopSelf()
    }
}
