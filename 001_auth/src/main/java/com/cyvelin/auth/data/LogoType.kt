/*
 * Maps a file-type string to its logo type, or null when none matches.
 */
package com.cyvelin.auth.data

enum class LogoType(private val fileType: String) {
  PNG("png"),
  SVG("svg");

  companion object {
    fun forFileType(type: String) = entries.find { it.fileType == type }
  }
}
