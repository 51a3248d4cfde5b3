package com.quabevel.rptt.ui

import android.view.View

/** An answer widget: gives the view and the value */
interface Answer { val view: View; fun value(): Any? }
