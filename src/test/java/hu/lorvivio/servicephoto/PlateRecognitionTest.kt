/*
 * Tests MainViewModel filling the plate from photos, and the PlateRules normalizer. Each photo is
 * a generated JPEG with drawn text, passed to addPhoto, after which the test waits until
 * recognizing turns false. freshProcess in setUp clears process-wide singletons, so every test's
 * view model starts as in a new app process.
 */
package hu.lorvivio.servicephoto

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PlateRecognitionTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var vm: MainViewModel

    @Before
    fun setUp() {
        freshProcess()
        vm = MainViewModel(app)
    }

    private fun photo(text: String?) {
        vm.addPhoto(jpeg(vm.newPhotoFile(), text))
        // waitFor turns the main looper so the background recognition can post its result.
        waitFor { !vm.recognizing }
    }

    @Test
    fun fillsThePlateFromThePhotos() {
        photo("ABC-123")
        assertEquals("ABC-123", vm.plate)
        photo("XYZ-789")
        // A later reading does not replace the plate; it is only added to candidates, in
        // recognition order.
        assertEquals("ABC-123", vm.plate)
        assertEquals(listOf("ABC-123", "XYZ-789"), vm.candidates.toList())
        assertEquals("", vm.status)
    }

    @Test
    fun noTextAsksForThePlateAndATypedPlateStays() {
        photo(null)
        assertEquals("", vm.plate)
        assertEquals("Egyik képen sem sikerült rendszámot felismerni. Írd be kézzel.", vm.status)
        vm.plate = "MAN-001"
        photo("ABC-123")
        // A plate set by hand is kept when a later photo is recognized.
        assertEquals("MAN-001", vm.plate)
        assertEquals(listOf("ABC-123"), vm.candidates.toList())
    }

    @Test
    fun aDiscardedPhotosReadingFillsNothingIn() {
        vm.addPhoto(jpeg(vm.newPhotoFile(), "ABC-123"))
        // resetAll comes before recognition finishes, so the reading that arrives later must be
        // dropped.
        vm.resetAll()
        waitFor { !vm.recognizing }
        assertEquals(listOf("", ""), listOf(vm.plate, vm.status))
        assertEquals(emptyList<String>(), vm.candidates.toList())
    }

    @Test
    fun plateRules() {
        // Separators, and the letters before the last one fix the split.
        for (raw in listOf("abc 123", "ABC-123", "ABC·123", "-ABC.123.")) assertEquals(raw, "ABC-123", PlateRules.normalize(raw)?.plate)
        // The second value is the cost, 0 when no character had to change.
        assertEquals(PlateRules.Result("ABC-123", 0), PlateRules.normalize("ABC123"))
        assertNull(PlateRules.normalize("AB-C123"))
        assertNull(PlateRules.normalize("AB-12"))
        // Letter/digit fixes cost 2 each; at most two.
        assertEquals(PlateRules.Result("ABO-123", 2), PlateRules.normalize("AB0123"))
        // Two fixes, 8 to B and Z to 2, cost 4; the next line needs three and is rejected.
        assertEquals(PlateRules.Result("ABC-123", 4), PlateRules.normalize("A8C-1Z3"))
        assertNull(PlateRules.normalize("A8C-1ZS"))
        assertNull(PlateRules.normalize("AB#-1X3"))
        // The 3 or 4 letters + 3 digits shape wins over a shape needing no fix.
        assertEquals(PlateRules.Result("ABCD-123", 0), PlateRules.normalize("ABCD123"))
        // The five-letter shape gets cost 1 even with no character changed, so ABCDE12 ranks below
        // a fix-free 3 or 4 letter reading.
        assertEquals(PlateRules.Result("ABCDE-12", 1), PlateRules.normalize("ABCDE12"))
        // sanitize uppercases and drops the space and the "!", keeping the dash.
        assertEquals("ABC-123", PlateRules.sanitize("abc-12 3!"))
    }
}
