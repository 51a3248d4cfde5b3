/*
 * Describes one form: its numeric id, display name, intro text and list of fields.
 */
package com.quabevel.rptt

class FormDef(val id: Long, val name: String, val intro: String, val fields: List<FormField>)
