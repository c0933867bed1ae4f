/*
 * Reuses the traditional series list unchanged, overriding only the script digit, fragment tag and
 * layout that the parent reads.
 */
package jp.co.pelnevik.kingofchinese

/**
 * Fragment that lists the simplified series (IDs starting with '2', from 2001 on) as cards, with
 * the same totals and native video ad as the traditional list.
 */
class MainSimpleSeriesFragment : MainTraditSeriesFragment() {
    override val script = '2'
    override val fragmentTag = "tag_main_simple"
    override val layout = R.layout.fragment_simple
}
