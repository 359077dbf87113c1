package com.garreria.probe

import android.app.Application
import com.garreria.probe.billing.BillingManager
import com.garreria.probe.core.Prefs
import com.garreria.probe.core.ServerClient

/** 应用入口：启动时校验会员状态，并在后台把后端下发的配置与数据拉到本地。 */
class ProbeApp : Application() {
    override fun onCreate() {
        super.onCreate()
        BillingManager.onAppStart(this)
        Thread {
            val prefs = Prefs(this)
            ServerClient.ensureConfigFresh(prefs)
            ServerClient.ensureFresh(prefs)
            ServerClient.ensurePersonasFresh(prefs)
            ServerClient.ensurePurposesFresh(prefs)
            ServerClient.ensureNotesFresh(prefs)
        }.start()
    }
}
