package com.pelsalor.motivation.viewModel

import com.pelsalor.motivation.R
import com.pelsalor.motivation.data.SoundData
import com.pelsalor.motivation.util.getMusicFile
import com.pelsalor.motivation.util.uriFromRaw

 data class RingtoneData(
    var id:String = "",
    var name:String="",
    var fileName:String="",
    var isArchived:Boolean=false,
    var votes:Long=0,
    var price:Int=0,
    var skuId:String=""
) {
    // Bundled raw resource when the name is known, otherwise the downloaded music file
    val soundData : SoundData by lazy {
    val resId = ringtoneResIds[name]
    // Known names play the bundled resource; any other name falls back to the downloaded file
    // named by fileName.
    val uriString: String = resId?.let { uriFromRaw(it) } ?: getMusicFile(fileName).absolutePath

    SoundData(name, uriString)
}

    // Bean-style accessors for the "isArchived" field
    fun getIsArchived() = isArchived

    /**
     * Kotlin would name the "isArchived" setter setArchived, so this keeps the stored key
     * matching.
     */
    fun setIsArchived(value: Boolean) {
        isArchived = value
    }

    /**
     * Free only when both price is zero and no skuId is set.
     */
    val isFree get() = price == 0 && skuId.isEmpty()

    /**
     * Unknown names fall back to the first jingle, unlike soundData, which uses the downloaded
     * file.
     */
    val resId get() = ringtoneResIds[name] ?: R.raw.jingle_1


}
