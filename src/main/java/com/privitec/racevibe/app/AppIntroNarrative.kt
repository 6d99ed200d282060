/*
 * Holds the fixed, ordered set of introduction pages, each pairing a drawable with title and body
 * string resources.
 */
package com.privitec.racevibe.app

/** The approved introduction pages with their images, titles and body texts. */
internal object AppIntroNarrative {
  /**
   * List order is display order, and AppIntroState takes its default page count from this size, so
   * adding or removing an entry moves the last page.
   */
  val approved =
      listOf(
          AppIntroPage(
              image = R.drawable.rv_intro_event,
              title = R.string.app_intro_event_title,
              body = R.string.app_intro_event_body,
          ),
          AppIntroPage(
              image = R.drawable.rv_intro_start,
              title = R.string.app_intro_start_title,
              body = R.string.app_intro_start_body,
          ),
          AppIntroPage(
              image = R.drawable.rv_intro_safety,
              title = R.string.app_intro_safety_title,
              body = R.string.app_intro_safety_body,
          ),
          AppIntroPage(
              image = R.drawable.rv_intro_cheer,
              title = R.string.app_intro_cheer_title,
              body = R.string.app_intro_cheer_body,
          ),
      )
}
