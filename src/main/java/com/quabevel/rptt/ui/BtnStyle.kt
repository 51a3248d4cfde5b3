package com.quabevel.rptt.ui

/** Button style */
enum class BtnStyle { PRIMARY, OUTLINE, TEXT }
