/*
 * Runs the launch sequence: it starts a Remote Config fetch, gets the billing instance and loads a
 * jingle into a one-stream SoundPool. Once the sound has loaded it plays, and 750 ms later a
 * runnable starts checking billing every 25 ms. When billing reports done, the active Remote
 * Config values are copied into ChineseContract.remoteConfigSettings and MainActivity is started.
 * onDestroy stops the checks and frees the SoundPool.
 */
package jp.co.pelnevik.kingofchinese

import android.content.Intent
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

class SplashActivity : AppCompatActivity(){
    private lateinit var remoteConfig : FirebaseRemoteConfig
    lateinit var soundPool: SoundPool
    private var done=false
    var sound_hanauta=0
    val handler= Handler()
    /**
     * Does nothing; it gives onDestroy a runnable to remove even if the sound never finished
     * loading and the checking runnable was never created.
     */
    var runnable: Runnable = object : Runnable {
        override fun run() {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        done = false

        remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        // Nothing waits for this fetch, so values read later come from whatever config is active
        // at that moment, which is the XML defaults until a fetch has been activated.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener {
            }
        ControllerBilling(this).getInstance()

        // SoundPoolインスタンス作成
        val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()
        soundPool = SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(1).build()

        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("extra_main","0000")
        soundPool.setOnLoadCompleteListener { soundPool, _, _ ->
            // poll until billing setup is done, then apply remote config and start the main screen
            runnable = object : Runnable {
                override fun run() {
                    if (ControllerBilling(this@SplashActivity).getInstance().isDone) {
                        val jsonNums = remoteConfig.getString("perapera_chinese_continuous_daily_bonus_ticket_count")
                        val gson = GsonBuilder().create()
                        val type = object : TypeToken<Array<Int>>() {}.type
                        // This key holds a JSON integer array, so a value such as [1,2,3] becomes
                        // an Array<Int> with three entries.
                        val myConfigs = gson.fromJson<Array<Int>>(jsonNums, type)
                        ChineseContract.remoteConfigSettings = ChineseContract.RemoteConfigSetting(myConfigs,
                            remoteConfig.getLong("perapera_chinese_add_pronunciation_count").toInt(),
                            remoteConfig.getLong("perapera_chinese_reward_sending_ticket_count").toInt(),
                            remoteConfig.getLong("perapera_chinese_daily_bonus_ticket_count").toInt(),
                            remoteConfig.getLong("perapera_chinese_daily_pronunciation_count").toInt(),
                            remoteConfig.getLong("perapera_chinese_first_launch_up_ticket_count").toInt(),
                            remoteConfig.getLong("perapera_chinese_clear_bonus_ticket_count").toInt(),
                            remoteConfig.getLong("perapera_chinese_ticket_recovery_time_interval"),
                            remoteConfig.getLong("perapera_chinese_ticket_max_count").toInt())

                        startActivity(intent)
                    }else {
                        // Billing is not done yet, so check again in 25 ms; billing that finishes
                        // 100 ms after the first check is seen on about the fourth retry.
                        handler.postDelayed(runnable, 25)
                    }
                }
            }
            // The first check comes 750 ms after loading, so the main screen opens no sooner than
            // 750 ms after the jingle starts.
            handler.postDelayed(runnable,750)
            soundPool.play(sound_hanauta, soundVolume * 0.35f, soundVolume * 0.35f, 0, 0, 1.0f)//1は通常の再生。2にすれば二倍速で再生
        }
        // サウンドをロードすし再生準備完了を待つ
        sound_hanauta = soundPool.load(this, R.raw.hanauta, 1)

        // Series data is fetched only while the set is empty, so a later launch in the same
        // process reuses it.
        if(ChineseContract.seriesSet.size <=0){
            ChineseContract.getSeriesData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A splash left before billing is set up polls no more, and its sound is freed.
        handler.removeCallbacks(runnable)
        soundPool.release()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val intent = Intent(this, SplashActivity::class.java)
        // After a restore, the splash relaunches itself with CLEAR_TOP, so the startup sequence
        // runs again from onCreate.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }
}
