/*
 * String keys for the questions collection and its text, answers and votes fields.
 */
@file:JvmName("QuestionDataKt")

package com.pelsalor.motivation.viewModel

const val QUESTIONS_COLLECTION = "questions"
const val Q_FIELD_TEXT = "text"
const val Q_FIELD_ANSWERS = "answers"
const val A_FIELD_VOTES = "votes"
