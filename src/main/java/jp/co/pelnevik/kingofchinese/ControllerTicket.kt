package jp.co.pelnevik.kingofchinese

val mistake_dialog_count = 3
