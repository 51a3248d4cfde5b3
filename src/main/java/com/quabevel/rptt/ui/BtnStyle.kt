package com.quabevel.rptt.ui

/** 按钮风格 */
enum class BtnStyle { PRIMARY, OUTLINE, TEXT }
