package app.webview

/** How a WebView linking session ended. */
sealed interface LinkResult

object LinkResultCancelled : LinkResult

class LinkResultFailed(val message: String) : LinkResult

/** The page closed the window (JS `closeWindow()`). */
object LinkCloseAction : LinkResult
