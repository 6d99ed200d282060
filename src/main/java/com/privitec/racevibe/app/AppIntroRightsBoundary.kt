package com.privitec.racevibe.app

/** Raw resource holding the introduction's rights boundary text. */
internal object AppIntroRightsBoundary {
  /**
   * Only the resource id is held here; callers read the text.
   */
  val resource = R.raw.rv_intro_v3_rights_boundary
}
