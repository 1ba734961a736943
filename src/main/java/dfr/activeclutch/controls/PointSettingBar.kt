/*
 * Draws a vertical bar of named points, each shown as a horizontal line at a height set by its
 * value, with a value block the user can tap to select and then adjust. init stores the size, the
 * options and the caller's point list, and derives every font and spacing from the height. findMin
 * and findMax set the value range that onDraw maps onto the plot area. onDraw also writes each
 * block's screen bounds back into its point, and onTouch reads them to turn a tap into a
 * selection. setProgress changes the selected point's value within the limits and its neighbours,
 * then rescales and redraws. Both paths report through the OnPointSelectedListener.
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

import kotlin.math.abs

class PointSettingBar : View, View.OnTouchListener {

    /**
     * After init this is the caller's list itself, not a copy: setProgress, onDraw and getPoints
     * all work on it, so outside edits show on the next draw once setRange has rescaled.
     */
    var mPoints: MutableList<PosPoint> = ArrayList<PosPoint>()
    //是否反向
    private var mIsReverse = false
    //偏移量刻度
    private var mOffsetScale = 0
    //name
    private var mTitle = ""
    //id
    var mSelectedPointID: String? = null
    //限制
    private var limitMin = 0
    /**
     * limitMin and limitMax bound every value set through setProgress.
     */
    private var limitMax = 999
    //坐标
    private var rectStartX = 0f
    /**
     * init sets rectStartX to leave a left margin for point names; rectStartY stays zero.
     */
    private var rectStartY = 0f
    //大小
    private var rectWidth = 240f
    private var rectHeight = 500f

    //字体
    private var pointFontSize = 0f
    private var titleFontSize = 0f
    //block
    private var blockW = 0f
    private var blockH = 0f
    private var blockFontSize = 0f
    //selectedBlock
    private var blockSW = 0f
    /**
     * Selected-block size and font; init sets them equal to the unselected ones, so only the
     * yellow border marks a selection.
     */
    private var blockSH = 0f
    private var blockFontSSize = 0f
    //高度
    private var bottomSpaceHeight = 0f
    //宽度
    private var borderThickness = 0f
    //选择框监听
    private var selLsn: OnPointSelectedListener? = null
    //title 空间
    private var titleSpaceHeight = 0f

    //刻度
    private var scaleMin = 0
    /**
     * Lowest and highest point values, recomputed by findMin and findMax; onDraw maps scaleMin to
     * the bottom of the plot area and scaleMax to the top, or the reverse when mIsReverse is set.
     */
    private var scaleMax = 0
    //记录按下位置
    private var passX = 0f
    /**
     * Pointer position at ACTION_DOWN, compared at ACTION_UP to tell a tap from a drag.
     */
    private var passY = 0f

    /**
     * The view is its own touch listener, so onTouch below receives every touch.
     */
    constructor(context: Context?) : super(context) {
        this.setOnTouchListener(this)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        this.setOnTouchListener(this)
    }

    //初始化
    fun init(width: Float, height: Float, title: String, isReverse: Boolean, offsetScale: Int, limitMin: Int, limitMax: Int, points: MutableList<PosPoint>) {
        this.rectWidth = width
        this.rectHeight = height
        this.mTitle = title
        this.mPoints = points
        this.mIsReverse = isReverse
        this.mOffsetScale = offsetScale
        this.mSelectedPointID = null
        //参数设定
        pointFontSize = rectHeight * 0.04f
        titleFontSize = rectHeight * 0.045f
        bottomSpaceHeight = rectHeight * 0.06f
        borderThickness = rectHeight * 0.006f
        titleSpaceHeight = rectHeight * 0.15f
        blockW = rectHeight * 0.12f
        blockH = rectHeight * 0.072f
        blockFontSize = rectHeight * 0.06f
        blockSW = blockW
        blockSH = blockH
        blockFontSSize = blockFontSize


        val paint = Paint()
        paint.textSize = pointFontSize
        val wordWidth = paint.measureText("Brake")

        // The left margin is the width of that word at the point font plus one pixel, because
        // point names are drawn from x = 0 into this margin.
        rectStartX = 1 + wordWidth
        this.limitMin = limitMin
        this.limitMax = limitMax

        //计算范围
        findMin()
        // The scale comes from the values as given, not clamped to the limits; both scans read
        // index 0, so the list must hold at least one point.
        findMax()

        postInvalidate()
    }

    //设定高度
    fun setProgress(progress: Int) {

        // Matches the selected point by id; if several points share that id, each one is updated
        // and reported.
        var _progress = progress
        //获取当前被选中的点
        for (i in 0 until mPoints.size) {
            val posP = mPoints[i]
            if (posP.id.equals(mSelectedPointID)) {
                //对前后进行判断
                //查找当前点后面的
                var value_Next = 999
                // The upper bound is the next point's value; a free next point is skipped once to
                // use the one after it, and if no point is usable the bound stays 999.
                if (i + 1 < mPoints.size) {
                    if (mPoints[i + 1].isFree) {
                        if (i + 2 < mPoints.size) {
                            value_Next = mPoints[i + 2].value
                        }
                    } else {
                        value_Next = mPoints[i + 1].value
                    }
                }


                //查找当前点前面含有数据的
                var value_Before = 0
                // The lower bound comes the same way from the previous point, skipping one free
                // point and defaulting to 0.
                if (i - 1 >= 0) {
                    if (mPoints[i - 1].isFree) {
                        if (i - 2 >= 0) {
                            value_Before = mPoints[i - 2].value
                        }
                    } else {
                        value_Before = mPoints[i - 1].value
                    }
                }


                //设定范围
                if (_progress < limitMin) {
                    _progress = limitMin
                }

                if (_progress > limitMax) {
                    _progress = limitMax
                }

                //设定值
                posP.value = _progress

                //是否限制free
                if (!posP.isFree) {
                    // Neighbour bounds are applied after the limits, so they win over them, and
                    // they apply only to non-free points; e.g. with values 10, 20, 30, the middle
                    // point selected and progress 35, the value becomes 30.
                    if (posP.value > value_Next) {
                        posP.value = value_Next
                    }

                    if (posP.value < value_Before) {
                        posP.value = value_Before
                    }
                }

                //删除原来数组中的点
                mPoints.removeAt(i)

                //增加新的
                mPoints.add(i, posP)

                //监听传值
                selLsn!!.onSelected(this, posP.value)

            }
        }

        //更新范围
        findMax()
        // Rescaling after the change means a new extreme value moves every line, not just the
        // edited one.
        findMin()

        postInvalidate()
    }

    //清除选中项目
    fun selectClear() {
        // Only the selection is cleared; values and stored block bounds stay.
        mSelectedPointID = null

        postInvalidate()
    }

    fun getPoints(): List<PosPoint> {
        // Returns the live list, so callers see and can change the same points.
        return this.mPoints
    }

    //设置上下限范围

    fun setRange() {
        //重新计算范围
        findMax()
        // For use after points were edited directly, e.g. through getPoints, so the scale follows
        // the new values.
        findMin()

        postInvalidate()

    }

    /**
     * Ignores the specs. The width is the left margin plus the block width plus the bar width; the
     * height adds the bottom space, e.g. 530 for height 500.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        //这里要执行多次
        setMeasuredDimension(
                (rectStartX + blockSW + rectWidth).toInt(),
                (rectStartY * 2 + rectHeight + bottomSpaceHeight).toInt()
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint: Paint = Paint()
        paint.isAntiAlias = true

        //标题
        paint.color = ContextCompat.getColor(MainActivity.instance, R.color.title_color)
        paint.textSize = titleFontSize
        // The title is centred in the span from rectStartX to rectWidth; a title wider than
        // rectWidth uses the fallback position below instead.
        var text_x = rectStartX + (rectWidth - rectStartX - paint.measureText(mTitle)) / 2
        val wordWidth = paint.measureText(mTitle)
        if (wordWidth > rectWidth) {
            text_x = (rectStartX + blockSW * 0.3f + rectWidth - paint.measureText(mTitle)) / 2
        }

        val fontMetrics = paint.fontMetrics
        val wordHeight = (fontMetrics.ascent + fontMetrics.descent) / 2 //这个是测字体高度
        // This baseline puts the title's vertical middle at half the title space.
        val text_y = titleSpaceHeight / 2 - wordHeight

        canvas.drawText(
                mTitle,
                text_x,
                text_y,
                paint
        )


        //列
        //背景

        val rect_Bg = RectF(rectStartX,
                rectStartY + titleSpaceHeight,
                rectStartX + rectWidth * 0.9f,
                rectStartY + rectHeight - bottomSpaceHeight)


        // The gradient runs from the top of the view rather than the top of the column. It holds
        // the top colour for the first 10% of its length and the bottom colour after 70%.
        val shader_bg = LinearGradient(rectStartX, rectStartY,    //开始绘制渐变的xy坐标
                rectStartX, rectStartY + rectHeight - bottomSpaceHeight,   //结束绘制渐变的xy坐标
                intArrayOf(ContextCompat.getColor(MainActivity.instance, R.color.back_ground_top),
                        ContextCompat.getColor(MainActivity.instance, R.color.back_ground_bottom)),
                floatArrayOf(0.1f, 0.7f), Shader.TileMode.REPEAT)
        paint.shader = shader_bg

        canvas.drawRoundRect(rect_Bg, 0f, 0f, paint)
        paint.shader = null

        paint.strokeWidth = 3f
        //绘画挡位
        paint.style = Paint.Style.FILL
        for (i in 0 until mPoints.size) {
            // Blocks are staggered across mOffsetScale columns, which must be non-zero because the
            // integer remainder throws on zero; with rectWidth 240, rectStartX 30 and scale 3,
            // each column is 70 wide, and point 4 sits in column 1 at 70 minus the border.
            var offset_x = (rectWidth - rectStartX) / mOffsetScale * (i % mOffsetScale) - borderThickness


            val posP = mPoints[i]
            if (posP.id.equals("Low")) {
                // The point with id Low is always placed in column 2 (mod the scale), whatever its
                // index.
                offset_x = (rectWidth - rectStartX) / mOffsetScale * (2 % mOffsetScale) - borderThickness
            }

            //线
            paint.color = ContextCompat.getColor(MainActivity.instance, R.color.point_line_color)

            // Divides by scaleMax - scaleMin, taken as at least 1 so that points that all have
            // the same value are still placed.
            val point_y = (rectHeight - titleSpaceHeight - bottomSpaceHeight) / (scaleMax - scaleMin).coerceAtLeast(1) * (posP.value - scaleMin)
            //高
            var line_y = rectStartY + rectHeight - bottomSpaceHeight - point_y
            // At height 500 with a scale of 10 to 90, the plot height is 395 and value 30 gives
            // 98.75, so the line sits at 470 − 98.75 = 371.25, or at 75 + 98.75 = 173.75 when
            // reversed.
            if (mIsReverse) {
                line_y = rectStartY + titleSpaceHeight + point_y
            }

            canvas.drawLine(rectStartX, line_y, rectStartX + rectWidth, line_y, paint)
            //name
            paint.color = Color.WHITE
            paint.textSize = pointFontSize
            paint.isFakeBoldText = false //字体加粗
            val fontMetrics = paint.fontMetrics
            val wordHeight = (fontMetrics.ascent + fontMetrics.descent) / 2 //这个是测字体高度

            // Names are drawn from x = 0 in the left margin, vertically centred on the line; name
            // must be non-null here.
            canvas.drawText(posP.name!!,
                    0f,
                    line_y - wordHeight,
                    paint)
            //block
            if (!posP.id.equals("0")) {

                // Only points whose id is not 0 reach here; a point with id 0 gets its line and
                // name but no block, and its stored bounds are never updated.
                paint.isFakeBoldText = true//字体加粗
                if (posP.id.equals(mSelectedPointID)) {
                    //选中状态

                    paint.color = Color.YELLOW
                    // Selected block: the yellow rectangle is drawn first and the fill is inset by
                    // borderThickness, leaving a yellow frame of that thickness.
                    val rect_Block_S_border = RectF(rectStartX + offset_x,
                            line_y - blockSH / 2,
                            rectStartX + offset_x + blockSW,
                            line_y + blockSH / 2)

                    canvas.drawRoundRect(rect_Block_S_border, 1f, 1f, paint)

                    //填充
                    paint.color = ContextCompat.getColor(MainActivity.instance, R.color.block_color)

                    val rect_Block_S = RectF(rectStartX + offset_x + borderThickness,
                            line_y - blockSH / 2 + borderThickness,
                            rectStartX + offset_x + blockSW - borderThickness,
                            line_y + blockSH / 2 - borderThickness)

                    canvas.drawRoundRect(rect_Block_S, 0f, 0f, paint)

                    paint.color = Color.WHITE
                    paint.textSize = blockFontSSize
                    val block_s_text_x = rectStartX + offset_x + (blockSW - paint.measureText(posP.value.toString())) / 2
                    val fontMetrics_block_s = paint.fontMetrics
                    val wordHeight_block_s = (fontMetrics_block_s.ascent + fontMetrics_block_s.descent) / 2
                    val block_s_text_y = line_y - wordHeight_block_s
                    canvas.drawText(posP.value.toString(),
                            block_s_text_x,
                            block_s_text_y,
                            paint)

                    // These bounds are the hit boxes that onTouch tests, so a point can be tapped
                    // only after it has been drawn once.
                    posP.startX = rectStartX + offset_x
                    posP.startY = line_y - blockSH / 2
                    posP.endX = rectStartX + offset_x + blockSW
                    posP.endY = line_y + blockSH / 2

                } else {
                    //未选中

                    paint.color = ContextCompat.getColor(MainActivity.instance, R.color.block_color)
                    val rect_Block = RectF(rectStartX + offset_x,
                            line_y - blockH / 2,
                            rectStartX + offset_x + blockW,
                            line_y + blockH / 2)
                    canvas.drawRoundRect(rect_Block, 0f, 0f, paint)
                    paint.color = Color.WHITE
                    paint.textSize = blockFontSize
                    val block_text_x = rectStartX + offset_x + (blockW - paint.measureText(posP.value.toString())) / 2
                    val fontMetrics_block = paint.fontMetrics
                    val wordHeight_block = (fontMetrics_block.ascent + fontMetrics_block.descent) / 2
                    val block_text_y = line_y - wordHeight_block
                    canvas.drawText(posP.value.toString(),
                            block_text_x,
                            block_text_y,
                            paint)
                    posP.startX = rectStartX + offset_x
                    posP.startY = line_y - blockH / 2
                    posP.endX = rectStartX + offset_x + blockW
                    posP.endY = line_y + blockH / 2
                }
                //更新值
                mPoints.removeAt(i)
                // Removing and re-adding the same object at the same index leaves the list's
                // contents and order unchanged.
                mPoints.add(i, posP)

            }

        }

    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                passX = event.x
                passY = event.y
            }
            MotionEvent.ACTION_UP -> {
                val now_X = event.x
                val now_Y = event.y
                // A tap means the pointer moved at most 5 pixels on each axis between down and up;
                // any larger move is ignored as a drag.
                if (abs(passX - now_X) <= 5 && abs(passY - now_Y) <= 5) {
                    //获取点击条目

                    for (i in 0 until mPoints.size) {
                        val posP = mPoints[i]
                        // Hit boxes are widened by 20 pixels on every side and locked points are
                        // skipped; where boxes overlap, every hit point is reported and the last
                        // one in the list stays selected.
                        if (now_X >= posP.startX - 20 && now_X <= posP.endX + 20 && now_Y >= posP.startY - 20 && now_Y <= posP.endY + 20 && posP.isUnLocked) {
                            mSelectedPointID = posP.id
                            selLsn!!.onSelected(this, posP.value)
                        }
                    }

                }

            }
        }

        //重新描绘
        postInvalidate()

        // Returning true consumes the gesture, so ACTION_UP arrives after ACTION_DOWN; the redraw
        // above runs on every event, including moves.
        return true

    }


    //注册事件处理消息(Listener)
    //---------------------------------------------------------
    fun setOnPointSelected(l: OnPointSelectedListener) {
        selLsn = l
    }

    //计算最小值
    private fun findMin() {
        // Linear scan for the smallest value, seeded from the first point.
        var nMin = mPoints[0].value
        for (k in 1 until mPoints.size) {
            if (mPoints.get(k).value < nMin)
                nMin = mPoints.get(k).value
        }
        scaleMin = nMin
    }

    //计算最大值
    private fun findMax() {
        // Same scan for the largest value.
        var nMax = mPoints[0].value
        for (k in 1 until mPoints.size) {
            if (mPoints.get(k).value > nMax)
                nMax = mPoints.get(k).value
        }
        scaleMax = nMax
    }


}
