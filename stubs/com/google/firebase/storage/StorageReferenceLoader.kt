// Stand-in for FirebaseUI Storage's Glide loader (not served): images from the in-memory storage.
package com.google.firebase.storage

import android.net.Uri
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Serves the bytes stored at a StorageReference; a location with nothing stored fails the load.
 * [UriFactory] does the same for "gs://bucket/path" Uris such as a reference's downloadUrl.
 */
class StorageReferenceLoader : ModelLoader<StorageReference, InputStream> {

    override fun buildLoadData(model: StorageReference, width: Int, height: Int, options: Options) =
        ModelLoader.LoadData(ObjectKey(model.toString()), Fetcher(model))

    override fun handles(model: StorageReference) = true

    class Factory : ModelLoaderFactory<StorageReference, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory) = StorageReferenceLoader()

        override fun teardown() {}
    }

    class UriFactory : ModelLoaderFactory<Uri, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory) = object : ModelLoader<Uri, InputStream> {
            override fun buildLoadData(model: Uri, width: Int, height: Int, options: Options) =
                ModelLoader.LoadData(ObjectKey(model.toString()),
                    Fetcher(FirebaseStorage.getInstance().getReferenceFromUrl(model.toString())))

            override fun handles(model: Uri) = model.scheme == "gs"
        }

        override fun teardown() {}
    }

    private class Fetcher(private val reference: StorageReference) : DataFetcher<InputStream> {
        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            val bytes = reference.bytes()
            if (bytes == null) callback.onLoadFailed(FileNotFoundException("No object at $reference"))
            else callback.onDataReady(ByteArrayInputStream(bytes))
        }

        override fun cleanup() {}

        override fun cancel() {}

        override fun getDataClass() = InputStream::class.java

        /**
         * FirebaseUI's fetcher reports REMOTE; LOCAL here changes which data Glide's AUTOMATIC
         * disk cache strategy keeps.
         */
        override fun getDataSource() = DataSource.LOCAL
    }
}
