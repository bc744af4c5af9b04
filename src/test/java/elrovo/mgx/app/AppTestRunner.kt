/*
 * Runs each test in a Robolectric sandbox whose test environment is told, by reflection, to
 * install the manifest's content providers before the usual per-test setup.
 */
package elrovo.mgx.app

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Starts the app as Android does: Robolectric 4.18.1 installs the manifest's content providers
 * (androidx.startup, which initializes WorkManager) only when told to.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val env = (sandbox as AndroidSandbox).testEnvironment
        // This runs before super.beforeTest so the setting is already in place when the sandbox
        // sets up the application.
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
