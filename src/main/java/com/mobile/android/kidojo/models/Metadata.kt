/*
 * Nullable title, description and image, made Parcelable through the @Parcelize annotation.
 */
package com.mobile.android.kidojo.models

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Metadata(
    var title: String?,
    var description: String?,
    var image: String?
) : Parcelable
