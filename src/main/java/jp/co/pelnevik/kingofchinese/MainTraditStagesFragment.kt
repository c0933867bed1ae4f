/*
 * Builds the stage cards of one series from the static stage maps, marks each card locked or
 * cleared against the series' cleared stage, and advances a progress bar per card.
 * setStagesFragment runs the whole build and then reports onLoadedCards. A card tap forwards its
 * ID to onStageSelected, and resetStageCards clears the cards through the inherited series reset.
 */
package jp.co.pelnevik.kingofchinese

import android.content.Context
import android.widget.ProgressBar

/**
 * Lists the stages of the selected series as cards: cleared up to the series' cleared stage, open
 * for the next one or one opened without a clear, locked otherwise. The cards, their container and
 * the native video ad are those of the series list.
 */
open class MainTraditStagesFragment : MainTraditSeriesFragment() {
    override val fragmentTag = "tag_main_tradit_stages"
    override val layout = R.layout.fragment_stages

    /**
     * initialize setting
     * @param progress_paging progressbar while adding stage cards
     * @param selectedSeries series ID, whose first digit picks the stage set as ChineseContract does
     * @param stageCorrectData correct count map
     * @param stageClearedData clear stage map
     * @param context activity context
     */
    fun setStagesFragment(progress_paging: ProgressBar, selectedSeries: String, stageCorrectData: MutableMap<String, Int>, stageClearedData: MutableMap<String, String>, context: Context) {
        listenerMain = context as ListenerMain.MyListener
        // The native ad is requested only when the billing controller reports no purchase.
        if (!ControllerBilling(context).getInstance().isPurchased) setNativeAd()

        val stagesSet = if (selectedSeries[0] == '1') ChineseContract.stagesSetTradit else ChineseContract.stagesSetSimple
        // The prefix filter keeps only this series' stages, and sorting the keys puts the cards in
        // stage-ID order.
        val stages = stagesSet.filterKeys { it.startsWith(selectedSeries) }.toSortedMap()
        // With no cleared entry the series counts as cleared up to stage zero, so 2001 gives
        // 20010000 and only 20010001 can be open.
        val clearedStage = (stageClearedData[selectedSeries] ?: selectedSeries + "0000").toInt()

        progress_paging.max = stages.size
        progress_paging.progress = 0
        stages.forEach { (stageID, stage) ->
            addSeriesCards(stageID,
                stageID.toInt() > clearedStage + 1 && !stage.isOpenedWithoutClear,
                stageID.toInt() <= clearedStage,
                stage.name)
            progress_paging.progress++
        }
        listenerMain?.onLoadedCards()
    }

    // A stage card keeps its listener: with no ticket left the offer dialogs show, and the user
    // may tap again after them.
    override fun onCardSelected(seriesID: String) {
        listenerMain?.onStageSelected(seriesID)
    }

    fun resetStageCards() {
        resetSeriesCards()
    }
}
