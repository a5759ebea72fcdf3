package cloud.miridex.lume

import android.app.Application

/**
 * onCreate only runs if this class is declared as the application in the manifest.
 */
class LumeApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Installed before any Activity exists. See CrashReport.kt.
        CrashReport.installer(this)
    }
}
