package jp.co.pelnevik.kingofchinese

/**
 * Process-wide mutable state that outlives any one activity but not the process.
 */
var isCheckmode = false
var pronBeforeRewardAd = listOf("")
var tagBeforeRewardAd = ""
var idBeforeRewardAd = 0
var currentSeries: Char = '0'

const val tag_quiz_result = "tag_quiz_result"
const val tag_quiz_question = "tag_quiz_question"
const val tag_quiz_ans = "tag_quiz_ans"
