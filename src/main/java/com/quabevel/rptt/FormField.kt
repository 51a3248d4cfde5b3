/*
 * One field of an organisation form: its id (the answer's key), label, type (yesno, check,
 * choice, date, time, number, long, or text), whether it must be answered, and the choices.
 */
package com.quabevel.rptt

class FormField(
    val id: String,
    val label: String,
    val type: String,
    val required: Boolean,
    val options: List<String>,
)
