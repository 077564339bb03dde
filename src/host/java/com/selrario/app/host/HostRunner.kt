package com.selrario.app.host

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox
import stubs.device.AndroidKeyStoreProvider
import java.lang.reflect.Method

/**
 * Robolectric hosts the app here; the device stand-ins it lacks are registered before the app starts.
 * A device runs one Application per process, while Robolectric makes one per test in a class loader it keeps:
 * the statics that hold on to the previous test's Application (the view model factory, the settings
 * DataStore) are dropped before each test's Application starts, as a new process would start without them.
 */
class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        AndroidKeyStoreProvider.register()
    }

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val loader = sandbox.robolectricClassLoader
        loader.loadClass("androidx.lifecycle.ViewModelProvider\$AndroidViewModelFactory")
            .getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val delegate = loader.loadClass("com.selrario.app.data.SettingsRepositoryKt")
            .getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
