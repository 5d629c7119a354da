package hu.lorvivio.servicephoto

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PlateRecognitionTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun recognizesPlatesIntoTheViewModel() {
        freshQueue()
        val vm = MainViewModel(app)
        vm.addPhoto(jpeg(vm.newPhotoFile(), "ABC-123"))
        waitFor { !vm.recognizing }
        assertEquals("ABC-123", vm.plate)
        assertEquals(listOf("ABC-123"), vm.candidates.toList())
    }
}
