/*
 * Stand-in for Android's document storage, not part of the app: the start and the tests register
 * it under Robolectric, where no system picker or storage provider exists. It serves a folder of
 * this machine as a document tree; a document's id is its absolute path.
 */
package com.cysatia.timetrack.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import org.robolectric.Robolectric

class FolderDocumentsProvider : ContentProvider() {

    override fun onCreate() = true

    /** A document's row, or with ".../children" the rows of the folder's files. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor {
        val file = File(DocumentsContract.getDocumentId(uri))
        return if (uri.lastPathSegment == "children") {
            rows(projection.orEmpty(), file.listFiles().orEmpty().sortedBy { it.name })
        } else rows(projection.orEmpty(), listOf(file))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    private fun rows(columns: Array<out String>, files: List<File>): Cursor {
        val cursor = MatrixCursor(columns)
        files.forEach { file ->
            cursor.addRow(columns.map { column ->
                when (column) {
                    Document.COLUMN_DOCUMENT_ID -> file.absolutePath
                    Document.COLUMN_DISPLAY_NAME -> file.name
                    Document.COLUMN_MIME_TYPE -> when {
                        file.isDirectory -> Document.MIME_TYPE_DIR
                        file.extension == "json" -> "application/json"
                        else -> "application/octet-stream"
                    }
                    Document.COLUMN_LAST_MODIFIED -> file.lastModified()
                    else -> null
                }
            })
        }
        return cursor
    }

    companion object {
        const val AUTHORITY = "com.cysatia.timetrack.stubs.documents"

        fun register() {
            Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(AUTHORITY)
        }

        /** What the system picker hands back: a tree for a folder, a document for a file. */
        fun uriOf(path: File): Uri = if (path.isDirectory) {
            DocumentsContract.buildTreeDocumentUri(AUTHORITY, path.absolutePath)
        } else {
            DocumentsContract.buildDocumentUri(AUTHORITY, path.absolutePath)
        }
    }
}
