/*
 * Lets Glide read images from Firebase Storage. registerComponents adds loaders that turn a
 * StorageReference or a Uri model into an InputStream, which Glide then decodes as it would any
 * other source.
 */
package com.mobile.android.kidojo.glide

import android.content.Context
import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.StorageReferenceLoader
import java.io.InputStream

/**
 * Glide's compiler generates GlideApp in this package from this module. Images kept in Firebase
 * Storage load straight from a StorageReference, or from its "gs://" Uri.
 */
@GlideModule
class KidojoAppGlideModule : AppGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // prepend places each loader ahead of any already registered for that model, so these are
        // tried first.
        registry.prepend(StorageReference::class.java, InputStream::class.java, StorageReferenceLoader.Factory())
        registry.prepend(Uri::class.java, InputStream::class.java, StorageReferenceLoader.UriFactory())
    }
}
