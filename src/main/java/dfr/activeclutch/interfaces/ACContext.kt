/*
 * Holds a cached copy of a controller's state and settings, and converts it to and from byte
 * areas. In these areas each 16-bit field is spread over four bytes, one hex digit per byte, most
 * significant first. setReadArea decodes a 48-byte read area of live values and switch flags,
 * setWriteArea decodes a 92-byte write area of settings, and getWriteArea encodes those settings
 * back into 92 bytes. Speed and engine-speed fields cross the boundary as pulse counts and are
 * converted through the cal* helpers with caller-supplied factors, so reads and writes should pass
 * the same factors. getValueFromACContext copies one instance's state into another.
 */
package dfr.activeclutch.interfaces

import kotlin.math.floor

/**
 * Each decode overwrites only the fields in its own area, so live values and settings are
 * refreshed independently of each other.
 */
class ACContext {
    /*
    キャッシュデータ
    */
    var isSlopeSW = false
    var isNeutralSw = false
    var isClutchSW = false
    var isAccelSW = false
    var isBrakeSW = false
    /**
     * The private switch flags and positioning state have no accessor here; setReadArea sets them
     * and only getValueFromACContext carries them over.
     */
    private var isSideSW = false
    /**
     * Raw 16-bit value of the first read-area field, stored as decoded with no further
     * interpretation.
     */
    var errorState = 0
    /**
     * True only when the second read-area field decodes to zero; any nonzero value gives false.
     */
    private var isPositioned = false
    private var isACC = false
    var nowPositionValue = 0
    private var speedPulse = 0
    /**
     * Derived from speedPulse by calVehicleSpeed, so it is 0 whenever the pulse is 0.
     */
    var speedValue = 0
    /**
     * Raw pulse from the read area; engineValue holds its converted form, and resetEngineRPM
     * recomputes that form from this pulse.
     */
    var enginePulse = 0
    var engineValue = 0
    var sPosAdjust = 0
    private var isStartSW = false
    var ctrlMode = 0
    /**
     * revX is the raw pulse and revXRpm its converted rpm; setReadArea and resetEngineRPM always
     * set the two together.
     */
    var revX = 0
    var revXRpm = 0
    private var engineRPM = 0
    var nowGainValue = 0
    var nowPositionCode = 0
    var targetPositionValue = 0
    var group: String? = null
    var pattern: String? = null
    /**
     * These settings mirror the write area in order; rev0 and refVehicleSpeed are held as speeds
     * and revB, revL and revH as engine speeds, not as the pulses sent on the wire.
     */
    var s1pos = 0
    var s2pos = 0
    var s3pos = 0
    private var s4pos = 0
    var s5pos = 0
    var s6pos = 0
    private var rev0 = 0
    var revB = 0
    var revL = 0
    var revH = 0
    var motorSpeedPress = 0
    var motorSpeedRelease = 0
    var motorDeadZone = 0
    var motorGain1 = 0
    var motorGain2 = 0
    var motorGain3 = 0
    private var motorGain4 = 0
    var motorGain5 = 0
    var motorGain6 = 0
    var accelRaiseRate = 0
    var refVehicleSpeed = 0
    /**
     * setPosition uses only the low four bits, so values from 16 up wrap; for example 18 sends 2.
     */
    var positionValue = 0
    var motorAccHi = 0
    var motorAccMiddle = 0
    var motorAccLow = 0

    //ポジション値の取得
    val setPosition: ByteArray
        get() {
            // Builds a new one-byte array on each call, holding the low hex digit of
            // positionValue.
            val retVal = ByteArray(1)
            retVal[0] = (positionValue and 0x000F).toByte()
            return retVal
        }

    /**
     * Turns an engine pulse into rpm as floor(pulse * 10 / param), with the product taken in Int
     * before the Float division; pulse 301 with param 2.0 gives floor(1505.0) = 1505. A zero pulse
     * returns 0 without dividing.
     */
    fun calEngineRPM(pulse: Int, param: Float): Int {
        var retVal = 0
        if (pulse != 0) {
            retVal = floor(pulse * 10 / param).toInt()
        }
        return retVal
    }

    /**
     * This is the inverse of calEngineRPM, as floor(rpm / 10 * param); for example, 1505 with
     * param 2.0 gives 301.
     */
    fun calEnginePulse(rpm: Int, param: Float): Int {
        var retVal = 0
        if (rpm != 0) {
            retVal = floor(rpm / 10f * param).toInt()
        }
        return retVal
    }

    /**
     * Speed is inversely proportional to the pulse, as floor(VEHICLE_PULSE_CONSTANT / (pulse *
     * param)); for example pulse 100 with param 1.0 gives floor(113.03) = 113. A zero pulse
     * returns 0 instead of dividing.
     */
    fun calVehicleSpeed(pulse: Int, param: Float): Int {
        var retVal = 0
        if (pulse != 0) {
            retVal = floor(VEHICLE_PULSE_CONSTANT / (pulse * param)).toInt()
        }
        return retVal

    }

    /**
     * Uses the same formula as calVehicleSpeed because the relation is reciprocal, so it inverts
     * that function up to flooring: speed 113 with param 1.0 gives floor(100.03) = 100, the pulse
     * from that example. A zero speed returns 0.
     */
    fun calVehiclePulse(speed: Int, param: Float): Int {
        var retVal = 0
        if (speed != 0) {
            retVal = floor(VEHICLE_PULSE_CONSTANT / (speed * param)).toInt()
        }
        return retVal
    }

    /**
     * Recomputes both rpm fields from the cached pulses with a new factor, without needing a fresh
     * read area; speedValue is left unchanged.
     */
    fun resetEngineRPM(param: Float) {
        engineValue = calEngineRPM(enginePulse, param)
        revXRpm = calEngineRPM(revX, param)
    }

    /*
    リードエリアを取得する
    */
    fun setReadArea(area: ByteArray?, rpmParam: Float, speedParam: Float) {
        // Each field is digit0*0x1000 + digit1*0x100 + digit2*0x10 + digit3, so bytes 1, 10, 2, 11
        // give 0x1A2B = 6699. A null area throws at the !!, and an area shorter than 48 bytes
        // throws partway through, after the earlier fields have already been updated.
        errorState = area!![0] * 0x1000 + area[1] * 0x0100 + area[2] * 0x0010 + area[3]
        isPositioned =  (area[4] * 0x1000 + area[5] * 0x0100 + area[6] * 0x0010 + area[7] == 0)
        nowPositionCode = area[8]  * 0x1000 + area[9] * 0x0100 + area[10] * 0x0010 + area[11]
        targetPositionValue = area[12] * 0x1000 + area[13] * 0x0100 + area[14] * 0x0010 + area[15]
        nowPositionValue = area[16] * 0x1000 + area[17] * 0x0100 + area[18] * 0x0010 + area[19]
        speedPulse = area[20]  * 0x1000 + area[21] * 0x0100 + area[22] * 0x0010 + area[23]
        // This must follow the speedPulse assignment above, since the conversion reads the freshly
        // decoded pulse.
        speedValue = calVehicleSpeed(speedPulse, speedParam)
        enginePulse = area[24] * 0x1000 + area[25] * 0x0100 + area[26] * 0x0010 + area[27]
        // This runs after enginePulse is set; for example, pulse 300 with rpmParam 2.0 gives 1500.
        engineValue = calEngineRPM(enginePulse, rpmParam)
        sPosAdjust = area[28] * 0x1000 + area[29] * 0x0100 + area[30] * 0x0010 + area[31]
        // The ninth field is a bit set of eight switches, lowest bit first; for example 0x0006
        // sets isAccelSW and isBrakeSW and clears the other six.
        val switchBits =  area[32] * 0x1000 + area[33] * 0x0100 + area[34] * 0x0010 + area[35]
        isACC = (switchBits and 0x0001) != 0
        isAccelSW = (switchBits and 0x0002) != 0
        isBrakeSW = (switchBits and 0x0004) != 0
        isClutchSW = (switchBits and 0x0008) != 0
        isStartSW = (switchBits and 0x0010) != 0
        isSideSW = (switchBits and 0x0020) != 0
        isSlopeSW = (switchBits and 0x0040) != 0
        isNeutralSw = (switchBits and 0x0080) != 0
        ctrlMode = area[36] * 0x1000 + area[37] * 0x0100 + area[38] * 0x0010 + area[39]
        revX = area[40] * 0x1000 + area[41] * 0x0100 + area[42] * 0x0010 + area[43]
        // Converted with the same rpmParam as engineValue, so both rpm values share one scale.
        revXRpm = calEngineRPM(revX, rpmParam)
        nowGainValue = area[44] * 0x1000 + area[45] * 0x0100 + area[46] * 0x0010 + area[47]
    }

    /*
    ライトエリアを更新する
     */
    fun setWriteArea(area: ByteArray?, rpmParam: Float, speedParam: Float) {
        // This uses the same four-digit-per-field layout as getWriteArea, and the area must hold
        // at least 92 bytes.
        s1pos = area!![0] * 0x1000 + area[1] * 0x0100 + area[2] * 0x0010 + area[3]
        s2pos = area[4] * 0x1000 + area[5] * 0x0100 + area[6] * 0x0010 + area[7]
        s3pos = area[8] * 0x1000 + area[9] * 0x0100 + area[10] * 0x0010 + area[11]
        s4pos = area[12] * 0x1000 + area[13] * 0x0100 + area[14] * 0x0010 + area[15]
        s5pos = area[16] * 0x1000 + area[17] * 0x0100 + area[18] * 0x0010 + area[19]
        s6pos = area[20] * 0x1000 + area[21] * 0x0100 + area[22] * 0x0010 + area[23]
        // The reverse position's speed arrives as a pulse value, the reverse of getWriteArea
        val rev0Pulse = area[24] * 0x1000 + area[25] * 0x0100 + area[26] * 0x0010 + area[27]
        rev0 = calVehicleSpeed(rev0Pulse,speedParam)
        val revBPulse = area[28] * 0x1000 + area[29] * 0x0100 + area[30] * 0x0010 + area[31]
        // Flooring in both directions can change an rpm setting on a round trip: revB 1503 with
        // rpmParam 2.0 encodes as floor(300.6) = 300 and decodes back as 1500.
        revB = calEngineRPM(revBPulse,rpmParam)
        val revLPulse = area[32] * 0x1000 + area[33] * 0x0100 + area[34] * 0x0010 + area[35]
        revL = calEngineRPM(revLPulse,rpmParam)
        val revHPulse = area[36] * 0x1000 + area[37] * 0x0100 + area[38] * 0x0010 + area[39]
        revH = calEngineRPM(revHPulse,rpmParam)
        motorSpeedPress = area[40] * 0x1000 + area[41] * 0x0100 + area[42] * 0x0010 + area[43]
        motorSpeedRelease = area[44] * 0x1000 + area[45] * 0x0100 + area[46] * 0x0010 + area[47]
        motorDeadZone = area[48] * 0x1000 + area[49] * 0x0100 + area[50] * 0x0010 + area[51]
        motorGain1 = area[52] * 0x1000 + area[53] * 0x0100 + area[54] * 0x0010 + area[55]
        motorGain2 = area[56] * 0x1000 + area[57] * 0x0100 + area[58] * 0x0010 + area[59]
        motorGain3 = area[60] * 0x1000 + area[61] * 0x0100 + area[62] * 0x0010 + area[63]
        motorGain4 = area[64] * 0x1000 + area[65] * 0x0100 + area[66] * 0x0010 + area[67]
        motorGain5 = area[68] * 0x1000 + area[69] * 0x0100 + area[70] * 0x0010 + area[71]
        motorGain6 = area[72] * 0x1000 + area[73] * 0x0100 + area[74] * 0x0010 + area[75]
        accelRaiseRate = area[76] * 0x1000 + area[77] * 0x0100 + area[78] * 0x0010 + area[79]
        val refVehicleSpeedPulse = area[80] * 0x1000 + area[81] * 0x0100 + area[82] * 0x0010 + area[83]
        // refVehicleSpeed uses the speed factor, like rev0, not the rpm factor.
        refVehicleSpeed = calVehicleSpeed(refVehicleSpeedPulse,speedParam)
        motorAccMiddle = area[84] * 0x1000 + area[85] * 0x0100 + area[86] * 0x0010 + area[87]
        // Bytes past offset 91 are never read.
        motorAccLow = area[88] * 0x1000 + area[89] * 0x0100 + area[90] * 0x0010 + area[91]
    }

    // ライトエリアのバイト列を取得する
    fun getWriteArea(rpmParam: Float, speedParam: Float): ByteArray {
        // Fields are written at the same offsets and in the same order that setWriteArea reads
        // them, so the two methods must change together.
        val retVal = ByteArray(92)
        // Masking and then dividing extracts one hex digit, 0 to 15, per byte; bits above 0xFFFF
        // are dropped, so 0x11A2B encodes the same as 0x1A2B.
        retVal[0] = ((s1pos and 0xF000) / 0x1000).toByte()
        retVal[1] = ((s1pos and 0x0F00) / 0x0100).toByte()
        retVal[2] = ((s1pos and 0x00F0) / 0x0010).toByte()
        retVal[3] = (s1pos and 0x000F).toByte()
        retVal[4] = ((s2pos and 0xF000) / 0x1000).toByte()
        retVal[5] = ((s2pos and 0x0F00) / 0x0100).toByte()
        retVal[6] = ((s2pos and 0x00F0) / 0x0010).toByte()
        retVal[7] = (s2pos and 0x000F).toByte()
        retVal[8] = ((s3pos and 0xF000) / 0x1000).toByte()
        retVal[9] = ((s3pos and 0x0F00) / 0x0100).toByte()
        retVal[10] = ((s3pos and 0x00F0) / 0x0010).toByte()
        retVal[11] = (s3pos and 0x000F).toByte()
        retVal[12] = ((s4pos and 0xF000) / 0x1000).toByte()
        retVal[13] = ((s4pos and 0x0F00) / 0x0100).toByte()
        retVal[14] = ((s4pos and 0x00F0) / 0x0010).toByte()
        retVal[15] = (s4pos and 0x000F).toByte()
        retVal[16] = ((s5pos and 0xF000) / 0x1000).toByte()
        retVal[17] = ((s5pos and 0x0F00) / 0x0100).toByte()
        retVal[18] = ((s5pos and 0x00F0) / 0x0010).toByte()
        retVal[19] = (s5pos and 0x000F).toByte()
        retVal[20] = ((s6pos and 0xF000) / 0x1000).toByte()
        retVal[21] = ((s6pos and 0x0F00) / 0x0100).toByte()
        retVal[22] = ((s6pos and 0x00F0) / 0x0010).toByte()
        retVal[23] = (s6pos and 0x000F).toByte()

        //リバースポジションの車速値
        val rev0Pulse = calVehiclePulse(rev0,speedParam)
        // rev0 is turned back into a pulse first; speed 113 with speedParam 1.0 sends pulse 100
        // (0x0064) as digits 0, 0, 6, 4, and a zero speed sends 0.
        retVal[24] = ((rev0Pulse and 0xF000) / 0x1000).toByte()
        retVal[25] = ((rev0Pulse and 0x0F00) / 0x0100).toByte()
        retVal[26] = ((rev0Pulse and 0x00F0) / 0x0010).toByte()
        retVal[27] = (rev0Pulse and 0x000F).toByte()

        //リバースポジションのリセットエンジン回転数
        val revBPulse = calEnginePulse(revB,rpmParam)
        // revB, revL and revH go through calEnginePulse with rpmParam; for example revB 1500 with
        // 2.0 sends 300 (0x012C) as 0, 1, 2, 12.
        retVal[28] = ((revBPulse and 0xF000) / 0x1000).toByte()
        retVal[29] = ((revBPulse and 0x0F00) / 0x0100).toByte()
        retVal[30] = ((revBPulse and 0x00F0) / 0x0010).toByte()
        retVal[31] = (revBPulse and 0x000F).toByte()

        //Lレンジのエンジン回転数
        val revLPulse = calEnginePulse(revL,rpmParam)
        retVal[32] = ((revLPulse and 0xF000) / 0x1000).toByte()
        retVal[33] = ((revLPulse and 0x0F00) / 0x0100).toByte()
        retVal[34] = ((revLPulse and 0x00F0) / 0x0010).toByte()
        retVal[35] = (revLPulse and 0x000F).toByte()

        //Hレンジのエンジン回転数
        val revHPulse = calEnginePulse(revH,rpmParam)
        retVal[36] = ((revHPulse and 0xF000) / 0x1000).toByte()
        retVal[37] = ((revHPulse and 0x0F00) / 0x0100).toByte()
        retVal[38] = ((revHPulse and 0x00F0) / 0x0010).toByte()
        retVal[39] = (revHPulse and 0x000F).toByte()

        //クラッチの速度押し
        retVal[40] = ((motorSpeedPress and 0xF000) / 0x1000).toByte()
        retVal[41] = ((motorSpeedPress and 0x0F00) / 0x0100).toByte()
        retVal[42] = ((motorSpeedPress and 0x00F0) / 0x0010).toByte()
        retVal[43] = (motorSpeedPress and 0x000F).toByte()
        //クラッチの速度戻し
        retVal[44] = ((motorSpeedRelease and 0xF000) / 0x1000).toByte()
        retVal[45] = ((motorSpeedRelease and 0x0F00) / 0x0100).toByte()
        retVal[46] = ((motorSpeedRelease and 0x00F0) / 0x0010).toByte()
        retVal[47] = (motorSpeedRelease and 0x000F).toByte()
        //クラッチのデッドゾーン
        retVal[48] = ((motorDeadZone and 0xF000) / 0x1000).toByte()
        retVal[49] = ((motorDeadZone and 0x0F00) / 0x0100).toByte()
        retVal[50] = ((motorDeadZone and 0x00F0) / 0x0010).toByte()
        retVal[51] = (motorDeadZone and 0x000F).toByte()
        //クラッチの変速ゲイン
        retVal[52] = ((motorGain1 and 0xF000) / 0x1000).toByte()
        retVal[53] = ((motorGain1 and 0x0F00) / 0x0100).toByte()
        retVal[54] = ((motorGain1 and 0x00F0) / 0x0010).toByte()
        retVal[55] = (motorGain1 and 0x000F).toByte()
        //クラッチの変速ゲイン
        retVal[56] = ((motorGain2 and 0xF000)  / 0x1000).toByte()
        retVal[57] = ((motorGain2 and 0x0F00)  / 0x0100).toByte()
        retVal[58] = ((motorGain2 and 0x00F0)  / 0x0010).toByte()
        retVal[59] = (motorGain2 and 0x000F) .toByte()
        //クラッチの変速ゲイン
        retVal[60] = ((motorGain3 and 0xF000) / 0x1000).toByte()
        retVal[61] = ((motorGain3 and 0x0F00) / 0x0100).toByte()
        retVal[62] = ((motorGain3 and 0x00F0) / 0x0010).toByte()
        retVal[63] = (motorGain3 and 0x000F).toByte()
        //クラッチの変速ゲイン
        retVal[64] = ((motorGain4 and 0xF000) / 0x1000).toByte()
        retVal[65] = ((motorGain4 and 0x0F00) / 0x0100).toByte()
        retVal[66] = ((motorGain4 and 0x00F0) / 0x0010).toByte()
        retVal[67] = (motorGain4 and 0x000F).toByte()
        //クラッチの変速ゲイン
        retVal[68] = ((motorGain5 and 0xF000) / 0x1000).toByte()
        retVal[69] = ((motorGain5 and 0x0F00) / 0x0100).toByte()
        retVal[70] = ((motorGain5 and 0x00F0) / 0x0010).toByte()
        retVal[71] = (motorGain5 and 0x000F).toByte()
        //クラッチの変速ゲイン
        retVal[72] = ((motorGain6 and 0xF000) / 0x1000).toByte()
        retVal[73] = ((motorGain6 and 0x0F00) / 0x0100).toByte()
        retVal[74] = ((motorGain6 and 0x00F0) / 0x0010).toByte()
        retVal[75] = (motorGain6 and 0x000F).toByte()
        //アクセル上昇率
        retVal[76] = ((accelRaiseRate and 0xF000) / 0x1000).toByte()
        retVal[77] = ((accelRaiseRate and 0x0F00) / 0x0100).toByte()
        retVal[78] = ((accelRaiseRate and 0x00F0) / 0x0010).toByte()
        retVal[79] = (accelRaiseRate and 0x000F).toByte()
        //基準車速
        val refVehicleSpeedPulse = calVehiclePulse(refVehicleSpeed,speedParam)
        // Converted with calVehiclePulse like rev0, so it takes the same flooring on a round trip.
        retVal[80] = ((refVehicleSpeedPulse and 0xF000) / 0x1000).toByte()
        retVal[81] = ((refVehicleSpeedPulse and 0x0F00) / 0x0100).toByte()
        retVal[82] = ((refVehicleSpeedPulse and 0x00F0) / 0x0010).toByte()
        retVal[83] = (refVehicleSpeedPulse and 0x000F).toByte()
        //スプリング加速値　中
        retVal[84] = ((motorAccMiddle and 0xF000) / 0x1000).toByte()
        retVal[85] = ((motorAccMiddle and 0x0F00) / 0x0100).toByte()
        retVal[86] = ((motorAccMiddle and 0x00F0) / 0x0010).toByte()
        retVal[87] = (motorAccMiddle and 0x000F).toByte()
        //スプリング加速値　低
        retVal[88] = ((motorAccLow and 0xF000) / 0x1000).toByte()
        retVal[89] = ((motorAccLow and 0x0F00) / 0x0100).toByte()
        retVal[90] = ((motorAccLow and 0x00F0) / 0x0010).toByte()
        retVal[91] = (motorAccLow and 0x000F).toByte()

        // A new array is built on each call, so callers may change it without affecting this
        // context.
        return retVal
    }

    /**
     * Copies each field listed below from another instance, private ones included, so this context
     * becomes a snapshot of it; group and pattern are not copied and keep their current values. A
     * null argument throws at the !! before any field changes.
     */
    fun getValueFromACContext(context: ACContext?) {
        errorState = context!!.errorState
        isPositioned = context.isPositioned
        nowPositionCode = context.nowPositionCode
        targetPositionValue = context.targetPositionValue
        nowPositionValue = context.nowPositionValue
        speedPulse = context.speedPulse
        speedValue = context.speedValue
        enginePulse = context.enginePulse
        engineValue = context.engineValue
        sPosAdjust = context.sPosAdjust
        ctrlMode = context.ctrlMode
        revX = context.revX
        revXRpm = context.revXRpm
        engineRPM = context.engineRPM
        isACC = context.isACC
        isAccelSW = context.isAccelSW
        isBrakeSW = context.isBrakeSW
        isClutchSW = context.isClutchSW
        isStartSW = context.isStartSW
        isSideSW = context.isSideSW
        isSlopeSW = context.isSlopeSW
        isNeutralSw = context.isNeutralSw
        s1pos = context.s1pos
        s2pos = context.s2pos
        s3pos = context.s3pos
        s4pos = context.s4pos
        s5pos = context.s5pos
        s6pos = context.s6pos
        rev0 = context.rev0
        revB = context.revB
        revL = context.revL
        revH = context.revH
        motorSpeedPress = context.motorSpeedPress
        motorSpeedRelease = context.motorSpeedRelease
        motorDeadZone = context.motorDeadZone
        motorGain1 = context.motorGain1
        motorGain2 = context.motorGain2
        motorGain3 = context.motorGain3
        motorGain4 = context.motorGain4
        motorGain5 = context.motorGain5
        motorGain6 = context.motorGain6
        accelRaiseRate = context.accelRaiseRate
        refVehicleSpeed = context.refVehicleSpeed
        positionValue = context.positionValue
        motorAccHi = context.motorAccHi
        motorAccMiddle = context.motorAccMiddle
        motorAccLow = context.motorAccLow
    }

    companion object {
        /**
         * Scale shared by calVehicleSpeed and calVehiclePulse; each result is this constant
         * divided by the input times the factor.
         */
        private const val VEHICLE_PULSE_CONSTANT = 11302.982f
    }
}
