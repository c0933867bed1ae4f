/*
 * Shows the quiz series of one script as cards under a header of totals, with an optional native
 * video ad placed above them. The host calls setSeriesFragment after the view exists. That call
 * keeps only the data whose keys start with script, launches the coroutine that builds the cards,
 * and fills the totals. The coroutine posts one card at a time to handler, so the cards are added
 * on the thread that made the fragment, and the last post reports through listenerMain. The ad
 * view is managed by setNativeAd, which creates it, and onChangedFragment, removeAd and
 * resetSeriesCards, which tear it down; after an ad finishes playing, onCompletePlayAd loads the
 * next one through the same handler. Subclasses override script, fragmentTag and layout.
 */
package jp.co.pelnevik.kingofchinese

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import jp.co.pelnevik.kingofchinese.ChineseContract.SeriesContent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.nend.android.NendAdNativeMediaView
import net.nend.android.NendAdNativeMediaViewListener
import net.nend.android.NendAdNativeVideo
import net.nend.android.NendAdNativeVideoLoader

open class MainTraditSeriesFragment : Fragment(), ListenerMainNativeAdFragment.MyFragmentListener, ListenerAdFragment.MyFragmentListener {
    // The script: leading digit of its series IDs, this fragment's tag and its layout.
    open val script = '1'
    open val fragmentTag = "tag_main_tradit"
    open val layout = R.layout.fragment_tradit
    /**
     * Set from the context in setSeriesFragment and cleared by onCardSelected, so card loads and
     * selections reach the host only while it is set.
     */
    var listenerMain: ListenerMain.MyListener? = null
    /**
     * The inflated ad view. While it is non-null, setNativeAd does nothing, so only one ad view is
     * added at a time.
     */
    var nendView: View? = null
    /**
     * Assigned in setNativeAd and replaced in each reload. Teardown checks isInitialized because
     * no loader exists when the app is purchased.
     */
    lateinit var nendLoader: NendAdNativeVideoLoader
    /**
     * Built with the looper of the thread that creates the fragment, so card inflation and ad
     * reloads posted here run on that thread.
     */
    var handler: Handler = Handler()
    /**
     * Replaced on each onCompletePlayAd call. The empty default lets the field stay non-null
     * before any ad has finished.
     */
    var runnable = Runnable {  }
    // The coroutine building the cards, cancelled with the view.
    var cardsJob: Job? = null

    /**
     * Holds the last loaded ad that has a video. Set only in a load callback.
     */
    lateinit var videoAd: NendAdNativeVideo


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Hides the fragment tagged fragmentTag as soon as its view is created. It throws if
        // no fragment carries that tag.
        fragmentManager?.beginTransaction()?.hide(fragmentManager?.findFragmentByTag(fragmentTag)!!)?.commitAllowingStateLoss()

        // The view is inflated but not attached. The cards and the ad are added later through
        // setSeriesFragment.
        return inflater.inflate(layout, container, false)
    }

    /**
     * initialize setting
     * @param progress_paging progressbar while loading views
     * @param stageCorrectData correct count map
     * @param stageClearedData clear stage map
     * @param context activity context
     */
    fun setSeriesFragment(progress_paging: ProgressBar, stageCorrectData: MutableMap<String, Int>, stageClearedData: MutableMap<String, String>, context: Context) {
        // Throws ClassCastException if the host context does not implement
        // ListenerMain.MyListener.
        listenerMain = context as ListenerMain.MyListener
        // Purchased users get no ad view at all, so later teardown calls find nendView null and
        // nothing initialized.
        if (!ControllerBilling(context).getInstance().isPurchased) setNativeAd()

        //filter traditional seriesID only
        val seriesCorrectData = mutableMapOf<String, Int>().apply {
            // Keys starting with script belong to this fragment's series. An empty key would throw
            // here.
            stageCorrectData.filter { it.key[0] == script }.forEach {
                this[it.key] = it.value
            }
        }

        // The job is kept so onDestroyView can stop cards from being posted after the view is
        // gone.
        cardsJob = setSeriesCards(progress_paging, seriesCorrectData, context)
        // Runs right away on the calling thread and does not wait for the cards to finish.
        setSeriesData(seriesCorrectData, stageClearedData)
    }

    /**
     * update totals headers
     * @param correctData map correct count
     * @param stageClearedData map cleared stage
     */
    fun setSeriesData(correctData: MutableMap<String, Int>, stageClearedData: MutableMap<String, String>) {
        // Every total starts at zero, so a script with no cleared entries shows 0 and a 0% ratio.
        var cleared = 0
        var seriesCount = 0
        var challenge = 0
        var questionCount = 0
        var correctCount = 0

        stageClearedData.forEach { (seriesID, clearStage) ->
            if (seriesID[0] == script) {
                // A series counts as cleared when its clear stage is the last stage. For example,
                // series 1001 with 5 stages gives 10010000 + 5 = 10010005, which matches a clear
                // stage of "10010005". A series missing from seriesSet is treated as having one
                // stage.
                if (clearStage == ((ChineseContract.seriesSet[seriesID]?.stagesCount ?: 1) + (seriesID + "0000").toInt()).toString()) cleared++
                seriesCount++
                val nextStage = (clearStage.toInt() + 1).toString()
                // The elvis binds tighter than >=, so a missing next stage becomes -1 and fails
                // the check. Each stage counts as 10 questions. Clear stage "10010003" gives 30,
                // or 40 if "10010004" has a count of 0 or more.
                challenge += when (correctData[nextStage] ?: -1 >= 0) {
                    true -> (clearStage.substring(4).toInt() * 10) + 10
                    false ->  clearStage.substring(4).toInt() * 10
                }
                // Sums the quiz totals of each series with a clear record. Unknown series add 0.
                questionCount += ChineseContract.seriesSet[seriesID]?.quizzesCount ?: 0
            }
        }

        correctData.forEach {
            // Negative counts are skipped. They are the same entries the challenge check above
            // treats as not started.
            correctCount += if (it.value > 0) it.value else 0
        }

        requireView().findViewById<TextView>(R.id.series_cleared_tradit).text = cleared.toString()
        requireView().findViewById<TextView>(R.id.series_count_tradit).text = seriesCount.toString()
        // Integer percentage that rounds down. For example, 7 cleared of 20 gives 35.
        requireView().findViewById<TextView>(R.id.series_ratio_tradit).text  = "(" + (if (seriesCount > 0) (cleared * 100 / seriesCount).toString() else "0") + "％)"
        requireView().findViewById<TextView>(R.id.quiz_challenge_tradit).text = challenge.toString()
        requireView().findViewById<TextView>(R.id.quiz_count_tradit).text = "/" + questionCount + "問中"
        // Also an integer percentage of the challenged questions, so 23 correct of 40 shows 57.
        requireView().findViewById<TextView>(R.id.correct_ratio_tradit).text = if (challenge > 0) (correctCount * 100 / challenge).toString() else "0"
        requireView().findViewById<TextView>(R.id.correct_count_tradit).text = "$correctCount/$challenge" + "問中"
    }

    /**
     * set series cards
     * @param progress_paging progressbar while creating series cards
     * @param correctData map correct count
     * @param context activity context
     */
    fun setSeriesCards(progress_paging: ProgressBar, correctData: MutableMap<String, Int>, context: Context): Job = GlobalScope.launch(Dispatchers.Default) {
        // Read on a Default dispatcher thread. requireView throws if the view was destroyed before
        // the coroutine started.
        val container = requireView().findViewById<LinearLayout>(R.id.tradit_container)
        // An already filled container is left as it is, so calling this again only repeats the
        // loaded notice.
        if (container.childCount <= 0) {
            val totalCount = mutableMapOf<String, SeriesContent>().apply {
                ChineseContract.seriesSet.filter { it.key[0] == script }.forEach {
                    this[it.key] = it.value
                }
            }

            // The progress bar's maximum is the number of this script's series, and each posted
            // card moves it by one.
            progress_paging.max = totalCount.size
            progress_paging.progress = 0

            // A short pause before the cards are posted.
            delay(250)

            // Rebuilds the same filtered set used for totalCount. Its size sets the loop bound.
            val seriesMap = mutableMapOf<String, SeriesContent>().apply{
                ChineseContract.seriesSet.filter { it.key[0] == script }.forEach {
                    this[it.key] = it.value
                }
            }

            // With no series for this script the coroutine ends here, and onLoadedCards is not
            // called.
            seriesMap.size.let { size ->
                if (size < 1) return@launch

                for (i in 1..size) {
                    // Series IDs are assumed to run contiguously from script001. For example, 3
                    // traditional series give 1001, 1002 and 1003.
                    val seriesID = (i + "${script}000".toInt()).toString()
                    // Inflation and addView run on handler's thread, not on this background
                    // coroutine.
                    handler.post {
                        // A series is drawn as locked unless isOpenedWithoutClear is true. It is
                        // drawn as cleared when stage 0001 has a positive correct count.
                        addSeriesCards(seriesID,
                            ChineseContract.seriesSet[seriesID]?.isOpenedWithoutClear?.not() ?: true,
                            (correctData[seriesID + "0001"] ?: 0) > 0,
                            ChineseContract.seriesSet[seriesID]?.name ?: ""
                        )

                        // The load notice fires on the post whose index equals the series count,
                        // which is normally the last card.
                        ChineseContract.seriesSet.filter { it.key[0] == script }.apply {
                            if (i == this.size) listenerMain?.onLoadedCards()
                        }
                    }

                    // The pause between posts is also a cancellation point, so cancelling cardsJob
                    // stops any further posts.
                    delay(5)

                    progress_paging.progress = i
                }
            }
        } else {
            // The cards already exist, so only the load notice is sent, after the same short
            // pause.
            delay(250)
            handler.post {
                listenerMain?.onLoadedCards()
            }
        }
    }

    /**
     * inflate series cards to linear layout
     * @param seriesID series ID
     * @param isLocked locking status
     * @param isCleared clear status
     * @param stageTitle series name
     */
    fun addSeriesCards(seriesID: String, isLocked: Boolean, isCleared: Boolean, stageTitle: String) {
            // Locked takes precedence over cleared. A locked series gets the locked layout and no
            // click handler, whatever its correct count.
            val inflatedView: View = when {
                isLocked -> {
                    // Inflated with no parent, so the layout's root parameters are not applied.
                    // The !! throws if the fragment has no activity.
                    activity?.layoutInflater?.inflate(R.layout.card_locked, null)?.apply {
                        this.findViewById<TextView>(R.id.stage_title_locked).text = stageTitle
                    }!!
                }

                isCleared -> {
                    activity?.layoutInflater?.inflate(R.layout.card_unlocked_cleared, null)?.apply {
                        this.findViewById<TextView>(R.id.stage_title_cleared).text = stageTitle
                        this.setOnClickListener(object: View.OnClickListener {
                            override fun onClick(v: View?) {
                                // The series listener is dropped after the first tap. Later taps
                                // do nothing until setSeriesFragment assigns it again.
                                onCardSelected(seriesID)
                            }
                        })
                    }!!
                }

                else -> {
                    activity?.layoutInflater?.inflate(R.layout.card_unlocked, null)?.apply {
                        this.findViewById<TextView>(R.id.stage_title_unlocked).text = stageTitle
                        this.setOnClickListener(object: View.OnClickListener {
                            override fun onClick(v: View?) {
                                onCardSelected(seriesID)
                            }
                        })
                    }!!
                }
            }

            requireView().findViewById<LinearLayout>(R.id.tradit_container).addView(inflatedView)
    }

    /**
     * Open, so a subclass can change what a tap on a card does.
     */
    open fun onCardSelected(seriesID: String) {
        listenerMain?.onSeriesSelected(seriesID)
        listenerMain = null
    }

    fun setNativeAd() {
        // Guards against a second ad view when the fragment returns or purchase status is checked
        // again.
        if (nendView != null) return

        // Throws if the fragment is not attached to an activity.
        nendView = activity?.layoutInflater?.inflate(R.layout.nend_native_video, null)!!
        // Index 0 places the ad above the header and the cards.
        requireView().findViewById<LinearLayout>(R.id.series_root_tradit).addView(nendView, 0)

        // Creates the loader for the ad that the next call loads.
        nendLoader = NendAdNativeVideoLoader(context!!, 0, "YOUR_NEND_API_KEY")
        nendLoader.loadAd(object: NendAdNativeVideoLoader.Callback {
            override fun onFailure(errorCode: Int) { }
            override fun onSuccess(nendAdNativeVideo: NendAdNativeVideo?) {
                nendAdNativeVideo?.let {
                    // Ads without a video are ignored, so the ad view stays empty until a video ad
                    // loads.
                    if (!it.hasVideo()) return
                    videoAd = it

                    nendView?.let{ it.findViewById<NendAdNativeMediaView>(R.id.nend_video)?.setMedia(videoAd) }
                    nendView?.let {
                        it.findViewById<NendAdNativeMediaView>(R.id.nend_video)?.setMediaViewListener(object:
                            NendAdNativeMediaViewListener {
                            override fun onStartPlay(p0: NendAdNativeMediaView?) {}
                            override fun onCompletePlay(p0: NendAdNativeMediaView?) { onCompletePlayAd() }
                            override fun onOpenFullScreen(p0: NendAdNativeMediaView?) {}
                            override fun onCloseFullScreen(p0: NendAdNativeMediaView?) {}
                            override fun onStopPlay(p0: NendAdNativeMediaView?) {}
                            override fun onError(p0: Int, p1: String?) {}
                        })
                    }
                }
            }
        })
    }

    /**
     * Detaches the ad view and frees the ad and the loader. Setting nendView to null lets
     * setNativeAd build a fresh one later. The cast throws if the ad view has no parent.
     */
    override fun onChangedFragment() {
        nendView?.let {
            (it.parent as ViewGroup).removeView(nendView)
        }

        // deactivate is called only on an ad that still reports a video.
        if (::videoAd.isInitialized && videoAd.hasVideo()) videoAd.deactivate()
        if (::nendLoader.isInitialized) nendLoader.releaseLoader()
        nendView = null
    }

    /**
     * Rebuilds the ad through setNativeAd. The purchase status is not checked here.
     */
    override fun onReturnedFragment() {
        setNativeAd()
    }

    fun resetSeriesCards() {
        requireView().findViewById<LinearLayout>(R.id.tradit_container)!!.removeAllViews()
        // The ad view goes too, with its ad and loader, so setNativeAd adds a single new one.
        onChangedFragment()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cards still to be posted and an ad reload still waiting need the view and context.
        cardsJob?.cancel()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Runs the same teardown as onChangedFragment, but only once the purchase is confirmed, so the
     * ad is not rebuilt.
     */
    override fun removeAd(context: Context) {
        if (ControllerBilling(context).getInstance().isPurchased) {
            nendView?.let {
                (it.parent as ViewGroup).removeView(nendView)
            }

            if (::videoAd.isInitialized && videoAd.hasVideo()) videoAd.deactivate()
            if (::nendLoader.isInitialized) nendLoader.releaseLoader()
            nendView = null
        }
    }

    /**
     * Each finished ad schedules a reload. Because the new ad gets the same media listener, this
     * repeats for every ad that plays to the end.
     */
    override fun onCompletePlayAd() {
        runnable = Runnable {
            // The ended ad and its loader are let go before the next one loads.
            if (videoAd.hasVideo()) videoAd.deactivate()
            nendLoader.releaseLoader()
            // The new loader replaces the released one and is used by the next teardown or reload.
            nendLoader = NendAdNativeVideoLoader(context!!, 0, "YOUR_NEND_API_KEY")
            nendLoader.loadAd(object: NendAdNativeVideoLoader.Callback {
                override fun onFailure(errorCode: Int) { }
                override fun onSuccess(nendAdNativeVideo: NendAdNativeVideo?) {
                    nendAdNativeVideo?.let {
                        if (!it.hasVideo()) return
                        videoAd = it

                        nendView?.let{ it.findViewById<NendAdNativeMediaView>(R.id.nend_video)?.setMedia(videoAd) }
                        nendView?.let {
                            it.findViewById<NendAdNativeMediaView>(R.id.nend_video)?.setMediaViewListener(object:
                                NendAdNativeMediaViewListener {
                                override fun onStartPlay(p0: NendAdNativeMediaView?) {}
                                override fun onCompletePlay(p0: NendAdNativeMediaView?) { onCompletePlayAd() }
                                override fun onOpenFullScreen(p0: NendAdNativeMediaView?) {}
                                override fun onCloseFullScreen(p0: NendAdNativeMediaView?) {}
                                override fun onStopPlay(p0: NendAdNativeMediaView?) {}
                                override fun onError(p0: Int, p1: String?) {}
                            })
                        }
                    }
                }
            })

        }

        // Runs after 500 ms on handler's thread. onDestroyView removes it if it is still waiting.
        handler.postDelayed(runnable, 500)
    }
}
