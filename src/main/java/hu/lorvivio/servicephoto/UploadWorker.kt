package hu.lorvivio.servicephoto

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Háttérfeltöltés: amíg a sorban marad tétel, a WorkManager újrapróbálja. */
class UploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        if (UploadQueue.get(applicationContext).processAll()) Result.retry() else Result.success()
}
