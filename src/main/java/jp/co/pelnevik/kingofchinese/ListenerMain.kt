/*
 * Declares the callbacks a main screen implements. ControllerTicket registers a context that
 * implements this interface and calls onChangeTicketContent after each load and on every countdown
 * tick.
 */
package jp.co.pelnevik.kingofchinese

class ListenerMain {

    interface MyListener {
        fun onLoadingCards()
        fun onChangedSound(rate: Float, volume: Float)
        fun onClickedStatus()
        fun onSeriesSelected(selectedSeries: String)
        fun onStageSelected(selectedStage: String)
        fun onSelectedModeCheck(modeCheck: Int)
        fun onSelectedPlayMode()
        fun onSelectedPlayModeCheck()
        fun onLoadedCards()
        fun onChangeTicketContent(
            ticketContent: ControllerTicket.TicketContent
        )
        fun onChangedUserSetting(userSetting: ChineseContract.UserSetting)
    }
}
