/*
 * Checks the setting-area encoding, the pulse and speed conversions and the settings XML round
 * trip without starting the activity. The write area is built from a context with a distinct value
 * in each field, decoded back and encoded again; equality at both steps proves the layout is
 * lossless. The XML test writes four contexts that differ in S2, so the parser has to put each one
 * into its own slot.
 */
package dfr.activeclutch

import dfr.activeclutch.interfaces.ACContext
import dfr.activeclutch.interfaces.SaxHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the jobs rest on: the setting-area layout, the conversions and the file format. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Every field has its own value; motorGain5 0xABCD has four different digits, so their order
     * in the area can be checked.
     */
    private fun context(s2: Int) = ACContext().apply {
        s1pos = 100; s2pos = s2; s3pos = 450; s5pos = 600; s6pos = 850
        revB = 1000; revL = 1505; revH = 3000
        motorSpeedPress = 250; motorSpeedRelease = 200; motorDeadZone = 5
        motorGain1 = 1; motorGain2 = 2; motorGain3 = 3; motorGain5 = 0xABCD; motorGain6 = 6
        accelRaiseRate = 300; refVehicleSpeed = 10; motorAccMiddle = 50; motorAccLow = 30
    }

    @Test
    fun writeAreaRoundTripAndConversions() {
        // Engine rate 2 and vehicle rate 4 turn the revs and the reference speed into pulse
        // counts.
        val area = context(300).getWriteArea(2f, 4f)
        // 92 bytes, four per field, 23 fields.
        assertEquals(92, area.size)
        // The reverse position's speed: 282 pulses at field 6
        area[25] = 1; area[26] = 1; area[27] = 10
        // 0xABCD travels as 10, 11, 12, 13 at field 17
        assertEquals(listOf<Byte>(10, 11, 12, 13), area.slice(68..71))
        val back = ACContext().apply { setWriteArea(area, 2f, 4f) }
        assertEquals(listOf(100, 300, 450, 600, 850, 250, 200, 5, 1, 2, 3, 0xABCD, 6, 300, 50, 30),
            listOf(back.s1pos, back.s2pos, back.s3pos, back.s5pos, back.s6pos, back.motorSpeedPress, back.motorSpeedRelease,
                back.motorDeadZone, back.motorGain1, back.motorGain2, back.motorGain3, back.motorGain5, back.motorGain6,
                back.accelRaiseRate, back.motorAccMiddle, back.motorAccLow))
        // Revs go out as pulses and come back whole: 1505 rpm at 2 pulses is 301 pulses
        assertEquals(listOf(1000, 1505, 3000), listOf(back.revB, back.revL, back.revH))
        // Encoding the decoded context again gives the same bytes.
        assertEquals(area.toList(), back.getWriteArea(2f, 4f).toList())
        // Speed 10 at 4 pulses: floor(11302.982 / 40) = 282 pulses, back to floor(11302.982 / 1128) = 10
        assertEquals(10, back.refVehicleSpeed)

        val acc = ACContext()
        // 300 × 10 / 2 = 1500 rpm; 1505 × 2 / 10 = 301 pulses.
        assertEquals(1500, acc.calEngineRPM(300, 2f))
        assertEquals(301, acc.calEnginePulse(1505, 2f))
        // floor(11302.982 / 100) = 113 at one pulse.
        assertEquals(113, acc.calVehicleSpeed(100, 1f))
        // A pulse count of 0 gives 0 from both conversions.
        assertEquals(0, acc.calEngineRPM(0, 2f))
        assertEquals(0, acc.calVehicleSpeed(0, 1f))
    }

    @Test
    fun settingsFileRoundTrip() {
        val app = RuntimeEnvironment.getApplication()
        val accs = ArrayList<ACContext?>()
        // Groups and patterns alternate, and S2 runs 300 to 303, which tells the four slots apart.
        for ((i, group) in listOf("ECO", "ECO", "Racing", "Racing").withIndex()) {
            accs.add(context(300 + i).apply { this.group = group; pattern = if (i % 2 == 0) "Auto" else "Launch" })
        }
        // Name, engine rate and vehicle rate go into the file next to the four contexts.
        val xml = SaxHandler(app).getACC2XML("Track", accs, "1/2", "25")
        val handler = SaxHandler(app).apply { parse(xml.byteInputStream()) }
        assertEquals("Track", handler.patternName)
        assertEquals("1/2", handler.engineSpeedRate)
        assertEquals("25", handler.vehicleSpeedRate)
        assertEquals(listOf(300, 301, 302, 303),
            listOf(handler.ACC_ECO_Auto, handler.ACC_ECO_Launch, handler.ACC_Racing_Auto, handler.ACC_Racing_Launch).map { it.s2pos })
        assertEquals(1505, handler.ACC_Racing_Launch.revL)
        assertEquals(0xABCD, handler.ACC_ECO_Launch.motorGain5)
        // A file cut short is refused, not read in part
        assertThrows(Exception::class.java) { SaxHandler(app).parse(xml.substring(0, xml.length / 2).byteInputStream()) }
    }
}
