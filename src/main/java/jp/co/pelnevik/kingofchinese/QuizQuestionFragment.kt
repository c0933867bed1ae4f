/*
 * Shows one quiz question with three shuffled answer choices, fits their text, and tells the host
 * activity, through ListenerQuiz.MyQuizListener, whether the tapped choice is correct. The host
 * calls setQuestionFragment once the view exists. That method fills the quiz_ans*_back views,
 * clears and disables the tappable quiz_ans* views, and starts setTextSize. setTextSize shrinks
 * the text 1px per pass on 25ms retries; only at the end does it copy the text and sizes into the
 * tappable views and enable them. For users without a purchase, a nend native video ad loads on
 * the first question and reloads 750ms after each completed play. All delayed work goes through
 * one Handler, which onDestroyView clears.
 */
package jp.co.pelnevik.kingofchinese

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment

import java.util.Collections

import net.nend.android.NendAdNativeMediaView
import net.nend.android.NendAdNativeMediaViewListener
import net.nend.android.NendAdNativeVideo
import net.nend.android.NendAdNativeVideoLoader

class QuizQuestionFragment : Fragment(), ListenerAdFragment.MyFragmentListener {
    /**
     * Root view returned by onCreateView; the ad code looks views up on it, while the rest uses
     * requireView(), which returns the same view while it is attached.
     */
    lateinit var currentQuestionFragment: View
    /**
     * Stays null until the first setQuestionFragment call, so a tap before then reports nothing.
     */
    var listenerQuiz: ListenerQuiz.MyQuizListener? = null
    /**
     * Text sizes in pixels. setTextSize starts each choice at maxTextSize and stops shrinking once
     * a size is no longer above minTextSize.
     */
    var maxTextSize = 0f
    var minTextSize = 0f
    /**
     * Set only by the ad-loading code, so teardown checks isInitialized before touching either
     * one.
     */
    lateinit var nendLoader: NendAdNativeVideoLoader
    lateinit var videoAd: NendAdNativeVideo
    /**
     * The correct choice for the current question; checkAnswer compares a tapped view's text
     * against it.
     */
    var answer = ""
    /**
     * One handler carries every delayed retry and ad reload, so onDestroyView can cancel all of
     * them in one call.
     */
    var handler: Handler = Handler()
    /**
     * Holds the task most recently posted; each retry replaces it, and it starts as a task that
     * does nothing.
     */
    var runnable: Runnable = Runnable {  }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        currentQuestionFragment = inflater.inflate(R.layout.quiz_fragment_question, container, false)
        // The maximum is 1.5 times the minimum; for example, a factor of 2 gives min 32px and max
        // 48px.
        minTextSize = (timesSpToPx * 16)
        maxTextSize = (timesSpToPx * 16) * 1.5f

        return currentQuestionFragment
    }

    /**
     * Requires the view to exist, because requireView() throws otherwise. The context must
     * implement ListenerQuiz.MyQuizListener, or the cast on the first line throws
     * ClassCastException.
     */
    fun setQuestionFragment(
        question: String,
        answer: String,
        mistake1: String,
        mistake2: String,
        currentQuizNum: Int,
        currentScore: Int,
        quizCount: Int,
        context: Context
    ) {
        listenerQuiz = context as ListenerQuiz.MyQuizListener
        this.answer = answer

        // Smooth scrolling is switched off around fullScroll so the new question jumps to the top
        // at once instead of animating.
        requireView().findViewById<ScrollView>(R.id.quiz_container).isSmoothScrollingEnabled = false
        requireView().findViewById<ScrollView>(R.id.quiz_container)
            .fullScroll(View.FOCUS_UP)
        requireView().findViewById<ScrollView>(R.id.quiz_container).isSmoothScrollingEnabled = true
        // Shown as a 1-based question number, because currentQuizNum counts from 0.
        requireView().findViewById<TextView>(R.id.quiz_current_quiz).text =
            "${currentQuizNum + 1}問目　正答数：${currentScore}問 / ${quizCount}問中"
        requireView().findViewById<TextView>(R.id.quiz_question).text =
            question

        // The correct answer is mixed with the two wrong ones. If a wrong choice equals the
        // answer, tapping either one counts as correct.
        val answerChoices = mutableListOf(answer, mistake1, mistake2)
        Collections.shuffle(answerChoices)
        // Each measuring view is reset to the maximum size so every question starts fitting from
        // the largest text, not from the previous question's shrunken size.
        requireView().findViewById<TextView>(R.id.quiz_ans1_back).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            maxTextSize
        )
        requireView().findViewById<TextView>(R.id.quiz_ans2_back).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            maxTextSize
        )
        requireView().findViewById<TextView>(R.id.quiz_ans3_back).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            maxTextSize
        )
        requireView().findViewById<TextView>(R.id.quiz_ans1_back).text = answerChoices[0]
        requireView().findViewById<TextView>(R.id.quiz_ans2_back).text = answerChoices[1]
        requireView().findViewById<TextView>(R.id.quiz_ans3_back).text = answerChoices[2]
        // The tappable views stay blank and disabled until setTextSize has settled the sizes, so a
        // choice cannot be tapped while its text is still being resized.
        requireView().findViewById<TextView>(R.id.quiz_ans1).text = ""
        requireView().findViewById<TextView>(R.id.quiz_ans2).text = ""
        requireView().findViewById<TextView>(R.id.quiz_ans3).text = ""
        requireView().findViewById<TextView>(R.id.quiz_ans1).setOnClickListener { view -> checkAnswer(view as TextView) }
        requireView().findViewById<TextView>(R.id.quiz_ans2).setOnClickListener { view -> checkAnswer(view as TextView) }
        requireView().findViewById<TextView>(R.id.quiz_ans3).setOnClickListener { view -> checkAnswer(view as TextView) }

        // Ad handling runs only when the layout contains the nend video ad view.
        if(currentQuestionFragment.findViewById<View>(R.id.nend_video_ad) != null) {
            val controllerBilling = ControllerBilling(context)
            // getInstance() must return non-null here, and isPurchased must not be null, or the
            // !! throws.
            if (!controllerBilling.getInstance()?.isPurchased!!) {
                // Only the first question loads an ad. On later questions removeAd acts only when
                // the purchase flag is true, so without a purchase the ad from the first question
                // stays in place.
                if (currentQuizNum == 0) {
                    setNativeAd()
                } else {
                    removeAd(context)
                }

            } else {
                removeAd(context)
            }
        }
        requireView().findViewById<TextView>(R.id.quiz_ans1).isEnabled = false
        requireView().findViewById<TextView>(R.id.quiz_ans2).isEnabled = false
        requireView().findViewById<TextView>(R.id.quiz_ans3).isEnabled = false
        // Fitting starts from maxTextSize for all three choices; the rest of the work continues
        // asynchronously through the handler.
        setTextSize(
            requireView().findViewById<TextView>(R.id.quiz_ans1_back).text.toString(),
            requireView().findViewById<TextView>(R.id.quiz_ans2_back).text.toString(),
            requireView().findViewById<TextView>(R.id.quiz_ans3_back).text.toString(),
            maxTextSize,
            maxTextSize,
            maxTextSize
        )
    }

    /**
     * Compares the view's text with the stored answer by equality. Only the quiz_ans* views are
     * wired here, and they get their text in the final step of setTextSize.
     */
    fun checkAnswer(view: TextView) {
        listenerQuiz?.onCheckedAns(view.text == answer)
    }

    // 回答欄に収まるまで文字サイズを1pxずつ縮小し、決まったら回答ボタンに反映する
    fun setTextSize(
        str1: String,
        str2: String,
        str3: String,
        size1: Float,
        size2: Float,
        size3: Float
    ) {
        // s1..s3 are the working sizes for this pass. size1..size3 stay at the values passed in
        // and decide whether each choice may still shrink.
        var s1 = size1
        var s2 = size2
        var s3 = size3
        // Covers sizes computed as zero or negative in onCreateView. The sizes are recomputed, the
        // measuring views reset, and fitting restarts from the maximum after 25ms.
        if(maxTextSize <= 0) {
            // サイズ未設定の時は計算し直して再試行
            minTextSize = (timesSpToPx * 16)
            maxTextSize = (timesSpToPx * 16) * 1.5f
            requireView().findViewById<TextView>(R.id.quiz_ans1_back).setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                maxTextSize
            )
            requireView().findViewById<TextView>(R.id.quiz_ans2_back).setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                maxTextSize
            )
            requireView().findViewById<TextView>(R.id.quiz_ans3_back).setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                maxTextSize
            )
            runnable = Runnable {
                setTextSize(
                    str1,
                    str2,
                    str3,
                    maxTextSize,
                    maxTextSize,
                    maxTextSize
                )
            }
            handler.postDelayed(runnable, 25)
            return
        }
        val answerTextView1: TextView = requireView().findViewById(R.id.quiz_ans1_back)
        val layout1 = answerTextView1.layout
        val answerTextView2: TextView = requireView().findViewById(R.id.quiz_ans2_back)
        val layout2 = answerTextView2.layout
        val answerTextView3: TextView = requireView().findViewById(R.id.quiz_ans3_back)
        val layout3 = answerTextView3.layout
        // A TextView has no Layout until it has been measured and laid out, so the same sizes are
        // retried 25ms later.
        if(layout1 == null || layout2 == null || layout3 == null) {
            runnable = Runnable {
                setTextSize(
                    str1,
                    str2,
                    str3,
                    s1,
                    s2,
                    s3
                )
            }
            handler.postDelayed(runnable, 25)
            return
        }
        // Throws if the fragment is detached; onDestroyView removes pending retries so they do not
        // run after the view is gone.
        val scale = context!!.resources.displayMetrics.density
        if (scale <= 0) {
            runnable = Runnable {
                setTextSize(
                    str1,
                    str2,
                    str3,
                    s1,
                    s2,
                    s3
                )
            }
            handler.postDelayed(runnable, 25)
            return
        }
        val answerLines1 = layout1.lineCount
        val answerLines2 = layout2.lineCount
        val answerLines3 = layout3.lineCount
        var isReduce = false
        // A choice already at or below minTextSize is left alone; sizes drop 1px at a time from
        // max, so with 48 and 32 a choice stops at 32 after 16 steps.
        if (size1 > minTextSize) { // 文字サイズがmin以下の時は縮小しない
            // Ellipsis on the last line means text was cut off, so the choice shrinks without
            // checking its height.
            if (answerLines1 >= 1 && 0 < layout1.getEllipsisCount(answerLines1 - 1)) { // 最終行で省略された文字があるなら
                isReduce = true
                s1 -= 1f
            } else {
                // Estimates the text height as size times line count and compares it with the view
                // height minus 1.5 × 24dp. For example, at density 2 with a 200px view, the limit
                // is 200 − 72 = 128. Three lines at 48px (144) shrink, and shrinking continues
                // until 42px gives 126.
                val lines = (s1 * answerLines1).toDouble()
                val height: Double =
                    requireView().findViewById<TextView>(R.id.quiz_ans1_back).height.toDouble()
                val padding = 24f
                if (lines > height - 1.5 * (context!!.resources.displayMetrics.density * padding)) {
                    isReduce = true
                    s1 -= 1f
                }
            }
        }
        // Same test as for the first choice, applied to the second.
        if (size2 > minTextSize) { // 文字サイズがmin以下の時は縮小しない
            if (answerLines2 >= 1 && 0 < layout2.getEllipsisCount(answerLines2 - 1)) { // 最終行で省略された文字があるなら
                isReduce = true
                s2 -= 1f
            } else {
                val lines = (s2 * answerLines2).toDouble()
                val height: Double =
                    requireView().findViewById<TextView>(R.id.quiz_ans2_back).height.toDouble()
                val padding = 24f
                if (lines > height - 1.5 * (context!!.resources.displayMetrics.density * padding)) {
                    isReduce = true
                    s2 -= 1f
                }
            }
        }
        // Same test as for the first choice, applied to the third.
        if (size3 > minTextSize) { // 文字サイズがmin以下の時は縮小しない
            if (answerLines3 >= 1 && 0 < layout3.getEllipsisCount(answerLines3 - 1)) { // 最終行で省略された文字があるなら
                isReduce = true
                s3 -= 1f
            } else {
                val lines = (s3 * answerLines3).toDouble()
                val height: Double =
                    requireView().findViewById<TextView>(R.id.quiz_ans3_back).height.toDouble()
                val padding = 24f
                if (lines > height - 1.5 * (context!!.resources.displayMetrics.density * padding)) {
                    isReduce = true
                    s3 -= 1f
                }
            }
        }
        // If any choice shrank, the new sizes go to the measuring views and the text is set again
        // so they lay out anew. The check then repeats 25ms later with the reduced sizes, one
        // pixel per pass.
        if (isReduce) {
            requireView().findViewById<TextView>(R.id.quiz_ans1_back).setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                s1
            )
            requireView().findViewById<TextView>(R.id.quiz_ans2_back).setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                s2
            )
            requireView().findViewById<TextView>(R.id.quiz_ans3_back).setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                s3
            )
            requireView().findViewById<TextView>(R.id.quiz_ans1_back).text = str1
            requireView().findViewById<TextView>(R.id.quiz_ans2_back).text = str2
            requireView().findViewById<TextView>(R.id.quiz_ans3_back).text = str3
            runnable = Runnable {
                setTextSize(
                    str1,
                    str2,
                    str3,
                    s1,
                    s2,
                    s3
                )
            }
            handler.postDelayed(runnable, 25)
        } else {
            // No choice needs to shrink any more, so the settled sizes and text move to the
            // tappable views and taps are enabled. This is the only place they become enabled.
            requireView().findViewById<TextView>(R.id.quiz_ans1).setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                s1
            )
            requireView().findViewById<TextView>(R.id.quiz_ans2).setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                s2
            )
            requireView().findViewById<TextView>(R.id.quiz_ans3).setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                s3
            )
            requireView().findViewById<TextView>(R.id.quiz_ans1).text = str1
            requireView().findViewById<TextView>(R.id.quiz_ans2).text = str2
            requireView().findViewById<TextView>(R.id.quiz_ans3).text = str3
            requireView().findViewById<TextView>(R.id.quiz_ans1).isEnabled = true
            requireView().findViewById<TextView>(R.id.quiz_ans2).isEnabled = true
            requireView().findViewById<TextView>(R.id.quiz_ans3).isEnabled = true
        }
    }

    /**
     * Creates the loader and fills whichever ad views exist in the layout. Only an ad that has
     * video is stored and shown; a failed load leaves the views unchanged.
     */
    fun setNativeAd() {
        // 引数には Context オブジェクト、spotId、apiKey を指定します。
        nendLoader = NendAdNativeVideoLoader(context!!, 0, "YOUR_NEND_API_KEY")
        // 動画付きネイティブ広告の読み込みを行います。
        nendLoader.loadAd(object : NendAdNativeVideoLoader.Callback {
            // 正常に読み込みが完了すると呼ばれます。
            override fun onSuccess(nendAdNativeVideo: NendAdNativeVideo?) {
                nendAdNativeVideo?.let {
                    if (it.hasVideo()) {
                        videoAd = it
                        // 読み込み成功時に広告のデータをViewに設定。
                        if(currentQuestionFragment.findViewById<View>(R.id.nend_quiz_action) != null) {
                            val actionButton: TextView =
                                currentQuestionFragment.findViewById(R.id.nend_quiz_action)
                            actionButton.text = videoAd.callToActionText
                        }
                        if(currentQuestionFragment.findViewById<View>(R.id.nend_quiz_title) != null) {
                            val titleText: TextView = currentQuestionFragment.findViewById(R.id.nend_quiz_title)
                            titleText.text = videoAd.titleText
                        }
                        if(currentQuestionFragment.findViewById<View>(R.id.nend_quiz_description) != null) {
                            val descriptionText: TextView =
                                currentQuestionFragment.findViewById(R.id.nend_quiz_description)
                            descriptionText.text = videoAd.descriptionText
                        }
                        if(currentQuestionFragment.findViewById<View>(R.id.nend_quiz_rating) != null) {
                            val ratingView: RatingBar = currentQuestionFragment.findViewById(R.id.nend_quiz_rating)
                            ratingView.rating = videoAd.userRating
                        }
                        if(currentQuestionFragment.findViewById<View>(R.id.nend_quiz_video) != null) {
                            val videoContainer: NendAdNativeMediaView =
                                currentQuestionFragment.findViewById(R.id.nend_quiz_video)
                            videoContainer.setMedia(videoAd)
                        }
                        if(currentQuestionFragment.findViewById<View>(R.id.nend_quiz_video) != null) {
                            val videoContainer: NendAdNativeMediaView =
                                currentQuestionFragment.findViewById(R.id.nend_quiz_video)
                            // When playback completes, onCompletePlayAd schedules the next load,
                            // so ads keep cycling for as long as the view lives.
                            videoContainer.mediaViewListener = object : NendAdNativeMediaViewListener {
                                override fun onError(errorCode: Int, message: String?) {

                                }
                                override fun onOpenFullScreen(mediaView: NendAdNativeMediaView?) {

                                }
                                override fun onCloseFullScreen(mediaView: NendAdNativeMediaView?) {

                                }
                                override fun onStartPlay(mediaView: NendAdNativeMediaView?) {

                                }
                                override fun onStopPlay(mediaView: NendAdNativeMediaView?) {

                                }
                                override fun onCompletePlay(mediaView: NendAdNativeMediaView?) {
                                    onCompletePlayAd()
                                }
                            }
                        }
                    }
                }
            }

            // 読み込みが失敗すると呼ばれます。
            override fun onFailure(nendAdNativeVideoLoaderError: Int) {
            }
        })
    }

    // 再生完了後、少し待ってから広告を読み込み直す
    fun onCompletePlayAd() {
        // Runs 750ms after a play completes. It deactivates the finished ad, releases the old
        // loader, then loads and binds a new ad the same way setNativeAd does, with the same
        // completion hook, so the cycle repeats.
        runnable = Runnable {
            // The ended ad and its loader are let go before the next one loads.
            if (videoAd.hasVideo()) videoAd.deactivate()
            nendLoader.releaseLoader()
            nendLoader = NendAdNativeVideoLoader(
                context!!,
                0,
                "YOUR_NEND_API_KEY"
            )
            // 動画付きネイティブ広告の読み込みを行います。
            nendLoader.loadAd(object : NendAdNativeVideoLoader.Callback {
                // 正常に読み込みが完了すると呼ばれます。
                override fun onSuccess(nendAdNativeVideo: NendAdNativeVideo?) {
                    nendAdNativeVideo?.let {
                        if (it.hasVideo()) {
                            videoAd = it
                            // 読み込み成功時に広告のデータをViewに設定。
                            if (currentQuestionFragment.findViewById<View>(R.id.nend_quiz_action) != null) {
                                val actionButton: TextView =
                                    currentQuestionFragment.findViewById(R.id.nend_quiz_action)
                                actionButton.text = videoAd.callToActionText
                            }
                            if (currentQuestionFragment.findViewById<View>(R.id.nend_quiz_title) != null) {
                                val titleText: TextView = currentQuestionFragment.findViewById(R.id.nend_quiz_title)
                                titleText.text = videoAd.titleText
                            }
                            if (currentQuestionFragment.findViewById<View>(R.id.nend_quiz_description) != null) {
                                val descriptionText: TextView =
                                    currentQuestionFragment.findViewById(R.id.nend_quiz_description)
                                descriptionText.text = videoAd.descriptionText
                            }
                            if (currentQuestionFragment.findViewById<View>(R.id.nend_quiz_rating) != null) {
                                val ratingView: RatingBar = currentQuestionFragment.findViewById(R.id.nend_quiz_rating)
                                ratingView.rating = videoAd.userRating
                            }
                            if (currentQuestionFragment.findViewById<View>(R.id.nend_quiz_video) != null) {
                                val videoContainer: NendAdNativeMediaView =
                                    currentQuestionFragment.findViewById(R.id.nend_quiz_video)
                                videoContainer.setMedia(videoAd)
                            }
                            if (currentQuestionFragment.findViewById<View>(R.id.nend_quiz_video) != null) {
                                val videoContainer: NendAdNativeMediaView =
                                    currentQuestionFragment.findViewById(R.id.nend_quiz_video)
                                videoContainer.mediaViewListener =
                                    object : NendAdNativeMediaViewListener {
                                        override fun onError(
                                            errorCode: Int,
                                            message: String?
                                        ) {

                                        }

                                        override fun onOpenFullScreen(mediaView: NendAdNativeMediaView?) {

                                        }

                                        override fun onCloseFullScreen(mediaView: NendAdNativeMediaView?) {

                                        }

                                        override fun onStartPlay(mediaView: NendAdNativeMediaView?) {

                                        }

                                        override fun onStopPlay(mediaView: NendAdNativeMediaView?) {

                                        }

                                        override fun onCompletePlay(mediaView: NendAdNativeMediaView?) {
                                            onCompletePlayAd()
                                        }
                                    }
                            }
                        }
                    }
                }

                // 読み込みが失敗すると呼ばれます。
                override fun onFailure(nendAdNativeVideoLoaderError: Int) {
                }
            })
        }
        // Uses the shared handler, so onDestroyView cancels a reload that has not started yet.
        handler.postDelayed(runnable, 750)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Text fitting retries and an ad reload still waiting need the view and context.
        handler.removeCallbacksAndMessages(null)
        // The ad and loader may never have been created, for example when no ad loaded or the user
        // had purchased, hence the isInitialized checks.
        if (::videoAd.isInitialized && videoAd.hasVideo()) videoAd.deactivate()
        if (::nendLoader.isInitialized) nendLoader.releaseLoader()
    }

    /**
     * Acts only when the purchase flag is true, and throws if getInstance() returns null or
     * isPurchased is null. It removes the quiz_nend container from its parent, then deactivates
     * the ad and releases the loader when they exist.
     */
    override fun removeAd(context: Context) {
        val controllerBilling = ControllerBilling(context)
        if (controllerBilling.getInstance()?.isPurchased!!) {
            if(currentQuestionFragment.findViewById<View>(R.id.nend_video_ad) != null) {
                val adContainer: LinearLayout = requireView().findViewById(R.id.quiz_nend)
                (adContainer.parent as ViewGroup).removeView(adContainer)
            }
            if(::videoAd.isInitialized) {
                if (videoAd.hasVideo()) videoAd.deactivate()
            }
            if(::nendLoader.isInitialized) {
                nendLoader.releaseLoader()
            }
        }
    }
}
