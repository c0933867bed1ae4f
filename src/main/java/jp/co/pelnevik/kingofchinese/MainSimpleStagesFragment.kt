/*
 * Differs from the traditional stage list only in the tag it is found by.
 */
package jp.co.pelnevik.kingofchinese

/**
 * The stage list of a simplified series; MainTraditStagesFragment picks the stage set from the
 * series ID.
 */
class MainSimpleStagesFragment : MainTraditStagesFragment() {
    override val fragmentTag = "tag_main_simple_stages"
}
