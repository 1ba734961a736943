/*
 * Shows the live state of the MainActivity.instance.mACC object: three bars for the tuning offset,
 * clutch position and engine revs, five switch lamps, a mode lamp and a slip button that sets
 * racing mode. onCreateView finds every control and defers each bar's init until layout gives it a
 * size. It then runs resetBaseParam and setStatus once. setStatus copies mACC's current values
 * into the controls, and resetBaseParam rebuilds the bars' marks from mACC's positions and revs.
 * Turning the slip button stores the racing flag in MainActivity, sends two setting-write commands
 * and rebuilds the marks.
 */
package dfr.activeclutch.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import dfr.activeclutch.MainActivity
import dfr.activeclutch.R
import dfr.activeclutch.controls.LampButton
import dfr.activeclutch.controls.OnChangedListener
import dfr.activeclutch.controls.PosPoint
import dfr.activeclutch.controls.ProgressBar
import dfr.activeclutch.controls.SlipButton
import java.util.ArrayList
import kotlin.math.roundToInt

class MonitorFragment : Fragment() {
    private lateinit var tuningBar: ProgressBar
    private lateinit var clutchBar: ProgressBar
    /**
     * Engine bar, drawn in tens of rpm, with marks at zero and at mACC's revL, revH and revB, each
     * divided by 10.
     */
    private lateinit var engineBar: ProgressBar
    private lateinit var accelLampButton: LampButton
    private lateinit var brakeLampButton: LampButton
    private lateinit var clutchLampButton: LampButton
    private lateinit var neutralLampButton: LampButton
    private lateinit var launchLampButton: LampButton
    private lateinit var modeLampButton: LampButton
    /**
     * Racing-mode switch. resetBaseParam checks whether this field is initialised to tell whether
     * onCreateView has run.
     */
    private lateinit var slipButton: SlipButton

    /**
     * isAtLeast(INITIALIZED) is true in every lifecycle state except DESTROYED, so this returns
     * whenever the fragment has no view and is not destroyed. slipButton is only assigned in
     * onCreateView.
     */
    fun setSlipButtonEnable(isEnable: Boolean) {
        if (view == null && lifecycle.currentState.isAtLeast(
                Lifecycle.State.INITIALIZED)) {
            return
        }
        slipButton.isEnable(isEnable)
    }

    /**
     * Any exception is caught and dropped, including access to a bar that onCreateView has not yet
     * assigned, so a call before the view exists changes nothing on screen.
     */
    fun setStatus() {
        try {
            if (MainActivity.instance.mACC == null) return

            tuningBar.setMode(MainActivity.instance.mACC!!.ctrlMode)
            clutchBar.setMode(MainActivity.instance.mACC!!.ctrlMode)
            engineBar.setMode(MainActivity.instance.mACC!!.ctrlMode)

            modeLampButton.setMode(MainActivity.instance.mACC!!.ctrlMode)
            accelLampButton.lampSwitch(MainActivity.instance.mACC!!.isAccelSW)
            brakeLampButton.lampSwitch(MainActivity.instance.mACC!!.isBrakeSW)
            clutchLampButton.lampSwitch(MainActivity.instance.mACC!!.isClutchSW)
            neutralLampButton.lampSwitch(MainActivity.instance.mACC!!.isNeutralSw)
            launchLampButton.lampSwitch(MainActivity.instance.mACC!!.isSlopeSW)

            var posmode = " "
            // Codes 3 and 4 both show "H". Code 5, and any code not listed, leaves a single space,
            // so the bar gets a blank label.
            when (MainActivity.instance.mACC!!.nowPositionCode) {
                0 -> posmode = "N"
                1 -> posmode = "L"
                2 -> posmode = "C"
                3 -> posmode = "H"
                4 -> posmode = "H"
                6 -> posmode = "D"
            }

            clutchBar.setProgressClutch(MainActivity.instance.mACC!!.nowPositionValue,
                MainActivity.instance.mACC!!.targetPositionValue,
                MainActivity.instance.mACC!!.nowGainValue, posmode)

            // sPosAdjust is centred on 500; show it as a signed offset
            // Example: sPosAdjust 512 gives "+12" and 488 gives "-12", since a negative number
            // already carries its sign. 500 gives "0".
            val adjStr = if (MainActivity.instance.mACC!!.sPosAdjust - 500 > 0) {
                "+" + (MainActivity.instance.mACC!!.sPosAdjust - 500)
            } else if (MainActivity.instance.mACC!!.sPosAdjust - 500 < 0) {
                "" + (MainActivity.instance.mACC!!.sPosAdjust - 500)
            } else {
                "0"
            }
            // The signed offset is passed as both values. The tuning marks set in onCreateView
            // span -50 to +50 around it.
            tuningBar.setProgressAdjust(MainActivity.instance.mACC!!.sPosAdjust - 500,
                MainActivity.instance.mACC!!.sPosAdjust - 500,
                adjStr)

            // Engine value and speed use integer division, which truncates: 1239 shows as 123.
            // revXRpm is rounded instead: 1235 becomes 123.5 and then 124.
            engineBar.setProgressSpeed(MainActivity.instance.mACC!!.engineValue / 10,
                MainActivity.instance.mACC!!.speedValue,
                (MainActivity.instance.mACC!!.engineValue / 10).toString(),
                (MainActivity.instance.mACC!!.revXRpm.toDouble() / 10).roundToInt())


            // The mode lamp is lit only for ctrlMode 0, 1 or 4. Any other value, NORMAL_MODE's -1
            // included, switches it off.
            if (MainActivity.instance.mACC!!.ctrlMode == AUTO_MODE ||
                MainActivity.instance.mACC!!.ctrlMode == LAUNCH_MODE ||
                MainActivity.instance.mACC!!.ctrlMode == MAINT_MODE) {
                modeLampButton.lampSwitch(true)
            } else {
                modeLampButton.lampSwitch(false)
            }
        } catch (e: Exception) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.monitor_view, container, false)

        // Bars are initialised once their layout size is known
        tuningBar = view.findViewById(R.id.micro_adjustment_bar)
        // Width and height are still zero when onCreateView runs. The listener removes itself
        // first, so init runs on the first layout pass only and not on later relayouts.
        tuningBar.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                tuningBar.viewTreeObserver.removeOnGlobalLayoutListener(this)

                val points = ArrayList<PosPoint>()
                // These marks match the offset range that setStatus feeds the tuning bar: 500 ± 50
                // in sPosAdjust terms.
                points.add(PosPoint("MAX", "", +50, false, false))
                points.add(PosPoint("0", "", 0, false, false))
                points.add(PosPoint("MIN", "", -50, false, false))
                val fSizeW = tuningBar.width.toFloat()
                val fSizeh = tuningBar.height.toFloat()
                tuningBar.init(fSizeW, fSizeh, "Tuning", 0.3f, 1.2f, ProgressBar.DisplayType.TUNING, false, points)
            }
        })

        clutchBar = view.findViewById(R.id.clutch_bar)
        clutchBar.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                clutchBar.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // If mACC is still null here, the clutch bar's init is skipped for good, because
                // the listener has already been removed.
                if (MainActivity.instance.mACC == null) {
                    return
                }

                val points = ArrayList<PosPoint>()
                points.add(PosPoint("S1",
                    "", MainActivity.instance.mACC!!.s1pos, false, false))
                points.add(PosPoint("S2",
                    "Cut", MainActivity.instance.mACC!!.s2pos, false, false))
                points.add(PosPoint("S3",
                    "Half", MainActivity.instance.mACC!!.s3pos, false, false))
                points.add(PosPoint("S5",
                    "Drive", MainActivity.instance.mACC!!.s5pos, false, false))
                points.add(PosPoint("S6",
                    "", MainActivity.instance.mACC!!.s6pos, false, false))
                val fSizeW = clutchBar.width.toFloat()
                val fSizeh = clutchBar.height.toFloat()
                clutchBar.init(fSizeW, fSizeh, "Clutch", 1.0f, 1.0f,
                    ProgressBar.DisplayType.CLUTCH, true, points)
            }
        })

        engineBar = view.findViewById(R.id.speed_bar)
        engineBar.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                engineBar.viewTreeObserver.removeOnGlobalLayoutListener(this)
                if (MainActivity.instance.mACC == null) {
                    return
                }

                val fSizeW = engineBar.width.toFloat()
                val fSizeh = engineBar.height.toFloat()
                val points = ArrayList<PosPoint>()
                points.add(PosPoint("0", "", 0, false, false))
                points.add(PosPoint("", "Low",
                    MainActivity.instance.mACC!!.revL / 10, false, false))
                points.add(PosPoint("", "Hi",
                    MainActivity.instance.mACC!!.revH / 10, false, false))
                // Break is the only mark with the last flag set to true.
                points.add(PosPoint("Break",
                    "Break", MainActivity.instance.mACC!!.revB / 10, false, true))
                // The engine bar gets its marks both through mPoints and through init, while the
                // clutch bar gets them only through init.
                engineBar.mPoints = points
                engineBar.init(fSizeW, fSizeh, "x10rpm", 0.5f, 1f,
                    ProgressBar.DisplayType.ENGINE, false, points)
            }
        })

        // Control sizes are base values scaled by mProportion. The lamps use 60 × 60, and the mode
        // lamp is twice as wide.
        val fSize_H = 60 * MainActivity.instance.mProportion
        accelLampButton = view.findViewById(R.id.lampButton1)
        accelLampButton.init(fSize_H, fSize_H, "A", 1.0f, "Accel", 1.0f, LampButton.NORMAL_MODE)

        brakeLampButton = view.findViewById(R.id.lampButton2)
        brakeLampButton.init(fSize_H, fSize_H, "B", 1.0f, "Brake", 1.0f, LampButton.NORMAL_MODE)

        clutchLampButton = view.findViewById(R.id.lampButton3)
        clutchLampButton.init(fSize_H, fSize_H, "C", 1.0f, "Clutch", 1.0f, LampButton.NORMAL_MODE)

        neutralLampButton = view.findViewById(R.id.lampButton4)
        neutralLampButton.init(fSize_H, fSize_H, "N", 1.0f, "Neutral", 1.0f, LampButton.NORMAL_MODE)

        launchLampButton = view.findViewById(R.id.lampButton5)
        launchLampButton.init(fSize_H, fSize_H, "L", 1.0f, "Launch", 1.0f, LampButton.NORMAL_MODE)

        modeLampButton = view.findViewById(R.id.lampButton7)
        modeLampButton.init(120 * MainActivity.instance.mProportion,
            fSize_H, "AUTO", 1.0f, "Mode", 1.0f, LampButton.AUTO_MODE)

        slipButton = view.findViewById(R.id.slipButton)
        slipButton.init(480 * MainActivity.instance.mProportion,
            100 * MainActivity.instance.mProportion,
            resources.getText(R.string.text_left).toString(),
            resources.getText(R.string.text_right).toString())

        // After the mode switch, the settings fragment's name field is reset only when
        // mSettingFragment is non-null.
        slipButton.setOnChangedListener(object : OnChangedListener {
            override fun onChanged(CheckState: Boolean) {
                modeChanged(CheckState)
                MainActivity.instance.mSettingFragment?.resetEditName()
            }
        })

        // The view is not attached yet, so both calls run before the layout callbacks above. The
        // bars get their marks and values before their init.
        resetBaseParam()
        setStatus()

        // Runs after setStatus, so the tuning bar first shows a centred zero whatever sPosAdjust
        // holds.
        tuningBar.setProgressAdjust(0, 0, "0")


        return view
    }

    /**
     * The racing flag is stored before both writes are sent, main area first and then sub. The
     * marks are rebuilt afterwards from whatever mACC holds at that point.
     */
    private fun modeChanged(isRacing: Boolean) {
        MainActivity.instance.mIsRacing = isRacing

        MainActivity.instance.sendCommand(MainActivity.CMD_WRITE_SETTING_AREA_MAIN)
        MainActivity.instance.sendCommand(MainActivity.CMD_WRITE_SETTING_AREA_SUB)

        resetBaseParam()
    }

    /**
     * Rebuilds the clutch and engine marks from mACC's current positions and revs. It returns
     * early before onCreateView has made the controls, or when mACC is null.
     */
    fun resetBaseParam() {
        // isAtLeast(INITIALIZED) holds in every state except DESTROYED.
        if (!::slipButton.isInitialized && lifecycle.currentState.isAtLeast(
                Lifecycle.State.INITIALIZED)) {
            return
        }
        if (MainActivity.instance.mACC == null) {
            return
        }

        // These are the same five marks the clutch layout callback builds. Keep the two lists
        // alike, or the bar will change after a mode switch. setRange is called after mPoints is
        // replaced so the bar can use the new list.
        var points = ArrayList<PosPoint>()
        points.add(PosPoint("S1",
            "", MainActivity.instance.mACC!!.s1pos, false, false))
        points.add(PosPoint("S2",
            "Cut", MainActivity.instance.mACC!!.s2pos, false, false))
        points.add(PosPoint("S3",
            "Half", MainActivity.instance.mACC!!.s3pos, false, false))
        points.add(PosPoint("S5",
            "Drive", MainActivity.instance.mACC!!.s5pos, false, false))
        points.add(PosPoint("S6",
            "", MainActivity.instance.mACC!!.s6pos, false, false))
        clutchBar.mPoints = points
        clutchBar.setRange()

        // The engine marks are divided by 10 to match the bar's tens-of-rpm scale: a revH of 4500
        // puts its mark at 450.
        points = ArrayList()
        points.add(PosPoint("0", "", 0, false, false))
        points.add(PosPoint("", "Low",
            MainActivity.instance.mACC!!.revL / 10, false, false))
        points.add(PosPoint("", "Hi",
            MainActivity.instance.mACC!!.revH / 10, false, false))
        points.add(PosPoint("Break",
            "Break", MainActivity.instance.mACC!!.revB / 10, false, true))
        engineBar.mPoints = points
        engineBar.setRange()

        // The slip button is brought back in line with MainActivity's stored racing and enable
        // flags, so it also reflects changes made outside this fragment.
        slipButton.reDraw(MainActivity.instance.mIsRacing)
        slipButton.isEnable(MainActivity.instance.mIsEnable)
    }

    /**
     * These are mACC.ctrlMode values, and setStatus compares against them to light the mode lamp.
     */
    companion object {
        const val AUTO_MODE = 0
        const val LAUNCH_MODE = 1
        const val MAINT_MODE = 4
        const val NORMAL_MODE = -1
    }
}
