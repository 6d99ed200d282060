/*
 * Drives the MY tab's account jobs end to end through a launched RaceVibeActivity, against
 * StubBackend, which is reset before each test. Widgets are found only as a user sees them: an
 * EditText by its shown hint and a Button by its label. Each step waits with awaitMain until the
 * expected text or state appears. StubBackend keeps accounts, mailed codes and sessions between
 * calls within a test, so a sign-up, password reset, revoke or delete changes what a later login
 * in the same test gets. Logout and account deletion both pass a confirmation dialog, which
 * confirmDialog accepts.
 */
package com.privitec.racevibe.app

import android.content.DialogInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Issue 6: the account jobs of the MY tab, driven through the launched activity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Kept so theSessionSurvivesRecreation can call recreate() on the same controller.
     */
    private lateinit var controller: ActivityController<RaceVibeActivity>
    /**
     * These are getters, not stored values, so after controller.recreate() they return the new
     * activity and its window rather than the destroyed one.
     */
    private val activity get() = controller.get()
    private val root get() = activity.window.decorView

    @Before
    fun launchOnMy() {
        // Reset comes before the activity is built, so the activity's start-up calls meet fresh
        // StubBackend state and no account left by an earlier test.
        StubBackend.reset()
        controller = Robolectric.buildActivity(RaceVibeActivity::class.java).setup()
        // A signed-out restore that lands after a move to MY takes the start back to HOME.
        activity.settle()
        activity.showTab(AppShellTab.MY)
    }

    @Test
    fun signUpWithTheMailedCodeLandsSignedIn() {
        // A sign-in tried first, with no account yet: the sign-up leaves its e-mail and password behind.
        field(R.string.account_email_hint).setText("new.runner@racevibe.example")
        field(R.string.account_password_hint).setText("fresh-legs-2026")
        press(R.string.account_login)
        // Waiting for the credentials error makes sure the failed login reply has landed before
        // the sign-up button is pressed.
        awaitText(R.string.account_error_credentials)
        press(R.string.account_signup)
        awaitText(R.string.account_verification_open)
        field(R.string.account_email_hint).setText("new.runner@racevibe.example")
        field(R.string.account_display_name_hint).setText("NewRunner")
        field(R.string.account_new_password_hint).setText("fresh-legs-2026")
        field(R.string.account_password_confirmation_hint).setText("fresh-legs-2026")
        // Ticks every shown checkbox, whatever the sign-up form offers, so the test does not
        // depend on how many there are.
        root.descendants().filterIsInstance<CheckBox>().filter { it.isShown }.forEach { it.isChecked = true }
        press(R.string.account_send_verification)
        awaitText(R.string.account_verification_requested)
        // The code comes straight from StubBackend's record for this address, so no mail is read.
        field(R.string.account_verification_code_hint).setText(StubBackend.mailCode("new.runner@racevibe.example"))
        press(R.string.account_confirm_verification)
        awaitText(R.string.account_verification_verified)
        press(R.string.account_signup_submit)
        awaitText(R.string.account_signup_success)
        // The cast throws if the state is not SignedIn, which fails the test just as the assert
        // would.
        assertEquals("NewRunner", (activity.session.state as AccountSessionState.SignedIn).summary.displayName)
        assertTrue(root.withText("new.runner@racevibe.example").isNotEmpty())
        // Signed out, the next sign-up starts clean; with verification closed it needs no code.
        press(R.string.account_logout)
        confirmDialog()
        awaitText(R.string.account_signed_out)
        assertEquals("", field(R.string.account_email_hint).text.toString())
        assertEquals("", field(R.string.account_password_hint).text.toString())
        // From here on, StubBackend reports sign-up verification as closed. The next sign-up
        // screen is matched by its literal message rather than a string resource.
        StubBackend.call("POST", "/__stub/signup-verification", """{"open":false}""")
        press(R.string.account_signup)
        awaitMain { root.withText("No email verification is needed. You can create your account without a code.").isNotEmpty() }
        assertEquals("", field(R.string.account_email_hint).text.toString())
        assertEquals("", field(R.string.account_display_name_hint).text.toString())
        // No shown checkbox may still be ticked from the first sign-up.
        assertTrue(root.descendants().filterIsInstance<CheckBox>().filter { it.isShown }.none { it.isChecked })
    }

    @Test
    fun myShowsItsErrorWhenTheAccountsEventsFailToLoad() {
        // StubBackend is set offline through the block given to signIn. MY is then expected to
        // show its participation error.
        activity.signIn(Demo, DemoPassword) { StubBackend.call("POST", "/__stub/offline", """{"offline":true}""") }
        awaitText(R.string.my_participation_error)
    }

    @Test
    fun logOutEvenWhenTheServerRefusesThenLogInAgain() {
        logIn(Demo, DemoPassword)
        // A revoked token makes the server logout fail; the local session still closes.
        StubBackend.call("POST", "/__stub/sessions/revoke", """{"session_token":"${activity.session.authenticatedToken()}"}""")
        press(R.string.account_logout)
        confirmDialog()
        awaitText(R.string.account_signed_out)
        // Even so, the session reads SignedOut and the tab stays on MY.
        assertEquals(AccountSessionState.SignedOut, activity.session.state)
        assertEquals(AppShellTab.MY, activity.navigation.selectedTab)
        // Logging in again must still work after the refused logout.
        logIn(Demo, DemoPassword)
    }

    @Test
    fun aWrongPasswordOrAnEmptyEmailIsRefusedWithItsMessage() {
        field(R.string.account_email_hint).setText(Demo)
        field(R.string.account_password_hint).setText("not-the-password")
        press(R.string.account_login)
        awaitText(R.string.account_error_credentials)
        assertTrue(activity.session.state !is AccountSessionState.SignedIn)

        // With an empty e-mail the input error is expected, not the credentials error, and the
        // e-mail field must stay on screen.
        field(R.string.account_email_hint).setText("")
        field(R.string.account_password_hint).setText(DemoPassword)
        press(R.string.account_login)
        awaitText(R.string.account_error_input)
        assertTrue(activity.session.state !is AccountSessionState.SignedIn)
        assertTrue(field(R.string.account_email_hint).isShown)
    }

    @Test
    fun resetThePasswordWithTheMailedCodeAndLogInWithTheNewOne() {
        field(R.string.account_email_hint).setText(Demo)
        press(R.string.account_password_reset)
        // The reset screen keeps the e-mail typed on the login screen.
        assertEquals(Demo, field(R.string.account_email_hint).text.toString())
        press(R.string.account_password_reset_request)
        awaitText(R.string.account_reset_request_success)
        field(R.string.account_verification_code_hint).setText(StubBackend.mailCode(Demo))
        field(R.string.account_new_password_hint).setText("second-wind-2026")
        field(R.string.account_password_confirmation_hint).setText("second-wind-2026")
        press(R.string.account_password_reset_confirm)
        awaitText(R.string.account_password_reset_success)
        // logIn waits for SignedIn, so success with the new password is the check here.
        logIn(Demo, "second-wind-2026")
    }

    @Test
    fun changeTheDisplayNameAndSeeIt() {
        logIn(Demo, DemoPassword)
        field(R.string.account_display_name_hint).setText("Night Owl")
        press(R.string.account_display_name_update)
        awaitText(R.string.account_display_name_updated)
        // The EditText itself still holds the typed name, so only a non-input view showing it
        // counts.
        assertTrue(root.withText("Night Owl").any { it !is EditText })
        // A direct login at StubBackend shows the new name was stored on the server side, not only
        // on screen.
        val relogin = JSONObject(StubBackend.call("POST", "/v1/auth/login", """{"email":"$Demo","password":"$DemoPassword"}"""))
        assertEquals("Night Owl", relogin.getString("display_name"))
    }

    @Test
    fun deleteTheAccountAndTheStandInRefusesItsCredentials() {
        logIn(Demo, DemoPassword)
        press(R.string.settings_delete_account)
        confirmDialog()
        awaitText(R.string.settings_delete_complete)
        assertEquals(AccountSessionState.SignedOut, activity.session.state)
        field(R.string.account_email_hint).setText(Demo)
        field(R.string.account_password_hint).setText(DemoPassword)
        press(R.string.account_login)
        // The deleted account's credentials now get the credentials error.
        awaitText(R.string.account_error_credentials)
    }

    @Test
    fun theSessionSurvivesRecreation() {
        logIn(Demo, DemoPassword)
        // The session is restored after recreation without a new login, so the checks below wait
        // for it.
        controller.recreate()
        awaitMain { activity.session.state is AccountSessionState.SignedIn }
        assertEquals(AppShellTab.MY, activity.navigation.selectedTab)
        // Restoration shows the demo account's display name as a label, not in a field.
        awaitMain { root.withText("DemoRunner").any { it !is EditText } }
    }

    @Test
    fun aLegalDocumentOpensItsCheckedUrl() {
        press(R.string.settings_terms)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is LegalDocumentDialog && dialog.isShowing)
        // single() fails unless the dialog holds exactly one WebView.
        val webView = dialog.window!!.decorView.descendants().filterIsInstance<WebView>().single()
        // The terms entry must load its configured address into that WebView.
        assertEquals("https://legal.example/terms", shadowOf(webView).lastLoadedUrl)
    }

    private fun logIn(email: String, password: String) {
        field(R.string.account_email_hint).setText(email)
        field(R.string.account_password_hint).setText(password)
        press(R.string.account_login)
        // Waits for both the SignedIn state and the logout button, so the next step starts on the
        // signed-in screen.
        awaitMain { activity.session.state is AccountSessionState.SignedIn && root.withText(activity.getString(R.string.account_logout)).isNotEmpty() }
    }

    /**
     * single() throws if no shown field or more than one shown field has this hint.
     */
    private fun field(hint: Int): EditText =
        root.descendants().filterIsInstance<EditText>().single { it.isShown && it.hint?.toString() == activity.getString(hint) }

    /** Clicks the shown button with this label once it is enabled; titles may share the label. */
    private fun press(label: Int) {
        val text = activity.getString(label)
        // The lookup runs again after waiting, so the button clicked is the one present once the
        // wait ends.
        val find = { root.withText(text).filterIsInstance<Button>().firstOrNull { it.isEnabled } }
        awaitMain { find() != null }
        find()!!.performClick()
        // One more awaitMain with an always-true condition, so whatever it does before checking
        // runs once after the click.
        awaitMain { true }
    }

    private fun awaitText(id: Int) = awaitMain { root.withText(activity.getString(id)).isNotEmpty() }

    private fun confirmDialog() {
        // Accepts the newest alert dialog through its positive button. A dialog must already be
        // showing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private companion object {
        /**
         * Credentials of the demo account that StubBackend holds after reset.
         */
        const val Demo = "demo.runner@racevibe.example"
        const val DemoPassword = "race-demo-2026"
    }
}
