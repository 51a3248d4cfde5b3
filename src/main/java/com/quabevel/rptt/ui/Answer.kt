package com.quabevel.rptt.ui

import android.view.View

/** 答案控件：提供视图与值 */
interface Answer { val view: View; fun value(): Any? }
