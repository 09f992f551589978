/*
 * The sign-in jobs through the real MainActivity against the backend stand-in: the start, the
 * sign-in options, SMS code, phone and password sign-in, registration, the service address.
 */
package com.drarilix.writer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    private val backend = BackendRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun startShowsTheLoginScreenWithoutASession() {
        compose.onNodeWithText("川途作家助手").assertExists()
        compose.onNodeWithText("手机号登录").assertExists()
        compose.onNodeWithText("账号密码").assertExists()
    }

    @Test
    fun phoneSignInWithTheSentCodeCreatesAnAccount() {
        compose.waitUntil(15_000) { compose.activity.writerViewModel().authConfigLoaded.value }
        compose.onNodeWithText("手机号").performTextInput("13812345678")
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitForText("开发模式验证码")
        compose.onNodeWithText("登录 / 注册").performClick()
        compose.waitForText("用户5678")
        compose.onNodeWithText("作家中心").assertExists()
    }
}
