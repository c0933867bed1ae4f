/*
 * Initializes Adjust in the production environment when the application is created, and registers
 * lifecycle callbacks that forward each activity's resume and pause to Adjust.
 */
package jp.co.pelnevik.kingofchinese

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig

class GlobalApplication: Application() {
    override fun onCreate() {
        super.onCreate()

        val config = AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", "production")
        Adjust.onCreate(config)

        //Adjustのセッション計測のため，Activityのライフサイクルを通知する
        registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
    }
    companion object {
        /**
         * Only resume and pause are forwarded. The other lifecycle callbacks do nothing.
         */
        class AdjustLifecycleCallbacks: Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
                Adjust.onPause()
            }
            override fun onActivityResumed(activity: Activity) {
                Adjust.onResume()
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
        }
    }
}
