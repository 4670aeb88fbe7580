package online.meldafen.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Реакция на перезагрузку телефона и обновление пакета.
 *
 * ПОКА ОТКЛЮЧЕНО: headless-восстановление сессии после холодного boot не
 * реализовано, поэтому [ArcaryForegroundService] из ресивера не стартуем —
 * только логируем.
 */
class ArcaryBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or missing action returns without logging.
        val action = intent?.action ?: return
        // Only boot completion and replacement of this app's own package are handled; every other
        // action returns.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        // Пока без FGS из ресивера — см. HEADLESS_RESUME_SUPPORTED ниже.
        if (!ArcaryForegroundService.isEnabled(context)) {
            Log.i(TAG, "boot: foreground-socket disabled — не стартуем")
            return
        }
        // Even when enabled, nothing is started; this branch only logs.
        Log.i(TAG, "boot: headless-resume ещё не реализован — FGS из boot не стартуем")
    }

    companion object {
        private const val TAG = "ArcaryBootReceiver"
        // Снять, когда появится headless-resume после холодного boot.
        private const val HEADLESS_RESUME_SUPPORTED = false
    }
}
