/*
 * A question with its id, text and answers, empty by default.
 */
package com.pelsalor.motivation.viewModel

data class QuestionData(
    var id:String = "",
    var text:String = "",
    var answers:List<AnswerData> = emptyList()
)
