/*
 * Fills in and wires up the settings screen. The host first inflates this fragment, then calls
 * setSettingFragment with the stored user setting, which resets the scroll position, shows the
 * plan state, loads the switches and sliders, and attaches their listeners. Each change builds a
 * new UserSetting from the current one with one field replaced and hands it to the host through
 * ListenerMain.MyListener; slider releases also report the current rate and volume. Link rows open
 * external pages, the purchase screen, a mail composer or a dialog, and onPause dismisses the last
 * dialog if it is still showing.
 */
package jp.co.pelnevik.kingofchinese

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import kotlin.math.log
import kotlin.math.pow

class MainSettingFragment : Fragment() {

    /**
     * Set only in setSettingFragment; until then every listenerMain?. call is a no-op.
     */
    var listenerMain : ListenerMain.MyListener? = null
    /**
     * Replaced by each listener with a new object, so it always holds the latest choices; reading
     * it before setSettingFragment throws UninitializedPropertyAccessException.
     */
    lateinit var userSetting: ChineseContract.UserSetting
    var handler: Handler = Handler()
    /**
     * Empty placeholder, replaced in setSettingFragment by the runnable that reports loaded cards.
     */
    var runnable: Runnable = Runnable{

    }

    /**
     * Live slider values, kept separately from userSetting so onProgressChanged can update them on
     * every tick while saving waits for the bar to be released.
     */
    var rate = 1.0f
    var volume = 0.5f

    /**
     * Placeholder so onPause always has an object to check; the rule and license rows replace it
     * with the dialog they show.
     */
    var myDialog = DialogFragment()

    //LayoutInflaterはレイアウトフォルダーに格納されたxmlファイルをビューに反映させるためのクラス
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        //tag_main_settingのフラグメントを非表示にする
        // Unlike commit(), this does not throw if the activity state has already been saved.
        fragmentManager?.beginTransaction()?.hide(
            fragmentManager?.findFragmentByTag("tag_main_setting")!!)?.commitAllowingStateLoss()

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    /**
     * Needs the fragment's view to exist (requireView throws otherwise) and a context that
     * implements ListenerMain.MyListener (the cast throws ClassCastException otherwise). Each call
     * attaches new listeners, which replace the earlier ones.
     */
    fun setSettingFragment(userSetting: ChineseContract.UserSetting, context: Context) {
        //scrollviewを一番上に戻す
        val settingScroll: ScrollView = requireView().findViewById(R.id.setting_scroll)
        // Smooth scrolling is turned off so fullScroll jumps straight to the top instead of
        // animating, then turned back on for the user's own scrolling.
        settingScroll.isSmoothScrollingEnabled = false
        settingScroll.fullScroll(ScrollView.FOCUS_UP)
        settingScroll.isSmoothScrollingEnabled = true

        this.listenerMain = (context as ListenerMain.MyListener)

        this.userSetting = userSetting
        // Each slider speaks with the other's stored value until that one is dragged too.
        rate = userSetting.pronounceRate
        volume = userSetting.volume

        // When purchased, the label reads 特訓プラン and the registration row and bar are hidden;
        // otherwise the label reads 無料プラン and both are shown again. Both branches set all three
        // views, so a repeat call can switch between states.
        if(ControllerBilling(context).getInstance().isPurchased) {
            requireView().findViewById<TextView>(R.id.setting_subscription).text = "特訓プラン"
            requireView().findViewById<LinearLayout>(R.id.setting_subscription_registration).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.setting_subscription_bar).visibility = View.GONE
        }
        else {
            requireView().findViewById<TextView>(R.id.setting_subscription).text = "無料プラン"
            requireView().findViewById<LinearLayout>(R.id.setting_subscription_registration).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.setting_subscription_bar).visibility = View.VISIBLE
        }


        // On a repeat call, the switch listeners from the earlier call are still attached here, so
        // setting a different value runs them.
        requireView().findViewById<Switch>(R.id.setting_notification_daily).isChecked = this.userSetting.doNotificateDaily
        requireView().findViewById<Switch>(R.id.setting_notification_fullticket).isChecked = this.userSetting.doNotificateFullTicket
        requireView().findViewById<Switch>(R.id.setting_play_se).isChecked = this.userSetting.doPlaySE
        // Maps a rate to a 0–100 bar on a base-2 log scale: progress = (log2(rate) + 1) * 50. For
        // example, rate 0.5 gives 0, 1.0 gives 50 and 2.0 gives 100; 1.5 gives 79.2, which
        // truncates to 79.
        requireView().findViewById<SeekBar>(R.id.setting_pronrate).setProgress(((log(this.userSetting.pronounceRate, 2.0f) + 1) * 50).toInt())
        // Volume is stored as 0.0–1.0 and shown as 0–100, so 0.5 becomes 50.
        requireView().findViewById<SeekBar>(R.id.setting_volume).setProgress((this.userSetting.volume * 100).toInt())
        requireView().findViewById<TextView>(R.id.setting_version).text = "1.4"

        // The setProgress calls above run before these listeners are attached, so they do not
        // change rate or volume; both keep the stored values until the user drags a bar.
        requireView().findViewById<SeekBar>(R.id.setting_pronrate).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekbar: SeekBar?, progress: Int, fromuser: Boolean) {
                // Inverse of the mapping used for setProgress: rate = 2^(progress/50 − 1). For
                // example, 75 gives about 1.414, and 79 gives about 1.495, so a stored 1.5 comes
                // back slightly lower after a drag.
                rate = 2.0.pow((progress / 50.0f - 1.0f).toDouble()).toFloat()
            }

            override fun onStartTrackingTouch(seekbar: SeekBar?) {
            }
            override fun onStopTrackingTouch(seekbar: SeekBar?) {
                listenerMain?.onChangedSound(rate, volume)

                // Only the rate is replaced here; the other fields are copied from the current
                // setting.
                val current = this@MainSettingFragment.userSetting
                this@MainSettingFragment.userSetting = ChineseContract.UserSetting(current.doNotificateDaily, current.doNotificateFullTicket, current.doPlaySE, rate, current.volume)
                listenerMain?.onChangedUserSetting(this@MainSettingFragment.userSetting)
            }
        })

        requireView().findViewById<SeekBar>(R.id.setting_volume).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekbar: SeekBar?, progress: Int, fromuser: Boolean) {
                // Linear mapping, so progress 30 gives volume 0.3.
                volume = progress / 100.0f
            }

            override fun onStartTrackingTouch(seekbar: SeekBar?) {
            }
            override fun onStopTrackingTouch(seekbar: SeekBar?) {
                // Unlike the rate bar, this one saves the setting before it reports the sound
                // change.
                val current = this@MainSettingFragment.userSetting
                this@MainSettingFragment.userSetting = ChineseContract.UserSetting(current.doNotificateDaily, current.doNotificateFullTicket, current.doPlaySE, current.pronounceRate, volume)
                listenerMain?.onChangedUserSetting(this@MainSettingFragment.userSetting)

                listenerMain?.onChangedSound(rate, volume)
            }
        })

        // Each of the three switches rebuilds the setting with only its own flag replaced and
        // reports it at once, on every toggle.
        requireView().findViewById<Switch>(R.id.setting_notification_daily).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, value: Boolean) {
                val current = this@MainSettingFragment.userSetting
                this@MainSettingFragment.userSetting = ChineseContract.UserSetting(value, current.doNotificateFullTicket, current.doPlaySE, current.pronounceRate, current.volume)
                listenerMain?.onChangedUserSetting(this@MainSettingFragment.userSetting)
            }
        })

        requireView().findViewById<Switch>(R.id.setting_notification_fullticket).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, value: Boolean) {
                val current = this@MainSettingFragment.userSetting
                this@MainSettingFragment.userSetting = ChineseContract.UserSetting(current.doNotificateDaily, value, current.doPlaySE, current.pronounceRate, current.volume)
                listenerMain?.onChangedUserSetting(this@MainSettingFragment.userSetting)
            }
        })

        requireView().findViewById<Switch>(R.id.setting_play_se).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, value: Boolean) {
                val current = this@MainSettingFragment.userSetting
                this@MainSettingFragment.userSetting = ChineseContract.UserSetting(current.doNotificateDaily, current.doNotificateFullTicket, value, current.pronounceRate, current.volume)
                listenerMain?.onChangedUserSetting(this@MainSettingFragment.userSetting)
            }
        })

        //リスナーを作成
        setClickListener(context)

        //250ms後にカード読み込み完了を通知する
        runnable = Runnable {
            // Posted on every setSettingFragment call; a runnable posted by an earlier call is not
            // removed.
            listenerMain?.onLoadedCards()
        }
        handler.postDelayed(runnable, 250L)
    }

    fun setClickListener(context: Context){
        // Opens a help page in whatever app handles the link; if no app can handle it, a short
        // Toast explains that no app was found.
        requireView().findViewById<LinearLayout>(R.id.setting_cancelling).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                try {
                    val intent= Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid&hl=ja"))
                    startActivity(intent)
                }
                catch (e: ActivityNotFoundException){
                    Toast.makeText(context, "移動しようとしているページを開くためのアプリが見つかりません。", Toast.LENGTH_SHORT).show()
                }
            }
        })

        // Starts the in-app purchase screen with an explicit intent; unlike the link rows, this
        // call is not inside a try.
        requireView().findViewById<LinearLayout>(R.id.setting_subscription_registration).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(context, BillingActivity::class.java)
                startActivity(intent)
            }
        })

        requireView().findViewById<LinearLayout>(R.id.setting_review).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                try {
                    val intent= Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.co.pelnevik.kingofchinese"))
                    startActivity(intent)

                    // Runs only if startActivity returned, because an ActivityNotFoundException
                    // jumps to the catch first.
                    ControllerTicket(context).getInstance().reviewNonRewardTicket()
                }
                catch (e: ActivityNotFoundException){
                    Toast.makeText(context, "移動しようとしているページを開くためのアプリが見つかりません。", Toast.LENGTH_SHORT).show()
                }
            }
        })

        requireView().findViewById<LinearLayout>(R.id.setting_contact).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                try {
                    // The body starts with blank lines for the user's message, then a line asking
                    // the user not to delete what follows it, then the app version, the OS release
                    // and the device name.
                    fun deviceInfoStr(): String{
                        return "\n\n\n\n\n\n\n\n\n\n" + "---こ" + "こ" + "から" + "下" + "は" + "消" + "さ" + "な" + "い" + "で" + "く" + "だ" + "さ" + "い---\n" +
                                "App ver：1.4\n" +
                                "OS：Android " + Build.VERSION.RELEASE + "\n" +
                                "Device：" + Build.DEVICE + "\n"
                    }
                    // ACTION_SENDTO with a mailto URI restricts the chooser to apps that handle
                    // mail.
                    val intent: Intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"))
                    intent.putExtra(Intent.EXTRA_SUBJECT, "中国語の王様(A)について")
                    intent.putExtra(Intent.EXTRA_TEXT, deviceInfoStr())
                    startActivity(intent)
                }
                catch (e: ActivityNotFoundException){
                    Toast.makeText(context, "移動しようとしているページを開くためのアプリが見つかりません。", Toast.LENGTH_SHORT).show()
                }
            }
        })

        requireView().findViewById<LinearLayout>(R.id.setting_rule).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Reassigning myDialog keeps a reference to the newest dialog so onPause can close
                // it; the tag passed to show tells this dialog apart in the fragment manager.
                myDialog = DialogFragment(30)
                myDialog.show(fragmentManager!!, "display_rule_dialog")
            }
        })

        requireView().findViewById<LinearLayout>(R.id.setting_license).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                myDialog = DialogFragment(31)
                myDialog.show(fragmentManager!!, "license_dialog")
            }
        })

        requireView().findViewById<LinearLayout>(R.id.setting_volume_inquiry).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                try {
                    val intent= Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/accessibility/android/answer/6006983?hl=ja"))
                    startActivity(intent)
                }
                catch (e: ActivityNotFoundException){
                    Toast.makeText(context, "移動しようとしているページを開くためのアプリが見つかりません。", Toast.LENGTH_SHORT).show()
                }
            }
        })

    }

    override fun onPause() {
        super.onPause()

        // dialog stays null until a dialog has been shown, and only the most recently created one
        // is checked.
        if(this.myDialog.dialog != null){
            if(this.myDialog.dialog!!.isShowing) {
                this.myDialog.dismiss()
            }
        }
    }
}
