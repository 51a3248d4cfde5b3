/*
 * The manifest's provider for `<package>.photos`: TasksActivity hands the camera app
 * content://<package>.photos/task_cam.jpg (with a grant) to write its picture into, and this maps
 * that one name to cacheDir/task_cam.jpg, where the activity reads it back. Nothing else is served.
 */
package com.quabevel.rptt

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class PhotoProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (uri.lastPathSegment != "task_cam.jpg") throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(context!!.cacheDir, "task_cam.jpg"), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String = "image/jpeg"
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
