/*
 * Reads saved widget settings from the "HomeWidgetPreferences" shared preferences in a WorkManager
 * coroutine job and passes them to WidgetRepository.sendHttp. The request is sent only when both a
 * token and a parsed "fasting" flag are present. Reading, parsing and sending all happen inside
 * one try block, so any exception is only logged.
 */
package lose.weight.together.work

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import lose.weight.together.AppJsonUtils
import lose.weight.together.WidgetRepository

class BackupWorker(
    private val context: Context,
    private val workerParameters: WorkerParameters
) : CoroutineWorker(context, workerParameters) {

    companion object {
        const val WORK_NAME = "lose.weight.together.BackupWorker"

        private const val TAG = "BackupWorker"
    }

    override suspend fun doWork(): Result {
        Log.d(TAG, "《================Worker启动成功===============》")
        Log.d(TAG, "《===============${workerParameters.tags}===============》")

        try {
            Log.d(TAG, "《================Worker开始运行===============》")
            val data = context.getSharedPreferences(
                "HomeWidgetPreferences",
                Context.MODE_PRIVATE
            )
            val token = data.getString("token", null)
            val url = data.getString("url", "")
            val fh = data.getString("fh", "")
            val imgUrl = data.getString("imgUrl", "")
            val imageBucket = data.getString("image_bucket", "")
            // A missing or non-boolean "fasting" entry throws and is logged below
            val isFasting = data.getString("litelyData", null)?.let {
                AppJsonUtils.fromJson(it)["fasting"] as Boolean
            }

            // When no "litelyData" entry is stored, the flag is null and nothing is sent.
            if (isFasting != null) {

                token?.let {
                    val repository = WidgetRepository(
                        context,
                        null
                    )
                    repository.sendHttp(url, fh, it, imgUrl, imageBucket, isFasting)
                }

            }

        } catch (e: Exception) {
            Log.d(TAG, "《================Worker运行失败：$e===============》")
        }

        // Returning success even after a caught failure means WorkManager treats the run as
        // finished and does not retry it.
        return Result.success()
    }
}
