/*
 * Builds one of the app's fixed dialogs, picked by the integer kept in the fragment arguments.
 * When the fragment framework calls onCreateDialog, the window is made title-less, fullscreen and
 * transparent. A when on dialog_id then inflates one of a few shared layouts (one, two or three
 * buttons, three cards, close only, balloon, rule) and fills in its texts, images and click
 * listeners. Several branches read counts from ChineseContract.remoteConfigSettings and ticket
 * totals from ControllerTicket at build time. Taps end in dismiss(), open BillingActivity or an
 * external page, call a controller, or call back into the hosting activity through listener
 * interfaces it must implement; ids 24 and 25 first set the shared doShuffleCheckmodeQuiz flag.
 */
package jp.co.pelnevik.kingofchinese

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

/**
 * Shows one of many fixed dialogs, chosen by dialog_id (1 to 31). The id is kept in the fragment
 * arguments, so a dialog that the framework recreates shows the same one again.
 */
class DialogFragment(dialog_id: Int) : androidx.fragment.app.DialogFragment() {

    /**
     * Runs for both constructors, so every instance has arguments holding dialog_id, including one
     * built through the no-argument constructor. Inside this block the name dialog_id refers to
     * the constructor parameter, not the property below. Example: DialogFragment(13) stores 13
     * under the key "dialog_id".
     */
    init {
        arguments = Bundle().apply { putInt("dialog_id", dialog_id) }
    }

    /**
     * Read from the arguments on every access rather than kept in a field, so after recreation it
     * returns the restored value and not the 999 written by the no-argument constructor. The key
     * must match the one written in init; with a mismatch, getInt returns its default 0, which
     * matches no branch.
     */
    val dialog_id: Int get() = requireArguments().getInt("dialog_id")

    /**
     * The fragment framework recreates fragments through the no-argument constructor, then hands
     * back the saved arguments, which replace this 999.
     */
    constructor(): this(999)

    /**
     * Called by the fragment framework whenever it needs the dialog, including after recreation.
     * It creates a plain Dialog on the attached context (context!! throws if the fragment is not
     * attached), sets up the window, and then lets one branch of the when inflate a layout and
     * wire its views. Each findViewById searches only the layout just set by setContentView, so
     * the ids in a branch must exist in that layout; a missing id gives null and the next property
     * access throws.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        /*  ダイアログを初期化  */

        val dialog = Dialog(context!!)
        // Window features must be requested before any content is added, which is why this comes
        // before the setContentView in every branch below; Android throws if a feature is
        // requested after content exists. The ?. skips these window steps if the dialog has no
        // window.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // FLAG_FULLSCREEN is passed as both the value and the mask, so only that flag is set and
        // the other window flags stay as they were; while the dialog shows, the status bar is
        // hidden.
        dialog.window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // A transparent background removes the default dialog frame, so around the edges only the
        // inflated layout's own drawing is visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        /*
        *   ダイアログタイプ別の初期化
        */

        when (dialog_id) {

            /*  Google Playにて新しいバージョンがあります(アップデート促しダイアログ)  */
            1 -> {
                // Id 1 asks for an app update. It uses the one-button layout, whose title, image,
                // body, button and close views are looked up by the dialog_one_close_* ids; ids 5
                // to 8 and 18 reuse the same layout and ids.
                dialog.setContentView(R.layout.dialog_one_button_close)

                dialog.findViewById<TextView>(R.id.dialog_one_close_title).text = "新しいバージョンがあります"
                dialog.findViewById<ImageView>(R.id.dialog_one_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_elephant_yellow, null
                )!!)
                dialog.findViewById<TextView>(R.id.dialog_one_close_body).text = "アプリの新しいバージョンがあります。\nGoogle Play にて最新バージョンにアップデートしてください。"
                dialog.findViewById<TextView>(R.id.dialog_one_close_button).text = "アップデート"
                // The update button opens the store listing with ACTION_VIEW on a web URI, and the
                // system picks a store app or browser to handle it. The listener does not call
                // dismiss, so the dialog is still on screen when the user comes back.
                dialog.findViewById<TextView>(R.id.dialog_one_close_button).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        try
                        {
                            val uri = Uri.parse("https://play.google.com/store/apps/details?id=jp.co.pelnevik.kingofchinese")
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            startActivity(intent)
                        }
                        catch (e: ActivityNotFoundException)
                        {
                            // ActivityNotFoundException means no app on the device can handle the
                            // URI. The catch shows a short toast instead of letting the exception
                            // end the app, and the dialog stays open.
                            Toast.makeText(context, "移動しようとしているページを開くためのアプリが見つかりません。", Toast.LENGTH_SHORT).show()
                        }
                    }
                })

                //閉じるボタンを非表示・無効にする

                dialog.findViewById<TextView>(R.id.dialog_one_close_close).visibility = View.GONE
                // Hiding and disabling the close view, together with the next line, leaves the
                // update button as the only control; touching outside the dialog does not close
                // it.
                dialog.findViewById<TextView>(R.id.dialog_one_close_close).isEnabled = false
                dialog.setCanceledOnTouchOutside(false)
            }

            /*  ログインボーナス配布(パスポート配布ダイアログ)  */
            2 -> {

                // Ids 2, 3 and 4 share the three-card layout, the same title, body, close listener
                // and card counts. They differ only in the elephant image and in which card is
                // highlighted: left for id 2, center for id 3, right for id 4, matching the day of
                // the three-day streak.
                dialog.setContentView(R.layout.dialog_three_card_close)
                dialog.findViewById<TextView>(R.id.dialog_three_card_close_title).text = "ログインボーナス！"

                /*  象さんイラスト  */

                dialog.findViewById<ImageView>(R.id.dialog_three_card_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_elephant_cap, null
                )!!)

                /*  配布数  */

                val total_ticketNum = ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[0] +
                        ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[1] +
                        ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[2]

                /*  ダイアログテキスト  */

                dialog.findViewById<TextView>(R.id.dialog_three_card_close_body).text = "3日連続でログインして、パスポートを合計${total_ticketNum}枚ゲットしよう！\n(毎日5時に更新されます)"

                /*  閉じるボタンクリックリスナー  */

                dialog.findViewById<TextView>(R.id.dialog_three_card_close_close).setOnClickListener(object : View.OnClickListener {
                    // Inside the listener, dismiss() resolves to the DialogFragment's own dismiss,
                    // because View.OnClickListener has no such method. It removes the fragment as
                    // well as closing the dialog, so the framework will not recreate this dialog
                    // later.
                    override fun onClick(v: View) {
                        dismiss()
                    }
                })

                /*  カードの中身を設定  */

                dialog.findViewById<TextView>(R.id.dialog_three_card_close_leftcard_num).text = " × ${ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[0]}"
                // Card counts and the total come from the first three entries of
                // perapera_chinese_continuous_daily_bonus_ticket_count. The list must have at
                // least three entries, or indexing throws. Example: entries 1, 2, 3 give the cards
                // " × 1", " × 2", " × 3" and a total of 6 in the body text.
                dialog.findViewById<TextView>(R.id.dialog_three_card_close_centercard_num).text = " × ${ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[1]}"
                // The right card shows the third entry. Each card text is " × " followed by the
                // count, so an entry of 0 shows as " × 0" and the card is not hidden.
                dialog.findViewById<TextView>(R.id.dialog_three_card_close_rightcard_num).text =  " × ${ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[2]}"

                /*  左のカードを強調表示する  */

                dialog.findViewById<TextView>(R.id.dialog_three_card_close_leftcard_day)!!.setTextColor(ContextCompat.getColor(context!!, R.color.chinese_correct))
                // Only the left card's day label and count are recolored, and only its image is
                // switched to the pink ticket; the center and right cards keep the look defined in
                // the layout. The !! asserts that these views exist in this layout.
                dialog.findViewById<TextView>(R.id.dialog_three_card_close_leftcard_num)!!.setTextColor(ContextCompat.getColor(context!!, R.color.chinese_correct))
                dialog.findViewById<ImageView>(R.id.dialog_three_card_close_leftcard_image)!!.setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_ticket_pink, null)!!)

            }

            /*  3日連続ログインボーナス配布(パスポート配布ダイアログ)  */
            3 -> {

                // Id 3 repeats id 2 with the red elephant and the center card highlighted.
                dialog.setContentView(R.layout.dialog_three_card_close)
                dialog.findViewById<TextView>(R.id.dialog_three_card_close_title).text = "ログインボーナス！"

                /*  象さんイラスト  */
                dialog.findViewById<ImageView>(R.id.dialog_three_card_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_elephant_red, null
                )!!)

                /*  配布数  */

                val total_ticketNum = ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[0] +
                        ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[1] +
                        ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[2]

                /*  ダイアログテキスト  */

                dialog.findViewById<TextView>(R.id.dialog_three_card_close_body).text = "3日連続でログインして、パスポートを合計${total_ticketNum}枚ゲットしよう！\n(毎日5時に更新されます)"

                /*  閉じるボタンクリックリスナー  */

                dialog.findViewById<TextView>(R.id.dialog_three_card_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        dismiss()
                    }
                })

                /*  カードの中身を設定  */

                dialog.findViewById<TextView>(R.id.dialog_three_card_close_leftcard_num).text = " × ${ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[0]}"
                // Same count rules as id 2. The three entries must exist.
                dialog.findViewById<TextView>(R.id.dialog_three_card_close_centercard_num).text = " × ${ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[1]}"
                dialog.findViewById<TextView>(R.id.dialog_three_card_close_rightcard_num).text =  " × ${ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[2]}"

                /*  真ん中のカードを強調表示する  */

                dialog.findViewById<TextView>(R.id.dialog_three_card_close_centercard_day)!!.setTextColor(ContextCompat.getColor(context!!, R.color.chinese_correct))
                dialog.findViewById<TextView>(R.id.dialog_three_card_close_centercard_num)!!.setTextColor(ContextCompat.getColor(context!!, R.color.chinese_correct))
                // Highlight for the center card: its day label and count take the chinese_correct
                // color and its image becomes the pink ticket. The left and right cards stay as
                // the layout defines them.
                dialog.findViewById<ImageView>(R.id.dialog_three_card_close_centercard_image)!!.setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_ticket_pink, null)!!)

            }

            /*  3日連続ログインボーナス配布(パスポート配布ダイアログ)  */
            4 -> {

                // Id 4 repeats id 2 with the correct-answer elephant and the right card
                // highlighted.
                dialog.setContentView(R.layout.dialog_three_card_close)
                dialog.findViewById<TextView>(R.id.dialog_three_card_close_title).text = "ログインボーナス！"

                /*  象さんイラスト  */
                dialog.findViewById<ImageView>(R.id.dialog_three_card_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_elephant_correct, null
                )!!)

                /*  配布数  */

                val total_ticketNum = ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[0] +
                        ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[1] +
                        ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[2]

                /*  ダイアログテキスト  */

                dialog.findViewById<TextView>(R.id.dialog_three_card_close_body).text = "3日連続でログインして、パスポートを合計${total_ticketNum}枚ゲットしよう！\n(毎日5時に更新されます)"

                /*  閉じるボタンクリックリスナー  */

                dialog.findViewById<TextView>(R.id.dialog_three_card_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        dismiss()
                    }
                })

                /*  カードの中身を設定  */

                dialog.findViewById<TextView>(R.id.dialog_three_card_close_leftcard_num).text = " × ${ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[0]}"
                // Same count rules as id 2. The three entries must exist.
                dialog.findViewById<TextView>(R.id.dialog_three_card_close_centercard_num).text = " × ${ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[1]}"
                dialog.findViewById<TextView>(R.id.dialog_three_card_close_rightcard_num).text =  " × ${ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[2]}"

                /*  右のカードを強調表示する  */

                dialog.findViewById<TextView>(R.id.dialog_three_card_close_rightcard_day)!!.setTextColor(ContextCompat.getColor(context!!, R.color.chinese_correct))
                dialog.findViewById<TextView>(R.id.dialog_three_card_close_rightcard_num)!!.setTextColor(ContextCompat.getColor(context!!, R.color.chinese_correct))
                // Highlight for the right card, the third day of the streak; the other two cards
                // keep their layout look.
                dialog.findViewById<ImageView>(R.id.dialog_three_card_close_rightcard_image)!!.setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_ticket_pink, null)!!)

            }

            /*  広告外すよ(広告外しダイアログ)  */
            5 -> {
                // Id 5 offers the subscription plan as a way to remove ads. It uses the one-button
                // layout with both the main button and the close view active.
                dialog.setContentView(R.layout.dialog_one_button_close)

                dialog.findViewById<TextView>(R.id.dialog_one_close_title).text = "広告が邪魔？"
                dialog.findViewById<ImageView>(R.id.dialog_one_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_elephant_yellow, null
                )!!)

                dialog.findViewById<TextView>(R.id.dialog_one_close_body).text = "特訓プランに加入すると、広告が表示されません。\nしかも今なら期間限定で、初めての方に7日間の無料体験がついてくる！"
                dialog.findViewById<TextView>(R.id.dialog_one_close_button).text = "特訓プランを試す"

                dialog.findViewById<TextView>(R.id.dialog_one_close_button).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        // An explicit intent for BillingActivity inside this app. It is launched
                        // before dismiss, so the call is made on an attached fragment;
                        // Fragment.startActivity throws when the fragment has no host.
                        val intent = Intent(context, BillingActivity::class.java)
                        startActivity(intent)
                        dismiss()

                    }
                })

                // The close view calls only dismiss and starts nothing.
                dialog.findViewById<TextView>(R.id.dialog_one_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()
                    }
                })


            }

            /*  パスポート切れたよ(特訓プラン勧誘ダイアログ)  */
            6 -> {
                // Id 6 has the same flow as id 5, a billing button and an active close view, with
                // text about running out of passports.
                dialog.setContentView(R.layout.dialog_one_button_close)

                dialog.findViewById<TextView>(R.id.dialog_one_close_title).text = "パスポート切れが邪魔？"
                dialog.findViewById<ImageView>(R.id.dialog_one_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_elephant_cap, null
                )!!)

                dialog.findViewById<TextView>(R.id.dialog_one_close_body).text = "特訓プランに加入すると、パスポートが無制限になります。\nしかも今なら期間限定で、初めての方に7日間の無料体験がついてくる！"
                dialog.findViewById<TextView>(R.id.dialog_one_close_button).text = "特訓プランを試す"

                dialog.findViewById<TextView>(R.id.dialog_one_close_button).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        val intent = Intent(context, BillingActivity::class.java)
                        startActivity(intent)
                        dismiss()

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_one_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()
                    }
                })


            }

            /*  発音を聞きたい(特訓プラン勧誘ダイアログ)  */
            7 -> {
                // Id 7 is the same billing offer, worded around the daily pronunciation limit.
                dialog.setContentView(R.layout.dialog_one_button_close)

                dialog.findViewById<TextView>(R.id.dialog_one_close_title).text = "発音をもっと聞きたい？"
                dialog.findViewById<ImageView>(R.id.dialog_one_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_elephant_cap, null
                )!!)

                // The daily limit shown is read from remote config each time the dialog is built.
                dialog.findViewById<TextView>(R.id.dialog_one_close_body).text = "特訓プランに加入すると、発音が「1日${ChineseContract.remoteConfigSettings.perapera_chinese_daily_pronunciation_count}問まで → 無制限」になります。\n" +
                        "しかも今なら期間限定で、初めての方に7日間の無料体験がついてくる！"
                dialog.findViewById<TextView>(R.id.dialog_one_close_button).text = "特訓プランを試す"

                dialog.findViewById<TextView>(R.id.dialog_one_close_button).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        val intent = Intent(context, BillingActivity::class.java)
                        startActivity(intent)
                        dismiss()

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_one_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()
                    }
                })

            }

            /*  アプリはどうですか？(レビュー促しダイアログ)  */
            8 -> {
                // Id 8 asks for a review and promises one passport for it. Its button grants the
                // reward, closes the dialog and opens the store listing, in that order.
                dialog.setContentView(R.layout.dialog_one_button_close)

                dialog.findViewById<TextView>(R.id.dialog_one_close_title).text = "アプリはどうですか？"
                dialog.findViewById<ImageView>(R.id.dialog_one_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_elephant_red, null
                )!!)

                dialog.findViewById<TextView>(R.id.dialog_one_close_body).text = "アプリのレビューをお願いできますか？\n" +
                        "今ならパスポート1枚プレゼント！\n\n" +
                        "レビューして頂けると励みになります！"
                dialog.findViewById<TextView>(R.id.dialog_one_close_button).text = "レビューする！"

                dialog.findViewById<TextView>(R.id.dialog_one_close_button).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        //ここで報酬配布
                        ControllerTicket(context!!).getInstance().reviewRewardTicket()


                        // The reward is granted before dismiss and before the store page opens, so
                        // it is given on any tap of the button, including when no app can open the
                        // page and the toast appears instead. dismiss only schedules the
                        // fragment's removal, so the fragment is still attached when startActivity
                        // runs just after it.
                        dismiss()
                        //レビュー画面を開く
                        try
                        {
                            val uri = Uri.parse("https://play.google.com/store/apps/details?id=jp.co.pelnevik.kingofchinese")
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            startActivity(intent)
                        }
                        catch (e: ActivityNotFoundException)
                        {
                            Toast.makeText(context, "移動しようとしているページを開くためのアプリが見つかりません。", Toast.LENGTH_SHORT).show()
                        }
                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_one_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()
                    }
                })


            }

            /*  宣伝(拡散)のお願い(アプリ拡散促しっ)  */
            9 -> {

                // Id 9 asks the user to share the app. It uses the three-button layout, with one
                // button per network plus a close view.
                dialog.setContentView(R.layout.dialog_three_button_close)

                dialog.findViewById<TextView>(R.id.dialog_three_title).text = "宣伝(拡散)のお願い"
                dialog.findViewById<ImageView>(R.id.dialog_three_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_elephant_yellow, null
                )!!)

                dialog.findViewById<TextView>(R.id.dialog_three_body).text = "SNSにてこのアプリの拡散をお願いします！\n下記のSNSでシェアして頂ければ、パスポートを5枚プレゼント！"


                dialog.findViewById<TextView>(R.id.dialog_three_topbutton).text = "Twitter"
                // dismiss runs before the host is called, so the dialog is already closing when
                // the share flow starts.
                dialog.findViewById<TextView>(R.id.dialog_three_topbutton).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()
                        // The share is handed to the hosting context through
                        // ListenerShare.shareListener, with one code per button: 1 for the top
                        // button, 2 for the center, 3 for the bottom. If the context is null or
                        // does not implement that interface, the tap only closes the dialog. Ids 9
                        // and 19 use the same codes.
                        if(context != null && context is ListenerShare.shareListener)
                            (context as ListenerShare.shareListener).onShare(1)

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_three_centerbutton).text  = "Facebook"
                dialog.findViewById<TextView>(R.id.dialog_three_centerbutton).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()
                        if(context != null && context is ListenerShare.shareListener)
                            (context as ListenerShare.shareListener).onShare(2)

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_three_bottombutton).text  = "Instagram"
                dialog.findViewById<TextView>(R.id.dialog_three_bottombutton).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()
                        if(context != null && context is ListenerShare.shareListener)
                            (context as ListenerShare.shareListener).onShare(3)


                    }
                })

                // The close view dismisses without any callback to the host.
                dialog.findViewById<TextView>(R.id.dialog_three_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()

                    }
                })
            }

            /*  リタイアしますか？(リタイア確認ダイアログ)  */
            10 -> {

                // Id 10 confirms leaving a quiz part-way. The left button cancels, the right one
                // confirms, and the close view is removed so only these two remain.
                dialog.setContentView(R.layout.dialog_two_button_close)

                dialog.findViewById<TextView>(R.id.dialog_two_close_title).text = "リタイアしますか？"
                dialog.findViewById<ImageView>(R.id.dialog_two_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_elephant_cap, null
                )!!)

                dialog.findViewById<TextView>(R.id.dialog_two_close_body).text = "クイズの途中ですが、中断しても構いませんか？\n" +
                        "パスポートは戻りません。また正答数も計測されません。"


                dialog.findViewById<TextView>(R.id.dialog_two_close_left).text = "キャンセル"
                dialog.findViewById<TextView>(R.id.dialog_two_close_left).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {


                        dismiss()

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_two_close_right).text = "はい"
                // Confirming casts the context to ListenerQuiz.MyQuizListener, so the host must
                // implement it or the cast throws ClassCastException. The host is told about the
                // cancel before dismiss is called.
                dialog.findViewById<TextView>(R.id.dialog_two_close_right).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        (context as ListenerQuiz.MyQuizListener).onSelectedQuizCancel()
                        dismiss()
                    }
                })

                //閉じるボタンを非表示・無効にする

                dialog.findViewById<TextView>(R.id.dialog_two_close_close).visibility = View.GONE
                dialog.findViewById<TextView>(R.id.dialog_two_close_close).isEnabled = false

            }

            /*  アプリを終了しますか？(完全終了ダイアログ)  */
            11 -> {

                // Id 11 confirms leaving the app. Here the left button is the yes answer and the
                // right one the no, the reverse of the button order in id 10.
                dialog.setContentView(R.layout.dialog_two_button_close)

                dialog.findViewById<TextView>(R.id.dialog_two_close_title).text = "アプリを終了しますか？"
                dialog.findViewById<ImageView>(R.id.dialog_two_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_elephant_incorrect, null
                )!!)

                dialog.findViewById<TextView>(R.id.dialog_two_close_body).text = "アプリ「中国語の王様」を終了して、ホーム画面へ戻ります。よろしいですか？"


                dialog.findViewById<TextView>(R.id.dialog_two_close_left).text = "はい"
                dialog.findViewById<TextView>(R.id.dialog_two_close_left).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {


                        // Homeを呼び出す
                        val intent = Intent(Intent.ACTION_MAIN)

                        // ACTION_MAIN with CATEGORY_HOME resolves to the home screen, and
                        // FLAG_ACTIVITY_NEW_TASK lets it start in its own task. No activity of the
                        // app is finished here; they only move behind the home screen.
                        intent.addCategory(Intent.CATEGORY_HOME)

                        // NEW TASKで上に表示
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                        startActivity(intent)

                        dismiss()

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_two_close_right).text = "いいえ"
                dialog.findViewById<TextView>(R.id.dialog_two_close_right).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // No just dismisses, and the app stays where it was.
                        dismiss()
                    }
                })

                //閉じるボタンを非表示・無効にする

                dialog.findViewById<TextView>(R.id.dialog_two_close_close).visibility = View.GONE
                dialog.findViewById<TextView>(R.id.dialog_two_close_close).isEnabled = false

            }

            /*  吹き出し処理  */
            12 -> {

                //ダイアログウィンドウの位置を調整(左下に表示する)

                dialog.window?.setGravity(Gravity.BOTTOM or Gravity.LEFT)
                // Id 12 shows a balloon layout, anchored bottom-left by the gravity set above. No
                // views are looked up and no listeners are set, so closing it is left to the
                // dialog's cancel behavior.
                dialog.setContentView(R.layout.dialog_balloon)

            }

            /*  発音をもっと聞きたい？  */
            13 -> {

                // Ids 13 and 14 let the user spend a passport to raise today's pronunciation
                // limit. The left button opens billing, the right button raises the limit, and the
                // close view dismisses.
                dialog.setContentView(R.layout.dialog_two_button_close)

                // The ticket counts are loaded once, when the dialog is built. The right button's
                // label and enabled state below are not updated if the counts change while the
                // dialog is open.
                val ticket = ControllerTicket(context!!).getInstance().loadTicketNum()

                dialog.findViewById<TextView>(R.id.dialog_two_close_title).text = "発音をもっと聞きたい？"
                dialog.findViewById<ImageView>(R.id.dialog_two_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_elephant_cap, null
                )!!)

                dialog.findViewById<TextView>(R.id.dialog_two_close_body).text = "発音機能は1日${ChineseContract.remoteConfigSettings.perapera_chinese_daily_pronunciation_count}問までです。\n" +
                        "パスポートを1枚消費して、本日の上限をあと${ChineseContract.remoteConfigSettings.perapera_chinese_add_pronunciation_count}問 増やしますか？\n" +
                        "(特訓プランに加入すると無制限になります)"


                dialog.findViewById<TextView>(R.id.dialog_two_close_left).text = "特訓プランに加入する"
                dialog.findViewById<TextView>(R.id.dialog_two_close_left).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        val intent = Intent(context, BillingActivity::class.java)
                        startActivity(intent)
                        dismiss()

                    }
                })

                // The label shows the cost of one passport against the total held, which is the
                // sum of ticketNum and ticketAddtionalNum. Example: ticketNum 2 and
                // ticketAddtionalNum 3 give "(1 / 5)".
                dialog.findViewById<TextView>(R.id.dialog_two_close_right).text = "回数を増やす\n(1 / ${ticket.ticketNum + ticket.ticketAddtionalNum})"

                // With a total of 0 or less the button is disabled and not clickable; otherwise
                // both properties are set to true explicitly. Example: 0 and 0 give "(1 / 0)" and
                // a dead button, while 0 and 1 give "(1 / 1)" and a working one.
                if(ticket.ticketNum + ticket.ticketAddtionalNum <= 0)
                {
                    dialog.findViewById<TextView>(R.id.dialog_two_close_right).isEnabled = false
                    dialog.findViewById<TextView>(R.id.dialog_two_close_right).isClickable = false
                }
                else
                {
                    dialog.findViewById<TextView>(R.id.dialog_two_close_right).isEnabled = true
                    dialog.findViewById<TextView>(R.id.dialog_two_close_right).isClickable = true
                }
                dialog.findViewById<TextView>(R.id.dialog_two_close_right).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        // The tap calls resetPronCount on ControllerUserStatus and then dismisses;
                        // this listener calls no ControllerTicket method.
                        ControllerUserStatus(context!!).getInstance().resetPronCount()
                        dismiss()

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_two_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()
                    }
                })
            }

            /*  発音をもっと聞きたい？  */
            14 -> {

                // Id 14 matches id 13 in its buttons, ticket label and enabling rule. Only the
                // image and body differ: the body says the limit was reached again and does not
                // show the daily count.
                dialog.setContentView(R.layout.dialog_two_button_close)

                // A fresh ControllerTicket lookup, as in id 13; the values feed only the right
                // button's label and enabled state.
                val ticket = ControllerTicket(context!!).getInstance().loadTicketNum()

                dialog.findViewById<TextView>(R.id.dialog_two_close_title).text = "発音をもっと聞きたい？"
                dialog.findViewById<ImageView>(R.id.dialog_two_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_elephant_red, null
                )!!)

                dialog.findViewById<TextView>(R.id.dialog_two_close_body).text = "発音機能が再度 上限に達しました。\n" +
                        "パスポートを1枚消費して、本日の上限をあと${ChineseContract.remoteConfigSettings.perapera_chinese_add_pronunciation_count}問 増やしますか？\n" +
                        "(特訓プランに加入すると常時表示されます)"


                dialog.findViewById<TextView>(R.id.dialog_two_close_left).text = "特訓プランに加入する"
                dialog.findViewById<TextView>(R.id.dialog_two_close_left).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        val intent = Intent(context, BillingActivity::class.java)
                        startActivity(intent)
                        dismiss()

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_two_close_right).text = "回数を増やす\n(1 / ${ticket.ticketNum + ticket.ticketAddtionalNum})"

                if(ticket.ticketNum + ticket.ticketAddtionalNum <= 0)
                {
                    dialog.findViewById<TextView>(R.id.dialog_two_close_right).isEnabled = false
                    dialog.findViewById<TextView>(R.id.dialog_two_close_right).isClickable = false
                }
                else
                {
                    dialog.findViewById<TextView>(R.id.dialog_two_close_right).isEnabled = true
                    dialog.findViewById<TextView>(R.id.dialog_two_close_right).isClickable = true
                }
                dialog.findViewById<TextView>(R.id.dialog_two_close_right).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        ControllerUserStatus(context!!).getInstance().resetPronCount()
                        dismiss()

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_two_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()
                    }
                })
            }

            /*  発音をもっと聞きたい？(動画広告を見る場合)  */
            15 -> {

                // Id 15 offers the same limit increase in exchange for watching a rewarded video
                // ad instead of spending a passport.
                dialog.setContentView(R.layout.dialog_two_button_close)

                ControllerTicket(context!!).getInstance().loadTicketNum()

                dialog.findViewById<TextView>(R.id.dialog_two_close_title).text = "発音をもっと聞きたい？"
                dialog.findViewById<ImageView>(R.id.dialog_two_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_elephant_yellow, null
                )!!)

                // Both counts are read from remote config.
                dialog.findViewById<TextView>(R.id.dialog_two_close_body).text = "発音機能は1日${ChineseContract.remoteConfigSettings.perapera_chinese_daily_pronunciation_count}問までです。\n" +
                        "動画広告を見て、本日の上限をあと${ChineseContract.remoteConfigSettings.perapera_chinese_add_pronunciation_count}問 増やしますか？\n" +
                        "(特訓プランに加入すると常時表示されます)"


                dialog.findViewById<TextView>(R.id.dialog_two_close_left).text = "特訓プランに加入する"
                dialog.findViewById<TextView>(R.id.dialog_two_close_left).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        val intent = Intent(context, BillingActivity::class.java)
                        startActivity(intent)
                        dismiss()

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_two_close_right).text = "動画を再生する"
                // Pressing play first changes the button's own label to a loading text. It then
                // disables all three controls, so the billing button, the play button and the
                // close view cannot be tapped again while the ad loads.
                dialog.findViewById<TextView>(R.id.dialog_two_close_right).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        /*  動画広告呼び出し  */

                        dialog.findViewById<TextView>(R.id.dialog_two_close_right).text = "ロード中..."
                        dialog.findViewById<TextView>(R.id.dialog_two_close_left).isEnabled = false
                        dialog.findViewById<TextView>(R.id.dialog_two_close_left).isClickable = false
                        dialog.findViewById<TextView>(R.id.dialog_two_close_right).isEnabled = false
                        dialog.findViewById<TextView>(R.id.dialog_two_close_right).isClickable = false
                        dialog.findViewById<TextView>(R.id.dialog_two_close_close).isEnabled = false
                        dialog.findViewById<TextView>(R.id.dialog_two_close_close).isClickable = false
                        // setCancelable(false) also blocks the back key and outside touches, so
                        // from here on the dialog stays until code that holds it closes it.
                        dialog.setCancelable(false)

                        // The Dialog object itself, not the fragment, is handed to the ad call, so
                        // the ad code can work with the locked dialog; what it does with it is
                        // decided there. Id 15 calls playRewardedAdForPron, while ids 20, 27 and
                        // 29 call playRewardedAd.
                        ControllerTicket(context!!).getInstance().playRewardedAdForPron(dialog)

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_two_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()
                    }
                })
            }

            /*  おめでとうございます(全問正解ダイアログ)  */
            16 -> {
                // Id 16 congratulates a perfect score and states the bonus count taken from remote
                // config. This branch only displays the number and grants no passports.
                dialog.setContentView(R.layout.dialog_close)

                dialog.findViewById<TextView>(R.id.dialog_close_title).text = "おめでとうございます！"
                dialog.findViewById<ImageView>(R.id.dialog_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_elephant_correct, null
                )!!)

                dialog.findViewById<TextView>(R.id.dialog_close_body).text = "全問正解おめでとうございます！\n" +
                        "お祝いとしてパスポートを${ChineseContract.remoteConfigSettings.perapera_chinese_clear_bonus_ticket_count}つプレゼント！\n" +
                        "次のステージもがんばって"

                dialog.findViewById<TextView>(R.id.dialog_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        dismiss();
                    }
                })

            }

            /*  制覇おめでとうございます(中問全問正解ダイアログ)  */
            17 -> {
                // Id 17 sets no image, so the image view keeps whatever the dialog_close layout
                // defines.
                dialog.setContentView(R.layout.dialog_close)

                dialog.findViewById<TextView>(R.id.dialog_close_title).text = "おめでとうございます！"

                dialog.findViewById<TextView>(R.id.dialog_close_body).text = "全ステージ制覇おめでとうございます！\n" +
                        "次のシリーズにも挑戦していきましょう！\n" +
                        "その調子！！！"

                dialog.findViewById<TextView>(R.id.dialog_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()
                    }
                })

            }

            /*  レビューの お願い(アプリレビューの お願いダイアログ)  */
            18 -> {
                // Id 18 asks for a review when passports have run out. Its button flow is the same
                // as id 8: reward, dismiss, then the store page.
                dialog.setContentView(R.layout.dialog_one_button_close)

                dialog.findViewById<TextView>(R.id.dialog_one_close_title).text = "レビューのお願い"
                dialog.findViewById<ImageView>(R.id.dialog_one_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_elephant_incorrect, null
                )!!)

                dialog.findViewById<TextView>(R.id.dialog_one_close_body).text = "残念ながら、もうパスポートがありません。\n" +
                        "そんなあなたにお願いがあります！\n" +
                        "ぜひこのアプリを応援してください！\n\n" +
                        "★5のレビューで応援コメントを頂ければ、パスポート1枚プレゼントします！"

                dialog.findViewById<TextView>(R.id.dialog_one_close_button).text = "応援する！"

                dialog.findViewById<TextView>(R.id.dialog_one_close_button).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        //ここで報酬配布
                        ControllerTicket(context!!).getInstance().reviewRewardTicket()


                        dismiss()
                        //レビュー画面を開く
                        try
                        {
                            val uri = Uri.parse("https://play.google.com/store/apps/details?id=jp.co.pelnevik.kingofchinese")
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            startActivity(intent)
                        }
                        catch (e: ActivityNotFoundException)
                        {
                            Toast.makeText(context, "移動しようとしているページを開くためのアプリが見つかりません。", Toast.LENGTH_SHORT).show()
                        }
                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_one_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()
                    }
                })

            }

            /*  宣伝(拡散)のお願い(アプリ拡散促しっ)  */
            19 -> {

                // Id 19 is the share request of id 9, shown when passports have run out; its
                // buttons send the same codes 1, 2 and 3 to the host.
                dialog.setContentView(R.layout.dialog_three_button_close)

                dialog.findViewById<TextView>(R.id.dialog_three_title).text = "宣伝(拡散)のお願い"
                dialog.findViewById<ImageView>(R.id.dialog_three_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_elephant_incorrect, null
                )!!)

                dialog.findViewById<TextView>(R.id.dialog_three_body).text = "残念ながら、もうパスポートがありません。\n" +
                        "そんなあなたにお願いがあります！\n" +
                        "ぜひSNSにてこのアプリの拡散をお願いします！\n\n" +
                        "下記のSNSでシェアして頂ければ、パスポートを5枚プレゼントします！"


                dialog.findViewById<TextView>(R.id.dialog_three_topbutton).text = "Twitter"
                dialog.findViewById<TextView>(R.id.dialog_three_topbutton).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()
                        if(context != null && context is ListenerShare.shareListener)
                        (context as ListenerShare.shareListener).onShare(1)

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_three_centerbutton).text  = "Facebook"
                dialog.findViewById<TextView>(R.id.dialog_three_centerbutton).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()
                        if(context != null && context is ListenerShare.shareListener)
                        (context as ListenerShare.shareListener).onShare(2)

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_three_bottombutton).text  = "Instagram"
                dialog.findViewById<TextView>(R.id.dialog_three_bottombutton).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()
                        if(context != null && context is ListenerShare.shareListener)
                        (context as ListenerShare.shareListener).onShare(3)

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_three_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()

                    }
                })
            }

            /*  パスポートありません(動画広告ダイアログ)  */
            20 -> {

                // Id 20 offers two ways out of having no passports: the billing screen, or a
                // rewarded video ad whose ticket count the body reads from remote config.
                dialog.setContentView(R.layout.dialog_two_button_close)

                dialog.findViewById<TextView>(R.id.dialog_two_close_title).text = "パスポートがありません"
                dialog.findViewById<ImageView>(R.id.dialog_two_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_elephant_incorrect, null
                )!!)

                // The ticket count shown comes from remote config.
                dialog.findViewById<TextView>(R.id.dialog_two_close_body).text = "パスポートが無制限になる特訓プランに登録するか、動画広告を最後まで見て パスポートを${ChineseContract.remoteConfigSettings.perapera_chinese_reward_sending_ticket_count}枚ゲットしよう！"


                dialog.findViewById<TextView>(R.id.dialog_two_close_left).text = "特訓プランを試す"
                dialog.findViewById<TextView>(R.id.dialog_two_close_left).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        val intent = Intent(context, BillingActivity::class.java)
                        startActivity(intent)
                        dismiss()

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_two_close_right).text = "動画広告を見る"
                dialog.findViewById<TextView>(R.id.dialog_two_close_right).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        /*  動画広告呼び出し  */

                        dialog.findViewById<TextView>(R.id.dialog_two_close_right).text = "ロード中..."
                        dialog.findViewById<TextView>(R.id.dialog_two_close_left).isClickable = false
                        dialog.findViewById<TextView>(R.id.dialog_two_close_left).isEnabled = false
                        dialog.findViewById<TextView>(R.id.dialog_two_close_right).isClickable = false
                        dialog.findViewById<TextView>(R.id.dialog_two_close_right).isEnabled = false
                        dialog.findViewById<TextView>(R.id.dialog_two_close_close).isClickable = false
                        dialog.findViewById<TextView>(R.id.dialog_two_close_close).isEnabled = false
                        dialog.setCancelable(false)

                        // Before this call the same locking steps as id 15 run, only with
                        // isClickable set before isEnabled; both end up false either way.
                        ControllerTicket(context!!).getInstance().playRewardedAd(dialog)

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_two_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()

                    }
                })

            }

            /*  チェックがありません  */
            21 -> {
                // Ids 21 to 23 are message-only dialogs on the close-only layout, and each close
                // view just dismisses.
                dialog.setContentView(R.layout.dialog_close)

                dialog.findViewById<TextView>(R.id.dialog_close_title).text = "チェックがありません"
                dialog.findViewById<ImageView>(R.id.dialog_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_elephant_cap, null
                )!!)

                dialog.findViewById<TextView>(R.id.dialog_close_body).text = "問題の解答ページにて「チェックする」ボタンを押してください。\n" +
                        "後でこちらから、チェックした問題だけに挑戦することができます。"

                dialog.findViewById<TextView>(R.id.dialog_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()

                    }
                })

            }

            /*  チェックがありません(チェックしている問題がなくなった場合)  */
            22 -> {
                // Id 22 is for when the checked questions have all gone; id 21 covers the case
                // where the user has checked none.
                dialog.setContentView(R.layout.dialog_close)

                dialog.findViewById<TextView>(R.id.dialog_close_title).text = "チェックがありません"
                dialog.findViewById<ImageView>(R.id.dialog_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_elephant_cap, null
                )!!)

                dialog.findViewById<TextView>(R.id.dialog_close_body).text = "チェックしている問題がなくなりました。\n" +
                        "再度、問題の解答ページにてチェックをしてから挑戦してください。"

                dialog.findViewById<TextView>(R.id.dialog_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()

                    }
                })

            }

            /*  問題数過多です    */
            23 -> {
                // Id 23 says the limit on checked questions was exceeded. The limit itself is not
                // read here, only described in the text.
                dialog.setContentView(R.layout.dialog_close)

                dialog.findViewById<TextView>(R.id.dialog_close_title).text = "ごめんなさい..."
                dialog.findViewById<ImageView>(R.id.dialog_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_elephant_incorrect, null
                )!!)

                dialog.findViewById<TextView>(R.id.dialog_close_body).text = "チェックできる問題数を超過してしまいました...。\n" +
                        "チェックモードにてチェックしている問題を削除するか、特訓プランに加入してチェックできる問題数を増やしてください。\n" +
                        "(特訓プランに加入すると、チェックできる問題数が4倍になります)"

                dialog.findViewById<TextView>(R.id.dialog_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()

                    }
                })

            }

            /*  出題形式ダイアログ  */
            24 -> {

                // Ids 24 and 25 ask for the question order. They reuse the three-button layout at
                // the bottom of the screen, hide the title and the view below it, and center the
                // body.
                dialog.setContentView(R.layout.dialog_three_button_close)
                dialog.window?.setGravity(Gravity.BOTTOM)

                dialog.findViewById<TextView>(R.id.dialog_three_title).visibility = View.GONE
                dialog.findViewById<View>(R.id.dialog_three_belowtitle).visibility = View.GONE
                dialog.findViewById<TextView>(R.id.dialog_three_body).gravity = Gravity.CENTER_HORIZONTAL
                dialog.findViewById<TextView>(R.id.dialog_three_body).text = "出題形式を選択してください"

                dialog.findViewById<TextView>(R.id.dialog_three_topbutton).text = "順番通り"

                dialog.findViewById<TextView>(R.id.dialog_three_topbutton).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        // The shared doShuffleCheckmodeQuiz flag is written before the host is
                        // called, so onSelectedPlayMode sees the choice just made: false for in
                        // order, true for random. The host must implement ListenerMain.MyListener
                        // or the cast throws.
                        doShuffleCheckmodeQuiz = false
                        (context as ListenerMain.MyListener).onSelectedPlayMode()
                        dismiss()

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_three_centerbutton).text  = "ランダム"
                dialog.findViewById<TextView>(R.id.dialog_three_centerbutton).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        doShuffleCheckmodeQuiz = true
                        (context as ListenerMain.MyListener).onSelectedPlayMode()
                        dismiss()

                    }
                })

                // The bottom button cancels. It dismisses without touching the flag, so any
                // earlier value of doShuffleCheckmodeQuiz stays.
                dialog.findViewById<TextView>(R.id.dialog_three_bottombutton).text  = "キャンセル"
                dialog.findViewById<TextView>(R.id.dialog_three_bottombutton).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()

                    }
                })

                // The close view is hidden, leaving the three buttons as the visible controls.
                dialog.findViewById<TextView>(R.id.dialog_three_close).visibility = View.GONE
            }

            /*  出題形式ダイアログ  */
            25 -> {

                // Id 25 is id 24 for retrying from the quiz screen. The layout and flag are the
                // same, but the callback goes to
                // ListenerQuiz.MyQuizListener.onSelectedRetryCheckmode.
                dialog.setContentView(R.layout.dialog_three_button_close)
                dialog.window?.setGravity(Gravity.BOTTOM)

                dialog.findViewById<TextView>(R.id.dialog_three_title).visibility = View.GONE
                dialog.findViewById<View>(R.id.dialog_three_belowtitle).visibility = View.GONE
                dialog.findViewById<TextView>(R.id.dialog_three_body).gravity = Gravity.CENTER_HORIZONTAL
                dialog.findViewById<TextView>(R.id.dialog_three_body).text = "出題形式を選択してください"

                dialog.findViewById<TextView>(R.id.dialog_three_topbutton).text = "順番通り"

                dialog.findViewById<TextView>(R.id.dialog_three_topbutton).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        // As in id 24, the flag is set before the callback, so the retry uses the
                        // order just chosen.
                        doShuffleCheckmodeQuiz = false
                        (context as ListenerQuiz.MyQuizListener).onSelectedRetryCheckmode()
                        dismiss()

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_three_centerbutton).text  = "ランダム"
                dialog.findViewById<TextView>(R.id.dialog_three_centerbutton).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        doShuffleCheckmodeQuiz = true
                        (context as ListenerQuiz.MyQuizListener).onSelectedRetryCheckmode()
                        dismiss()

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_three_bottombutton).text  = "キャンセル"
                dialog.findViewById<TextView>(R.id.dialog_three_bottombutton).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_three_close).visibility = View.GONE
            }

            /*  チェックモード確認ダイアログ  */
            26 -> {

                // Id 26 confirms spending a passport on one round of check mode. The right button
                // hands the decision to the host's onSelectedPlayModeCheck; this dialog does not
                // spend the passport itself.
                dialog.setContentView(R.layout.dialog_two_button_close)

                dialog.findViewById<TextView>(R.id.dialog_two_close_title).text = "チェックモードに進む？"
                dialog.findViewById<ImageView>(R.id.dialog_two_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_elephant_yellow, null
                )!!)

                dialog.findViewById<TextView>(R.id.dialog_two_close_body).text = "パスポートを1枚 消費して、チェックモードを1回プレイできます。\n" +
                        "チェックモードをプレイしますか？\n" +
                        "(特訓プランに登録すると何度でもプレイできます。)"


                dialog.findViewById<TextView>(R.id.dialog_two_close_left).text = "キャンセル"
                dialog.findViewById<TextView>(R.id.dialog_two_close_left).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_two_close_right).text = "はい"
                dialog.findViewById<TextView>(R.id.dialog_two_close_right).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        (context as ListenerMain.MyListener).onSelectedPlayModeCheck()
                        dismiss()
                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_two_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()

                    }
                })

            }

            /*  動画広告を見て回復  */
            27 -> {

                // Id 27 is the no-passport offer of id 20, with a body that names no ticket count.
                // Its play button locks the dialog and calls playRewardedAd in the same way.
                dialog.setContentView(R.layout.dialog_two_button_close)

                dialog.findViewById<TextView>(R.id.dialog_two_close_title).text = "動画広告を見て回復"
                dialog.findViewById<ImageView>(R.id.dialog_two_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_elephant_incorrect, null
                )!!)

                dialog.findViewById<TextView>(R.id.dialog_two_close_body).text = "残念ながら、もうパスポートがありません。\n" +
                        "パスポートが不要になる特訓プランに加入するか、動画広告を最後まで見てパスポートをゲットしよう！"

                dialog.findViewById<TextView>(R.id.dialog_two_close_left).text = "特訓プランを試す"
                dialog.findViewById<TextView>(R.id.dialog_two_close_left).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        val intent = Intent(context, BillingActivity::class.java)
                        startActivity(intent)
                        dismiss()

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_two_close_right).text = "動画広告を見る"
                dialog.findViewById<TextView>(R.id.dialog_two_close_right).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        /*  動画広告呼び出し  */

                        dialog.findViewById<TextView>(R.id.dialog_two_close_right).text = "ロード中..."
                        dialog.findViewById<TextView>(R.id.dialog_two_close_left).isClickable = false
                        dialog.findViewById<TextView>(R.id.dialog_two_close_left).isEnabled = false
                        dialog.findViewById<TextView>(R.id.dialog_two_close_right).isClickable = false
                        dialog.findViewById<TextView>(R.id.dialog_two_close_right).isEnabled = false
                        dialog.findViewById<TextView>(R.id.dialog_two_close_close).isClickable = false
                        dialog.findViewById<TextView>(R.id.dialog_two_close_close).isEnabled = false
                        dialog.setCancelable(false)

                        // As in ids 15 and 20, the locked dialog is passed in so the ad code can
                        // work with it.
                        ControllerTicket(context!!).getInstance().playRewardedAd(dialog)

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_two_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()

                    }
                })

            }

            /*  リトライする？  */
            28 -> {

                // Id 28 confirms a check mode retry, which the body says also costs a passport.
                // The right button calls the host's onDecidedRetryCheckMode before dismissing, so
                // the host must implement ListenerQuiz.MyQuizListener.
                dialog.setContentView(R.layout.dialog_two_button_close)

                dialog.findViewById<TextView>(R.id.dialog_two_close_title).text = "リトライする？"
                dialog.findViewById<ImageView>(R.id.dialog_two_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_elephant_red, null
                )!!)

                dialog.findViewById<TextView>(R.id.dialog_two_close_body).text = "リトライ時もパスポートを1枚消費します。\n" +
                        "チェックモードをリトライしますか？\n" +
                        "(特訓プランに登録すると何度でもプレイできます。)"


                dialog.findViewById<TextView>(R.id.dialog_two_close_left).text = "キャンセル"
                dialog.findViewById<TextView>(R.id.dialog_two_close_left).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_two_close_right).text = "はい"
                dialog.findViewById<TextView>(R.id.dialog_two_close_right).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        (context as ListenerQuiz.MyQuizListener).onDecidedRetryCheckMode()
                        dismiss()
                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_two_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()

                    }
                })

            }

            /*  動画広告を見て回復  */
            29 -> {

                // Id 29 is built exactly like id 27, with the same texts, image and buttons.
                dialog.setContentView(R.layout.dialog_two_button_close)

                dialog.findViewById<TextView>(R.id.dialog_two_close_title).text = "動画広告を見て回復"
                dialog.findViewById<ImageView>(R.id.dialog_two_close_image).setImageDrawable(ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_elephant_incorrect, null
                )!!)

                dialog.findViewById<TextView>(R.id.dialog_two_close_body).text = "残念ながら、もうパスポートがありません。\n" +
                        "パスポートが不要になる特訓プランに加入するか、動画広告を最後まで見てパスポートをゲットしよう！"

                dialog.findViewById<TextView>(R.id.dialog_two_close_left).text = "特訓プランを試す"
                dialog.findViewById<TextView>(R.id.dialog_two_close_left).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        val intent = Intent(context, BillingActivity::class.java)
                        startActivity(intent)
                        dismiss()

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_two_close_right).text = "動画広告を見る"
                dialog.findViewById<TextView>(R.id.dialog_two_close_right).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        /*  動画広告呼び出し  */

                        dialog.findViewById<TextView>(R.id.dialog_two_close_right).text = "ロード中..."
                        dialog.findViewById<TextView>(R.id.dialog_two_close_left).isClickable = false
                        dialog.findViewById<TextView>(R.id.dialog_two_close_left).isEnabled = false
                        dialog.findViewById<TextView>(R.id.dialog_two_close_right).isClickable = false
                        dialog.findViewById<TextView>(R.id.dialog_two_close_right).isEnabled = false
                        dialog.findViewById<TextView>(R.id.dialog_two_close_close).isClickable = false
                        dialog.findViewById<TextView>(R.id.dialog_two_close_close).isEnabled = false
                        dialog.setCancelable(false)

                        ControllerTicket(context!!).getInstance().playRewardedAd(dialog)

                    }
                })

                dialog.findViewById<TextView>(R.id.dialog_two_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()

                    }
                })

            }

            /*  ルールDIALOG  */
            30 -> {
                // Id 30 shows the rules in a scrolling layout, reset to its top, together with the
                // monthly price.
                dialog.setContentView(R.layout.dialog_rule)

                //ruleのscrollviewの先頭へ移動
                dialog.findViewById<ScrollView>(R.id.dialog_rule_scroll).isSmoothScrollingEnabled = false
                // Smooth scrolling is turned off around fullScroll so the jump to the top happens
                // at once instead of animating. It is turned back on afterwards for the user's own
                // scrolling.
                dialog.findViewById<ScrollView>(R.id.dialog_rule_scroll).fullScroll(View.FOCUS_UP)
                dialog.findViewById<ScrollView>(R.id.dialog_rule_scroll).isSmoothScrollingEnabled = true

                //価格情報設置
                dialog.findViewById<TextView>(R.id.dialog_rule_price).text = "月額：" + ControllerBilling(context!!).getInstance().price

                // The price line above is read from ControllerBilling once, when the dialog is
                // built, and appended to a fixed monthly prefix; it is not refreshed while the
                // dialog is open. The close view below only dismisses.
                dialog.findViewById<TextView>(R.id.dialog_rule_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()

                    }
                })

            }

            /*  使用ライセンス  */
            31 -> {
                // Id 31 shows a third-party license notice as fixed body text and, like id 17,
                // sets no image.
                dialog.setContentView(R.layout.dialog_close)

                dialog.findViewById<TextView>(R.id.dialog_close_title).text = "使用ライセンス"
                dialog.findViewById<TextView>(R.id.dialog_close_body).text = "\n" +
                        "・Copyright (c) 2012-2019 Adjust GmbH, http://www.adjust.com\n\n"

                dialog.findViewById<TextView>(R.id.dialog_close_close).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        dismiss()

                    }
                })
            }

        }

        // For an id with no branch, the dialog is returned with only the window setup above and
        // no content view.
        return dialog
    }
}
