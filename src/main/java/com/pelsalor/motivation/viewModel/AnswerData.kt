/*
 * Plain holder for one answer's id, text and vote count.
 */
package com.pelsalor.motivation.viewModel

data class AnswerData(
    var id:String = "",
    var text:String = "",
    var votes:Int = 0
)
