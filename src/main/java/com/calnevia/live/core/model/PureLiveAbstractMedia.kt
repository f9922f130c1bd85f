/*
 * Describes a captured media item as one of three sealed variants: a video, a document photo or a
 * packed set of shots, each sent between components as a Parcelable. Base-class properties switch
 * on the concrete variant to pick the backing file, image path and generated name, so a new
 * variant must be added to every such when. Each variant writes its fields to a Parcel in a fixed
 * order, and its CREATOR reads them back in that same order. An optional SHA-256 hash lets
 * validate detect a changed file.
 */
package com.calnevia.live.core.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.calnevia.live.core.CoreInternal
import com.calnevia.live.system.FileHelper
import com.calnevia.live.utils.calculateHash
import java.io.File
import kotlin.math.abs
import kotlin.random.Random

/**
 * 媒体文件信息的抽象类
 */
sealed class PureLiveAbstractMedia: Parcelable {

    /**
     * 按媒体类型加随机数生成的文件名
     */
    internal val mediaName by lazy {
        // Built once per instance on first access, so repeated reads agree, giving for example
        // video_4821937 for a video. It is not a constructor property, so it plays no part in
        // data-class equality, and a copy gets its own name.
        StringBuilder().run {
            append(
                when(this@PureLiveAbstractMedia) {
                    is PureLiveDocumentPhoto -> "photo_"
                    is PureLiveVideo -> "video_"
                    is PureLiveShotSet -> "shotset_"
                }
            )
            append(abs(Random.nextLong()))
        }.toString()
    }

    internal val isVideo get() = this is PureLiveVideo

    /**
     * 媒体文件
     */
    internal val mediaFile get() = when(this) {
        is PureLiveVideo -> File(preferredMediaPath ?: videoPath)
        is PureLiveDocumentPhoto -> File(photoPath)
        is PureLiveShotSet -> File(archivePath)
    }

    /**
     * 图像文件路径（图包没有）
     */
    val imagePath get() = when (this) {
        is PureLiveDocumentPhoto -> photoPath
        is PureLiveShotSet -> null
        is PureLiveVideo -> bestShotPath
    }

    /**
     * 媒体标签
     */
    open val tag: PureLiveMediaTag? = null

    /**
     * 附加标签
     */
    open val additionalTags: List<String> = emptyList()

    /**
     * 媒体文件的 SHA-256 哈希，用于校验
     */
    open val hash: String? = null

    /**
     * 媒体元数据
     */
    open var metaData: Map<String, String> = emptyMap()

    /** 判断媒体是否被更改过 */
    fun validate() = hash == null || mediaFile.calculateHash("SHA-256") == hash

    /** 视频 */
    data class PureLiveVideo(
        override val tag: PureLiveMediaTag,
        val videoPath: String,
        val bestShotPath: String? = null,
        val preferredMediaPath: String? = null,
        override val additionalTags: List<String> = emptyList(),
        override val hash: String? = null): PureLiveAbstractMedia() {

        /**
         * These overloads let callers pass fewer arguments through plain signatures, since Kotlin
         * default values add no extra overloads by themselves; omitted lists become empty and hash
         * stays null.
         */
        constructor(tag: PureLiveMediaTag, videoPath: String, bestShotPath: String?, preferredMediaPath: String?) :
            this(tag, videoPath, bestShotPath, preferredMediaPath, emptyList())

        constructor(tag: PureLiveMediaTag, videoPath: String) :
            this(tag, videoPath, null, null, emptyList())

        constructor(tag: PureLiveMediaTag, videoPath: String, additionalTags: List<String>) :
            this(tag, videoPath, null, null, additionalTags)

        /**
         * Wraps the best shot, when one is set, as a document photo with the video's tag;
         * otherwise null.
         */
        val bestShotMedia get() = bestShotPath?.let { PureLiveDocumentPhoto(tag, it) }

        /**
         * Field order here must match createFromParcel exactly. The tag travels as its enum name,
         * and metaData is not written, so a copy read back starts with an empty map.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(tag.name)
            parcel.writeString(videoPath)
            parcel.writeString(bestShotPath)
            parcel.writeString(preferredMediaPath)
            parcel.writeStringList(additionalTags)
            parcel.writeString(hash)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<PureLiveVideo> {
            override fun createFromParcel(parcel: Parcel): PureLiveVideo {
                // Tag and videoPath are read with !!, relying on their being written non-null; an
                // unknown tag name makes valueOf throw.
                return PureLiveVideo(
                    PureLiveMediaTag.valueOf(parcel.readString()!!),
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.createStringArrayList()!!,
                    parcel.readString())
            }

            override fun newArray(size: Int): Array<PureLiveVideo?> {
                return arrayOfNulls(size)
            }
        }

    }

    /** 文档图片 */
    data class PureLiveDocumentPhoto(
        override val tag: PureLiveMediaTag,
        val photoPath: String,
        override val additionalTags: List<String> = emptyList()): PureLiveAbstractMedia() {

        constructor(tag: PureLiveMediaTag, photoPath: String) : this(tag, photoPath, emptyList())

        /**
         * A photo carries no hash, so validate on a photo is always true; only tag, path and tag
         * list are written.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(tag.name)
            parcel.writeString(photoPath)
            parcel.writeStringList(additionalTags)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<PureLiveDocumentPhoto> {
            override fun createFromParcel(parcel: Parcel): PureLiveDocumentPhoto {
                return PureLiveDocumentPhoto(
                    PureLiveMediaTag.valueOf(parcel.readString()!!),
                    parcel.readString()!!,
                    parcel.createStringArrayList()!!)
            }

            override fun newArray(size: Int): Array<PureLiveDocumentPhoto?> {
                return arrayOfNulls(size)
            }
        }

    }

    /** 图包 */
    data class PureLiveShotSet(
        override val tag: PureLiveMediaTag,
        val archivePath: String,
        override val additionalTags: List<String> = emptyList(),
        override val hash: String?
    ): PureLiveAbstractMedia() {

        /**
         * With two arguments this resolves to the three-argument constructor below, which sets
         * hash to null, because the primary constructor gives hash no default.
         */
        constructor(tag: PureLiveMediaTag, archivePath: String) : this(tag, archivePath, emptyList())

        constructor(tag: PureLiveMediaTag, archivePath: String, additionalTags: List<String>) :
            this(tag, archivePath, additionalTags, null)

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(tag.name)
            parcel.writeString(archivePath)
            parcel.writeStringList(additionalTags)
            // The hash is written last, after the tag list, and createFromParcel reads it from the
            // same position.
            parcel.writeString(hash)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<PureLiveShotSet> {
            override fun createFromParcel(parcel: Parcel): PureLiveShotSet {
                return PureLiveShotSet(
                    PureLiveMediaTag.valueOf(parcel.readString()!!),
                    parcel.readString()!!,
                    parcel.createStringArrayList()!!,
                    parcel.readString())
            }

            override fun newArray(size: Int): Array<PureLiveShotSet?> {
                return arrayOfNulls(size)
            }
        }

    }


    companion object {

        /**
         * 将位图打包为图包，打包失败时返回 null
         */
        fun packShotSet(tag: PureLiveMediaTag, bitmaps: List<Bitmap>) =
            FileHelper.packBitmaps(CoreInternal.context, bitmaps)?.absolutePath?.let {
                // The safe-call chain returns null if packBitmaps returns null. The new set has no
                // hash, so validate passes for it without hashing the archive.
                PureLiveShotSet(tag, it)
            }

    }

}
