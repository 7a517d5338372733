/*
 * Room row for one stored rider face, keyed by faceId, with the image and embeddings kept as
 * strings.
 */
package com.ralleren.ivo.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "rider_faces_table")
data class RiderFace(

    @PrimaryKey
    val faceId:String,
    val programId:String,
    val riderName:String,
    val riderFace:String,
    val faceEmbeddings: String,
    val faceTime:String,
    val puDateTime:String,
    val trackingId:String,
    val color: Int
)
