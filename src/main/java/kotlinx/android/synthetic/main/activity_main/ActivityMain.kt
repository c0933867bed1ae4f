/*
 * Gives each activity_main view as an extension property on Activity. Every read calls
 * findViewById again, so nothing is cached and each access searches the activity's current view
 * hierarchy.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import jp.co.pelnevik.kingofchinese.R

/**
 * The view accessors that the retired Kotlin Android Extensions plugin generated for
 * activity_main, written by hand for the views MainActivity uses.
 */
val Activity.main_title: TextView get() = findViewById(R.id.main_title)
val Activity.main_back: View get() = findViewById(R.id.main_back)
val Activity.main_space: View get() = findViewById(R.id.main_space)
val Activity.main_ticket_num: TextView get() = findViewById(R.id.main_ticket_num)
val Activity.main_ticket_resttime: TextView get() = findViewById(R.id.main_ticket_resttime)
/**
 * Typed as ProgressBar so it can be passed straight into setStagesFragment's progress_paging
 * parameter.
 */
val Activity.progress_paging: ProgressBar get() = findViewById(R.id.progress_paging)
val Activity.mask_loading: View get() = findViewById(R.id.mask_loading)
val Activity.main_tradit: View get() = findViewById(R.id.main_tradit)
val Activity.main_simple: View get() = findViewById(R.id.main_simple)
val Activity.main_checkmode: View get() = findViewById(R.id.main_checkmode)
val Activity.main_setting: View get() = findViewById(R.id.main_setting)
