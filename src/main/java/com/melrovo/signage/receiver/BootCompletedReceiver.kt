/*
 * Starts the signage server and opens the main activity after the device boots. Only the
 * boot-completed and quick-boot actions are handled. The auto-start setting is read on an IO
 * coroutine, and goAsync keeps the broadcast alive until that work ends.
 */
package com.melrovo.signage.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.melrovo.signage.MainActivity
import com.melrovo.signage.SignageApplication
import com.melrovo.signage.server.SignageServerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != "android.intent.action.QUICKBOOT_POWERON"
        ) {
            return
        }

        // goAsync lets the coroutine outlive onReceive; the finally block calls finish even if
        // reading settings throws, so the broadcast is always released.
        val pending = goAsync()
        val app = context.applicationContext as? SignageApplication
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val repository = app?.repository
                // Without stored settings the server starts by default
                val startServer = when {
                    app == null || repository == null -> true
                    else -> repository.getSettings().autoStartOnBoot
                }

                if (startServer) {
                    SignageServerService.start(context.applicationContext)
                    val launchIntent = Intent(context.applicationContext, MainActivity::class.java).apply {
                        // NEW_TASK is needed because the activity is started from a non-activity
                        // context.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    context.applicationContext.startActivity(launchIntent)
                }
            } finally {
                pending.finish()
            }
        }
    }
}
