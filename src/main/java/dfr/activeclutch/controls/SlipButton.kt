/*
 * Draws a two-position slide switch with a label at each end, and lets the user drag its knob
 * between them. init sets every size from the given width and height, and onMeasure and onDraw
 * rely on those values. While onSlip is set, onTouch tracks the finger in nowX and onDraw places
 * the knob under it; at other times the knob rests at the end that nowChoose selects. When the
 * finger lifts, the side of the centre line it lifts on sets nowChoose, and the listener hears
 * only real changes. The switch starts disabled: touches are swallowed and a lock overlay with its
 * own text covers the box.
 */
package dfr.activeclutch.controls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import dfr.activeclutch.MainActivity
import dfr.activeclutch.R

class SlipButton :View,View.OnTouchListener {
    /**
     * These are defaults until init replaces them, and onMeasure and all drawing read them.
     */
    private var rectWidth=350f
    private var rectHeight=100f
    private val rectStartX=0f
    private val rectStartY=0f
    private var slipWidth=0f//滑块的宽度
    private var slipHeight=0f//滑块的高度
    private var downX=0f//手指按下的坐标
    private var nowX=0f//手指离开屏幕前的动坐标
    private var roundAngle=0f //圆角的大小
    private var onSlip=false //是否按下滑块，默认为不是
    private var nowChoose=false //记录当前的状态，true为打开，false为关闭
    private var isChgLsnOn=false//是否已设置slipButton的监听事件
    private var chgLsn: OnChangedListener? = null
    private var intervalLeft=0f
    private var intervalUp=0f
    /**
     * Starts false, so until isEnable(true) is called the lock overlay is drawn and onTouch
     * ignores every event.
     */
    private var isEnable=false

    private var borderThicknessShadow=0f
    private var borderThicknessOut=0f
    private var borderThicknessSlip=0f//边框宽度
    private var text1: String? =null
    private var text2: String? =null
    private var textFontSize=0f
    private val textLocked="NO CONNECT"

    constructor(context: Context?) : super(context) {
        setOnTouchListener(this)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setOnTouchListener(this)
    }

    /**
     * Derives all sizes from width and height. For example, init(350f, 100f) gives a 157.5 by 75
     * knob area, intervalLeft 8.75, intervalUp 12.5, shadow border 5, outer border 2, corner
     * radius 10 and 20-pixel text. The drawn knob is slipWidth minus twice intervalLeft wide,
     * which is 140 here.
     */
    fun init(width:Float,height:Float,text1:String?,text2:String?){
        rectWidth=width
        rectHeight=height
        slipWidth=rectWidth*0.45f
        slipHeight=rectHeight*0.75f
        intervalLeft=(rectWidth/2-slipWidth)/2
        intervalUp=(rectHeight-slipHeight)/2
        borderThicknessShadow=rectHeight*0.05f
        borderThicknessOut=rectHeight*0.02f
        borderThicknessSlip=slipWidth*0.01f
        roundAngle=rectHeight*0.1f

        this.text1=text1
        this.text2=text2
        textFontSize=rectHeight*0.2f
    }

    /**
     * Sets the position from code without touching onSlip or calling the listener; postInvalidate
     * queues the redraw and may be called off the UI thread.
     */
    fun reDraw(nowChoose:Boolean){
        this.nowChoose=nowChoose
        postInvalidate()
    }

    fun isEnable(isEnable:Boolean){
        this.isEnable=isEnable
        postInvalidate()
    }


    /**
     * Ignores the parent's measure specs: the size is always rectWidth plus twice rectStartX wide
     * and rectHeight tall, so the values given to init decide the laid-out size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension((rectWidth+rectStartX*2).toInt(), rectHeight.toInt())
    }



    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        // Layers are painted back to front: the black outer frame, a gradient ring inset by
        // borderThicknessOut, the box inset by the shadow thickness as well, then the knob, the
        // labels, the divider and, if disabled, the lock overlay.
        val rectBox_outside_border = RectF(rectStartX, rectStartY, rectStartX + rectWidth, rectStartY + rectHeight)
        paint.color = Color.BLACK
        canvas.drawRoundRect(rectBox_outside_border, roundAngle, roundAngle, paint)

        //阴影框
        paint.style = Paint.Style.FILL
        val rectBox_shadow = RectF(rectStartX+borderThicknessOut,
                rectStartY+borderThicknessOut,
                rectStartX+rectWidth -borderThicknessOut,
                rectStartY+rectHeight-borderThicknessOut)

        // Colours are resolved through MainActivity.instance, so drawing depends on that
        // instance being available.
        val shader_shadow = LinearGradient(rectStartX, rectStartY,
                rectStartX + rectWidth, rectStartY + rectHeight,
                intArrayOf(ContextCompat.getColor(MainActivity.instance, R.color.slip_border_dark), ContextCompat.getColor(MainActivity.instance, R.color.slip_border_light)),
                null, Shader.TileMode.CLAMP)
        paint.shader = shader_shadow
        canvas.drawRoundRect(rectBox_shadow, roundAngle, roundAngle, paint)
        // The Paint is reused, so the shader is cleared here; if it were left set, it would
        // override the colour of the next fill.
        paint.shader = null

        //contextBox框
        paint.style = Paint.Style.FILL
        val rectBox_inside = RectF(rectStartX+borderThicknessOut+borderThicknessShadow,
                rectStartY+borderThicknessOut+borderThicknessShadow,
                rectStartX+rectWidth -borderThicknessOut-borderThicknessShadow,
                rectStartY+rectHeight-borderThicknessOut-borderThicknessShadow)
        paint.color=ContextCompat.getColor(MainActivity.instance, R.color.slip_box_bg)
        canvas.drawRoundRect(rectBox_inside,roundAngle,roundAngle,paint)

        //计算滑块左侧坐标
        val slipLeft =
                //判断当前是否滑动
                if (onSlip) {
                    //是则跟随手指
                    val fingerX=if (nowX >= rectWidth) {
                        rectWidth
                    } else{
                        nowX
                    }
                    // Centres the knob under the finger: nowX 100 with slipWidth 157.5 gives
                    // 21.25.
                    fingerX-(slipWidth / 2)
                } else {
                    //滑块向右移动距离
                    if (nowChoose) {
                        //计算画图中滑块距离左边的位移
                        rectWidth-slipWidth
                    } else {//否则在左边
                        rectStartX
                    }
                }
        // Keeps the knob between 0 and rectWidth-slipWidth (0 to 192.5 in the 350 by 100 example),
        // so the end-stop comparisons below can match exactly.
        val clampedLeft=if (slipLeft<0f){
            rectStartX
        }else if (slipLeft>rectWidth-slipWidth){
            rectWidth-slipWidth
        }else{
            slipLeft
        }

        // 绘制滑块
        paint.style = Paint.Style.FILL
        paint.color = Color.YELLOW
        // With rectStartX at 0 this branch gives the same edges as the other one (201.25 and
        // 341.25 in the example); either way the knob is inset by intervalLeft on each side.
        val slipLeft2=if (clampedLeft==rectWidth-slipWidth){
            rectStartX+rectWidth+intervalLeft-slipWidth
        }else{
            clampedLeft+intervalLeft
        }
        val slipRight=if (clampedLeft==rectWidth-slipWidth){
            rectStartX+rectWidth-intervalLeft
        }else{
            clampedLeft+slipWidth-intervalLeft
        }
        val rectSlip_border=RectF(slipLeft2,
                intervalUp+rectStartY,
                slipRight,
                intervalUp+rectStartY+slipHeight)
        canvas.drawRoundRect(rectSlip_border,roundAngle,roundAngle,paint)

        paint.style = Paint.Style.FILL
        val rectSlip_inside=RectF(slipLeft2+borderThicknessSlip,
                rectStartY+intervalUp+borderThicknessSlip,
                slipRight-borderThicknessSlip,
                intervalUp+rectStartY+slipHeight-borderThicknessSlip)

        // x0 and x1 are both 0, so the gradient runs only from top to bottom across the knob's
        // height and is the same at every x.
        val shader_slipBtn= LinearGradient(0f, rectStartY+intervalUp, 0f, rectStartY+intervalUp+slipHeight,
                intArrayOf(ContextCompat.getColor(MainActivity.instance, R.color.slip_button_light),
                ContextCompat.getColor(MainActivity.instance, R.color.slip_button_middle),
                ContextCompat.getColor(MainActivity.instance, R.color.slip_button_middle),
                ContextCompat.getColor(MainActivity.instance, R.color.slip_button_dark)),
                floatArrayOf(0f,0.2f,0.3f,0.95f), Shader.TileMode.REPEAT)
        paint.shader = shader_slipBtn
        canvas.drawRoundRect(rectSlip_inside, roundAngle, roundAngle, paint)

        paint.shader=null
        // 设置字体
        paint.textSize = textFontSize
        paint.isFakeBoldText = true
        // The left label is white only while the knob sits exactly at the left stop; whenever it
        // is between the stops, both labels are grey.
        if (clampedLeft == rectStartX){
            paint.color = Color.WHITE
        } else{
            paint.color=Color.GRAY
        }

        var FontWidth=paint.measureText(text1)
        var fontMetrics=paint.fontMetrics
        // ascent is negative, so subtracting half of ascent plus descent from the middle gives the
        // baseline that centres the glyphs vertically.
        var y=(fontMetrics.ascent+fontMetrics.descent)/2
        // Centres text1 over the left slipWidth-wide region; text1 and text2 are dereferenced with
        // !!, so both must be non-null when onDraw runs.
        canvas.drawText(text1!!, rectStartX+(slipWidth-FontWidth)/2,
                rectStartY+rectHeight/2-y, paint)

        FontWidth=paint.measureText(text2)
        fontMetrics=paint.fontMetrics
        y=(fontMetrics.ascent+fontMetrics.descent)/2
        if (clampedLeft == rectWidth - slipWidth){
            paint.color = Color.WHITE
        } else{
            paint.color = Color.GRAY
        }
        // Mirrors the left label by centring text2 within the last slipWidth of the box.
        canvas.drawText(text2!!, rectStartX+rectWidth-(slipWidth-FontWidth)/2-FontWidth,
                rectStartY+rectHeight/2-y, paint)

        paint.color = Color.DKGRAY
        paint.strokeWidth = 2f
        // 分隔线
        canvas.drawLine(rectStartX+rectWidth/2, rectStartY+rectHeight*0.25f,
                rectStartX+rectWidth/2, rectStartY+rectHeight*0.75f, paint
        )
        // Covers the same rectangle as the inner box, hiding the knob and labels, and draws
        // textLocked at 1.5 times the label size (30 for height 100), centred both ways.
        if (!isEnable) {
            paint.style = Paint.Style.FILL
            val rectBox_LockFrame = RectF(rectStartX + borderThicknessOut + borderThicknessShadow,
                    rectStartY + borderThicknessOut + borderThicknessShadow,
                    rectStartX + rectWidth - borderThicknessOut - borderThicknessShadow,
                    rectStartY + rectHeight - borderThicknessOut - borderThicknessShadow)
            paint.color = ContextCompat.getColor(MainActivity.instance, R.color.sLock_bg)
            canvas.drawRoundRect(rectBox_LockFrame, roundAngle, roundAngle, paint)
            paint.textSize = 1.5f * textFontSize
            paint.isFakeBoldText = true
            paint.color = Color.WHITE
            FontWidth = paint.measureText(textLocked)
            fontMetrics = paint.fontMetrics
            y = (fontMetrics.ascent + fontMetrics.descent) / 2
            canvas.drawText(textLocked, rectStartX + (rectWidth - FontWidth) / 2, rectStartY + rectHeight / 2 - y, paint)
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (isEnable) {
            when (event.action) {
                MotionEvent.ACTION_DOWN ->{
                    // Stops a scrolling parent from taking over the drag; the request is released
                    // again on ACTION_UP.
                    v.parent.requestDisallowInterceptTouchEvent(true)
                    run {
                        // A press beyond the right or bottom edge returns false without setting
                        // onSlip or posting a redraw.
                        if ((event.x > rectWidth) || (event.y > rectHeight))
                        return false
                    }
                    onSlip = true
                    //记录按下时的坐标
                    downX = event.x
                    nowX=downX
                }
                // Only nowX changes during a move; onDraw reads it while onSlip is true.
                MotionEvent.ACTION_MOVE -> nowX = event.x
                // A gesture that the system cancels leaves the state as it was
                MotionEvent.ACTION_CANCEL -> onSlip = false
                //抬起时的坐标小于1/2时，状态为关，大于状态为开
                MotionEvent.ACTION_UP -> {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                    onSlip = false
                    // The state from before the release is kept so that the listener is told only
                    // about an actual change.
                    val LastChoose = nowChoose
                    // The result depends on where the finger lifts, not on where the knob is: with
                    // width 350, lifting at x 175 or more turns the switch on.
                    if (event.x >= rectWidth / 2) {
                        nowChoose = true
                    }
                    else { //如果小于一半则让它关闭
                        nowChoose = false
                    }
                    // 如果设置了监听器,就调用其方法
                    if (isChgLsnOn && LastChoose != nowChoose) {
                        chgLsn!!.onChanged(nowChoose)
                    }
                }
            }
            postInvalidate()
        }
        // Returns true even while disabled, so touches on a disabled switch are consumed and not
        // passed on.
        return true
    }

    //为SlipButton绑定监听，用于获取开与关的状态
    fun setOnChangedListener(l: OnChangedListener?) {
        // A null listener clears the flag, so that onTouch calls no listener.
        isChgLsnOn = l != null
        chgLsn =l
    }
}
