/*
 * Reads and writes an XML settings document whose Root element holds a file name, an engine pulse
 * rate, a vehicle pulse rate and any number of GROUPANDPATTERN blocks, each describing one
 * ACContext. parse registers android.sax listeners on an element tree and then runs a single SAX
 * pass, so data flows from the stream into the listeners in document order. The shared field
 * mResult holds the block currently being read: each child listener writes into it, and the
 * block's end listener files it into one of four slots by group and pattern. getACC2XML writes the
 * same element layout back out from a list of ACContext objects. Rev values are divided by 10 on
 * reading and multiplied by 10 on writing. parse must run before the four ACC getters are read.
 */
package dfr.activeclutch.interfaces

import android.content.Context
import android.sax.RootElement
import android.sax.StartElementListener
import android.util.Xml
import dfr.activeclutch.R
import java.io.InputStream
import java.io.StringWriter
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * The Context is used only to look up the group and pattern resource strings that decide which
 * slot a parsed block goes into.
 */
class SaxHandler(private val mContext: Context) : DefaultHandler() {
    // The parsed result
    private lateinit var mACC_ECO_Auto: ACContext
    private lateinit var mACC_ECO_Launch: ACContext
    private lateinit var mACC_Racing_Auto: ACContext
    private lateinit var mACC_Racing_Launch: ACContext

    /**
     * Each getter reads a lateinit field, so it throws UninitializedPropertyAccessException until
     * parse has filed a block with that group and pattern; a later parse only replaces the slots
     * it matches again.
     */
    val ACC_ECO_Auto: ACContext
        get() = mACC_ECO_Auto
    val ACC_ECO_Launch: ACContext
        get() = mACC_ECO_Launch
    val ACC_Racing_Auto: ACContext
        get() = mACC_Racing_Auto
    val ACC_Racing_Launch: ACContext
        get() = mACC_Racing_Launch

    /**
     * Holds the value attribute of the FILENAME element; it is null before parse, or if the
     * attribute is absent, and if several FILENAME elements appear the last one wins.
     */
    var patternName: String? = null
        private set
    // 通讯速度基准
    var engineSpeedRate: String? = null
        private set
    var vehicleSpeedRate: String? = null
        private set

    // Current parse state
    private lateinit var mResult: ACContext

    /**
     * Only registers listeners and then runs one Xml.parse call. Child listeners registered with
     * getChild fire only for direct children of their parent, and elements with no listener are
     * skipped. Values from an earlier call stay in the properties unless this call overwrites
     * them.
     */
    fun parse(inStream: InputStream) {
        // The document element must be named exactly Root, or none of the listeners below fire.
        val root = RootElement(ROOT_ELEMENT_NAME)

        //解析模式名称
        val patternNameElement = root.getChild(FILENAME_ELEMENT_NAME)
        // Fires at the start of a FILENAME element directly under Root, before its children or any
        // later siblings are read.
        patternNameElement.setStartElementListener(object : StartElementListener {
            override fun start(attributes: Attributes) {
                patternName = attributes.getValue("value")
            }
        })

        //解析通讯速度
        val engSpdElement = root.getChild(ENGINEPULSE_ELEMENT_NAME)
        engSpdElement.setStartElementListener(object : StartElementListener {
            override fun start(attributes: Attributes) {
                engineSpeedRate =
                    attributes.getValue("value")
            }
        })
        val vehicleSpdElement = root.getChild(VEHICLEPULSE_ELEMENT_NAME)
        vehicleSpdElement.setStartElementListener(object : StartElementListener {
            override fun start(attributes: Attributes) {
                vehicleSpeedRate =
                    attributes.getValue("value")
            }
        })

        //解析所有档位信息
        val accElement = root.getChild(GROUPANDPATTERN_ELEMENT_NAME)
        // A fresh ACContext per block keeps the child listeners from writing into a block that has
        // already been filed in a slot.
        accElement.setStartElementListener { attributes ->
            mResult = ACContext()
            // Attributes.getValue returns null for an absent attribute; a null group or pattern
            // equals no resource string, so that block is read but then dropped.
            mResult.group = attributes.getValue("group")
            mResult.pattern = attributes.getValue("pattern")
        }
        accElement.setEndElementListener {
            // This local patternName shadows the patternName property, so filing a block never
            // changes the file name read from FILENAME.
            val groupName = mResult.group
            val patternName = mResult.pattern

            // Matching compares the block's group and pattern with string resources as plain
            // strings, so the file must carry exactly those resource texts. A block with an
            // unmatched group or pattern is parsed and then discarded, and a later block with the
            // same pair replaces the earlier one in its slot.
            if (groupName == mContext.resources.getText(R.string.group_ECO).toString()) {
                // 档位设定为经济
                if (patternName == mContext.resources.getText(R.string.pattern_Auto).toString()) {
                    // 模式设定为自动
                    mACC_ECO_Auto = mResult
                } else if (patternName == mContext.resources.getText(R.string.pattern_Launch).toString()) {
                    // 模式设定为起步
                    mACC_ECO_Launch = mResult
                }
            } else if (groupName == mContext.resources.getText(R.string.group_Racing).toString()) {
                // 档位设定为运动
                if (patternName == mContext.resources.getText(R.string.pattern_Auto).toString()) {
                    // 模式设定为自动
                    mACC_Racing_Auto = mResult
                } else if (patternName == mContext.resources.getText(R.string.pattern_Launch).toString()) {
                    // 模式设定为起步;
                    mACC_Racing_Launch = mResult
                }
            }
        }

        //解析档位Positon链接
        accElement.getChild(S1POS_ELEMENT_NAME).setStartElementListener { attributes -> mResult.s1pos = attributes.getValue("value").toInt() }
        // toInt() throws on a missing or non-numeric value, which ends the whole parse and is passed
        // on to the caller by the catch below.
        accElement.getChild(S2POS_ELEMENT_NAME).setStartElementListener { attributes -> mResult.s2pos = attributes.getValue("value").toInt() }
        accElement.getChild(S3POS_ELEMENT_NAME).setStartElementListener { attributes -> mResult.s3pos = attributes.getValue("value").toInt() }
        accElement.getChild(S5POS_ELEMENT_NAME).setStartElementListener { attributes -> mResult.s5pos = attributes.getValue("value").toInt() }
        accElement.getChild(S6POS_ELEMENT_NAME).setStartElementListener { attributes -> mResult.s6pos = attributes.getValue("value").toInt() }

        // 解析转速边界值，并从>读取的十位转换成个位
        accElement.getChild(REVB_ELEMENT_NAME).setStartElementListener { attributes -> mResult.revB = attributes.getValue("value").toInt() / 10 }
        // Integer division truncates toward zero: a REVB, REVH or REVL value of 6245 is stored as
        // 624 and written back by getACC2XML as 6240, so the last digit is not kept.
        accElement.getChild(REVH_ELEMENT_NAME).setStartElementListener { attributes -> mResult.revH = attributes.getValue("value").toInt() / 10 }
        accElement.getChild(REVL_ELEMENT_NAME).setStartElementListener { attributes -> mResult.revL = attributes.getValue("value").toInt() / 10 }

        // 电磁阀压合速度
        accElement.getChild(MOTORSPEEDP_ELEMENT_NAME).setStartElementListener { attributes -> mResult.motorSpeedPress = attributes.getValue("value").toInt() }
        // 电磁阀释放速度
        accElement.getChild(MOTORSPEEDR_ELEMENT_NAME).setStartElementListener { attributes -> mResult.motorSpeedRelease = attributes.getValue("value").toInt() }
        // 参考车速
        accElement.getChild(REFVEHICLESPEED_ELEMENT_NAME).setStartElementListener { attributes -> mResult.refVehicleSpeed = attributes.getValue("value").toInt() }
        // 加速抬起率
        accElement.getChild(ACCELRAIZERATE_ELEMENT_NAME).setStartElementListener { attributes -> mResult.accelRaiseRate = attributes.getValue("value").toInt() }
        // 电机加速增益
        accElement.getChild(MOTORGAIN1_ELEMENT_NAME).setStartElementListener { attributes -> mResult.motorGain1 = attributes.getValue("value").toInt() }
        // 电机加速增益
        accElement.getChild(MOTORGAIN2_ELEMENT_NAME).setStartElementListener { attributes -> mResult.motorGain2 = attributes.getValue("value").toInt() }
        // 电机减速增益
        accElement.getChild(MOTORGAIN3_ELEMENT_NAME).setStartElementListener { attributes -> mResult.motorGain3 = attributes.getValue("value").toInt() }

        accElement.getChild(MOTORGAIN5_ELEMENT_NAME).setStartElementListener { attributes -> mResult.motorGain5 = attributes.getValue("value").toInt() }
        accElement.getChild(MOTORGAIN6_ELEMENT_NAME).setStartElementListener { attributes -> mResult.motorGain6 = attributes.getValue("value").toInt() }

        // 电机死区
        accElement.getChild(MOTORDEADZONE_ELEMENT_NAME).setStartElementListener { attributes -> mResult.motorDeadZone = attributes.getValue("value").toInt() }
        // 一段，二段减速时起作用
        accElement.getChild(MOTORACCHI_ELEMENT_NAME).setStartElementListener { attributes ->
            val accHi = attributes.getValue("value")
            // Unlike the fields above, a missing value attribute here gives 0 instead of an
            // exception; a non-numeric value still throws. The same rule holds for
            // MOTOR_ACC_MIDDLE and MOTOR_ACC_LOW below. If the element itself is absent, the field
            // keeps whatever a new ACContext holds.
            if (accHi != null) {
                mResult.motorAccHi = accHi.toInt()
            } else {
                mResult.motorAccHi = 0
            }
        }
        // 一段，二段减速时起作用
        accElement.getChild(MOTORACCMIDDLE_ELEMENT_NAME).setStartElementListener { attributes ->
            val accMD = attributes.getValue("value")
            if (accMD != null) {
                mResult.motorAccMiddle = accMD.toInt()
            } else {
                mResult.motorAccMiddle = 0
            }
        }
        //一段，二段减速时起作用
        accElement.getChild(MOTORACCLOW_ELEMENT_NAME).setStartElementListener { attributes ->
            val accLow = attributes.getValue("value")
            if (accLow != null) {
                mResult.motorAccLow = accLow.toInt()
            } else {
                mResult.motorAccLow = 0
            }
        }
        try {
            // Any parse failure, including a NumberFormatException from a toInt() above, is passed
            // on, so no caller goes on with a half-read file.
            Xml.parse(inStream, Xml.Encoding.UTF_8, root.contentHandler)
        } catch (e: Exception) {
            // 需要进行错误处理
            e.printStackTrace()
            // Nothing is reset before the exception leaves, so slots and properties filled by
            // blocks read before the failure keep their new values.
            throw e
        }
    }

    //Object to XmlString
    fun getACC2XML(
        fileName: String,
        accs: ArrayList<ACContext?>,
        engSpdRate: String,
        vehSpdRate: String
    ): String {
        // Builds the whole document in memory and returns it as a string. The element names and
        // order match what parse listens for, so the output can be read back by parse.
        val writer = StringWriter()
        val serializer = Xml.newSerializer()
        try {
            serializer.setOutput(writer)
            // The encoding argument only goes into the XML declaration, because output goes to a
            // StringWriter; the bytes are encoded only when a caller writes the string out.
            serializer.startDocument("UTF-8", true)

            serializer.startTag("", ROOT_ELEMENT_NAME)

            //文件名
            serializer.startTag("", FILENAME_ELEMENT_NAME)
            serializer.attribute("", "value", fileName)
            serializer.endTag("", FILENAME_ELEMENT_NAME)

            //发动机转速
            serializer.startTag("", ENGINEPULSE_ELEMENT_NAME)
            serializer.attribute("", "value", engSpdRate)
            serializer.endTag("", ENGINEPULSE_ELEMENT_NAME)

            //车速
            serializer.startTag("", VEHICLEPULSE_ELEMENT_NAME)
            serializer.attribute("", "value", vehSpdRate)
            serializer.endTag("", VEHICLEPULSE_ELEMENT_NAME)

            // Each list entry becomes one GROUPANDPATTERN block, in list order; an empty list
            // gives a Root that holds only the three header elements.
            for (i in accs.indices) {

                // A null entry throws NullPointerException here, which the catch at the end wraps,
                // so no string is returned for that call.
                val acc = accs[i]!!

                serializer.startTag("", GROUPANDPATTERN_ELEMENT_NAME)
                // group and pattern are written as they are; parse keeps a block only if these
                // equal the group and pattern resource strings.
                serializer.attribute("", "group", acc.group)
                serializer.attribute("", "pattern", acc.pattern)

                serializer.startTag("", S1POS_ELEMENT_NAME)
                serializer.attribute("", "value", acc.s1pos.toString())
                serializer.endTag("", S1POS_ELEMENT_NAME)

                serializer.startTag("", S2POS_ELEMENT_NAME)
                serializer.attribute("", "value", acc.s2pos.toString())
                serializer.endTag("", S2POS_ELEMENT_NAME)

                serializer.startTag("", S3POS_ELEMENT_NAME)
                serializer.attribute("", "value", acc.s3pos.toString())
                serializer.endTag("", S3POS_ELEMENT_NAME)

                serializer.startTag("", S5POS_ELEMENT_NAME)
                serializer.attribute("", "value", acc.s5pos.toString())
                serializer.endTag("", S5POS_ELEMENT_NAME)

                serializer.startTag("", S6POS_ELEMENT_NAME)
                serializer.attribute("", "value", acc.s6pos.toString())
                serializer.endTag("", S6POS_ELEMENT_NAME)

                serializer.startTag("", REVB_ELEMENT_NAME)
                // Multiplying by 10 undoes the division in parse: a revB of 624 is written as
                // "6240".
                serializer.attribute("", "value", (acc.revB * 10).toString())
                serializer.endTag("", REVB_ELEMENT_NAME)

                serializer.startTag("", REVH_ELEMENT_NAME)
                serializer.attribute("", "value", (acc.revH * 10).toString())
                serializer.endTag("", REVH_ELEMENT_NAME)

                serializer.startTag("", REVL_ELEMENT_NAME)
                serializer.attribute("", "value", (acc.revL * 10).toString())
                serializer.endTag("", REVL_ELEMENT_NAME)

                // 电磁阀压合速度
                serializer.startTag("", MOTORSPEEDP_ELEMENT_NAME)
                serializer.attribute("", "value", acc.motorSpeedPress.toString())
                serializer.endTag("", MOTORSPEEDP_ELEMENT_NAME)
                // 电磁阀释放速度
                serializer.startTag("", MOTORSPEEDR_ELEMENT_NAME)
                serializer.attribute("", "value", acc.motorSpeedRelease.toString())
                serializer.endTag("", MOTORSPEEDR_ELEMENT_NAME)
                // 参考车速
                serializer.startTag("", REFVEHICLESPEED_ELEMENT_NAME)
                serializer.attribute("", "value", acc.refVehicleSpeed.toString())
                serializer.endTag("", REFVEHICLESPEED_ELEMENT_NAME)
                // 加速抬起率
                serializer.startTag("", ACCELRAIZERATE_ELEMENT_NAME)
                serializer.attribute("", "value", acc.accelRaiseRate.toString())
                serializer.endTag("", ACCELRAIZERATE_ELEMENT_NAME)
                // 电机加速增益
                serializer.startTag("", MOTORGAIN1_ELEMENT_NAME)
                serializer.attribute("", "value", acc.motorGain1.toString())
                serializer.endTag("", MOTORGAIN1_ELEMENT_NAME)
                // 电机加速增益
                serializer.startTag("", MOTORGAIN2_ELEMENT_NAME)
                serializer.attribute("", "value", acc.motorGain2.toString())
                serializer.endTag("", MOTORGAIN2_ELEMENT_NAME)
                // 电机减速增益
                serializer.startTag("", MOTORGAIN3_ELEMENT_NAME)
                serializer.attribute("", "value", acc.motorGain3.toString())
                serializer.endTag("", MOTORGAIN3_ELEMENT_NAME)

                // Gains 5 and 6 follow gain 3, the same set of gain elements that parse reads.
                serializer.startTag("", MOTORGAIN5_ELEMENT_NAME)
                serializer.attribute("", "value", acc.motorGain5.toString())
                serializer.endTag("", MOTORGAIN5_ELEMENT_NAME)

                serializer.startTag("", MOTORGAIN6_ELEMENT_NAME)
                serializer.attribute("", "value", acc.motorGain6.toString())
                serializer.endTag("", MOTORGAIN6_ELEMENT_NAME)

                // 电机死区
                serializer.startTag("", MOTORDEADZONE_ELEMENT_NAME)
                serializer.attribute("", "value", acc.motorDeadZone.toString())
                serializer.endTag("", MOTORDEADZONE_ELEMENT_NAME)
                // 一段，二段减速时起作用
                serializer.startTag("", MOTORACCHI_ELEMENT_NAME)
                // These three acceleration values are always written with a value attribute, so
                // the 0 fallback in parse only applies to files that lack it.
                serializer.attribute("", "value", acc.motorAccHi.toString())
                serializer.endTag("", MOTORACCHI_ELEMENT_NAME)
                // 一段，二段减速时起作用
                serializer.startTag("", MOTORACCMIDDLE_ELEMENT_NAME)
                serializer.attribute("", "value", acc.motorAccMiddle.toString())
                serializer.endTag("", MOTORACCMIDDLE_ELEMENT_NAME)
                //一段，二段减速时起作用
                serializer.startTag("", MOTORACCLOW_ELEMENT_NAME)
                serializer.attribute("", "value", acc.motorAccLow.toString())
                serializer.endTag("", MOTORACCLOW_ELEMENT_NAME)

                serializer.endTag("", GROUPANDPATTERN_ELEMENT_NAME)
            }
            serializer.endTag("", ROOT_ELEMENT_NAME)
            serializer.endDocument()
            // endDocument flushes the serializer into the writer before the buffer is turned into
            // a string.
            return writer.toString()
        } catch (e: Exception) {
            // Any failure, whether an IOException from the serializer, an illegal-state error from
            // a bad tag order or the NullPointerException above, becomes an unchecked
            // RuntimeException, and the partly built text is discarded.
            throw RuntimeException(e)
        }

    }

    /**
     * These names are shared by parse and getACC2XML, so changing one changes both reading and
     * writing; android.sax matches them case-sensitively and exactly, and files that still use an
     * old name would no longer be read.
     */
    companion object {
        const val ROOT_ELEMENT_NAME = "Root"
        const val FILENAME_ELEMENT_NAME = "FILENAME"
        const val ENGINEPULSE_ELEMENT_NAME = "ENGINEPULSE"
        const val VEHICLEPULSE_ELEMENT_NAME = "VEHICLEPULSE"
        const val GROUPANDPATTERN_ELEMENT_NAME = "GROUPANDPATTERN"
        const val S1POS_ELEMENT_NAME = "S1POS"
        const val S2POS_ELEMENT_NAME = "S2POS"
        const val S3POS_ELEMENT_NAME = "S3POS"
        const val S5POS_ELEMENT_NAME = "S5POS"
        const val S6POS_ELEMENT_NAME = "S6POS"
        const val REVB_ELEMENT_NAME = "REVB"
        const val REVH_ELEMENT_NAME = "REVH"
        const val REVL_ELEMENT_NAME = "REVL"
        const val MOTORSPEEDP_ELEMENT_NAME = "MOTORSPEEDPRESS"
        const val MOTORSPEEDR_ELEMENT_NAME = "MOTORSPEEDRELESE"
        const val REFVEHICLESPEED_ELEMENT_NAME = "REFVEHICLESPEED"
        const val ACCELRAIZERATE_ELEMENT_NAME = "ACCELRAIZERATE"
        const val MOTORGAIN1_ELEMENT_NAME = "MOTORGAIN1"
        const val MOTORGAIN2_ELEMENT_NAME = "MOTORGAIN2"
        const val MOTORGAIN3_ELEMENT_NAME = "MOTORGAIN3"
        const val MOTORGAIN5_ELEMENT_NAME = "MOTORGAIN5"
        const val MOTORGAIN6_ELEMENT_NAME = "MOTORGAIN6"
        const val MOTORDEADZONE_ELEMENT_NAME = "MOTORDEADZONE"
        const val MOTORACCHI_ELEMENT_NAME = "MOTOR_ACC_HI"
        const val MOTORACCMIDDLE_ELEMENT_NAME = "MOTOR_ACC_MIDDLE"
        const val MOTORACCLOW_ELEMENT_NAME = "MOTOR_ACC_LOW"
    }


}
