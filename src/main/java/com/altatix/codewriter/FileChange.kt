package com.altatix.codewriter

/** A change to one file: its text as last read ([expected]) and the text to write ([next]); null for no file. */
data class FileChange(val path: String, val expected: String?, val next: String?)

/** Who makes a change. */
enum class Author { USER }
