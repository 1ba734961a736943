/*
 * Draws a vertical bar gauge on a Canvas: a title, a gradient bar whose length maps a progress
 * value onto a scale, horizontal reference lines for a list of labelled points, and outlined text
 * readouts in the middle. The caller sets geometry, type and points through init, which recomputes
 * every pixel size in resetParam and takes the scale bounds from the points; the setProgress
 * methods and setMode only store values and post a redraw. All drawing happens in onDraw, which
 * turns values into y positions with one pixels-per-unit ratio shared by the bar, the point lines
 * and the rev X marker. DisplayType changes the layout: CLUTCH and ENGINE keep a left margin for
 * point values, TUNING centres names and grows the bar up or down from a zero line, and mIsReverse
 * anchors the bar at the top instead of the bottom.
 */
package dfr.activeclutch.controls

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import dfr.activeclutch.MainActivity
import dfr.activeclutch.R
import java.util.ArrayList

/**
 * Custom View that takes its size from init rather than from layout parameters, since onMeasure
 * ignores the parent's measure specs.
 */
class ProgressBar : View {
    // layout parameter
    private var rectWidth: Float = 10f // layout dimensions : width
    /**
     * Full view height in px; the title band and the bottom gap are taken out of it, and what is
     * left is the drawing area the scale maps onto.
     */
    private var rectHeight: Float = 1000f // : height
    /**
     * Public, but assigning it directly leaves scaleMin and scaleMax unchanged; call setRange
     * afterwards so the scale follows the new values.
     */
    var mPoints: List<PosPoint> = ArrayList() // : list of points
    /**
     * Multiplier for the result font size and outline thickness, applied after each reset so it
     * never compounds.
     */
    private var resultFontPercentage: Float = 1f
    /**
     * Multiplier applied to the y of every centre readout (result, progress and secondary values),
     * which moves them together.
     */
    private var resultYPercentage: Float = 1f


    /**
     * Gap under the drawing area; the bottom-aligned bar and lines rest on rectHeight minus this
     * value.
     */
    private var bottomSpaceHeight = 0f
    private var pointLineThickness = 0f
    private var titleFontSize = 0f
    private var pointFontSize = 0f

    /**
     * Left margin: the width of "999" in the point font for CLUTCH and ENGINE, and 0 for TUNING,
     * once resetParam has run.
     */
    private var rectStartX = 0f // : start x of progress bar (left)
    /**
     * Horizontal inset of the bar from the column, 5% of rectWidth on each side.
     */
    private var mInterval = 0f // : start x interval of progress bar (from left)
    private var titleSpaceHeight = 0f // : space height

    private var mRoundAngle = 0f
    private var mResult = ""
    private var mTitle = ""
    private var resultFontSize = 0f
    private var resultThickness = 0f
    private var progressFontSize = 0f
    private var progressThickness = 0f
    private var progress2FontSize = 0f
    private var progress2Thickness = 0f
    private var revXThickness = 0f

    // scale parameter
    private var scaleMin = 0
    /**
     * The scale stays at 0..999 until init or setRange reads the points.
     */
    private var scaleMax = 999

    //progress
    private var mProgress = 0
    /**
     * Secondary values: in CLUTCH they are printed as "P<mProgress2> T<mProgress3 / 10>", in
     * ENGINE mProgress2 is printed in parentheses.
     */
    private var mProgress2 = 0
    private var mProgress3 = 0
    /**
     * Value placed as the ENGINE-only "[X]" band on the same scale as the points.
     */
    private var mRevX = 0
    /**
     * Selects the bar's colour set; any value other than the three constants falls back to the
     * AUTO colours.
     */
    private var mMode = AUTO_MODE
    private var mType = DisplayType.CLUTCH
    /**
     * When true, bar and point lines are measured from the top of the drawing area instead of the
     * bottom.
     */
    private var mIsReverse = false

    /**
     * Runs resetParam with the field defaults (10 by 1000 px, CLUTCH) so that sizes exist before
     * init; findMin and findMax are not called here.
     */
    constructor(context: Context) : super(context) {
        isFocusable = true
        resetParam()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        isFocusable = true
        resetParam()
    }

    /**
     * The fields must be assigned before resetParam, because it reads the type, width, title and
     * percentages. findMin and findMax read mPoints[0], so points must not be empty.
     */
    fun init(width: Float, height: Float, title: String,
             resultFontPer: Float, resultYPer: Float,
             type: DisplayType, isReverse: Boolean, points: List<PosPoint>) {
        rectWidth = width
        rectHeight = height
        mTitle = title
        resultFontPercentage = resultFontPer
        resultYPercentage = resultYPer
        mType = type
        mPoints = points
        mIsReverse = isReverse

        resetParam()
        findMin()
        findMax()
        postInvalidate()
    }

    /**
     * Recomputes every derived size from scratch, so calling it again does not stack the
     * percentage scaling. Example: with scaledDensity 2, bottomSpaceHeight is 20 px, pointFontSize
     * 36 px and resultFontSize 200 px before the percentage.
     */
    private fun resetParam() {
        // Example: width 200 and height 1000 give mInterval 10 px and titleSpaceHeight 80 px.
        mInterval = rectWidth * 0.05f
        titleSpaceHeight = rectHeight * 0.08f

        titleFontSize = when(mType) {
            DisplayType.TUNING -> 25 * resources.displayMetrics.scaledDensity
            DisplayType.ENGINE -> 20 * resources.displayMetrics.scaledDensity
            else -> 25 * resources.displayMetrics.scaledDensity
        }

        bottomSpaceHeight = 10 * resources.displayMetrics.scaledDensity
        mRoundAngle = 4 * resources.displayMetrics.scaledDensity
        pointLineThickness = 2 * resources.displayMetrics.scaledDensity
        pointFontSize = 18 * resources.displayMetrics.scaledDensity
        resultFontSize = 100 * resources.displayMetrics.scaledDensity
        progressFontSize = 50 * resources.displayMetrics.scaledDensity
        progress2FontSize = 22 * resources.displayMetrics.scaledDensity
        // Thicknesses chain from the point line: with a 4 px line, result outline 6 px, progress
        // outline 3 px, secondary outline 1.8 px, rev X band 20 px.
        resultThickness = pointLineThickness * 1.5f
        progressThickness = resultThickness * 0.5f
        progress2Thickness = progressThickness * 0.6f
        revXThickness = pointLineThickness * 5

        val paint = Paint()// 定义画笔
        // 标题长度检查
        paint.textSize = titleFontSize
        val word_width = paint.measureText(mTitle)
        if (word_width > rectWidth)
            rectStartX = (word_width - rectWidth) / 2

        // 点字体尺寸检查
        paint.textSize = pointFontSize
        // The margin fits three digits in the point font, so values up to 999 can be right-aligned
        // left of the column.
        var P999Width = paint.measureText("999")
        P999Width = when (mType) {
            DisplayType.CLUTCH -> P999Width
            DisplayType.ENGINE -> P999Width
            else -> 0f
        }
        rectStartX = P999Width
        // Scaling comes after the reset above, so resultFontSize is always 100 sp times the
        // current percentage.
        resultFontSize *= resultFontPercentage
        resultThickness *= resultFontPercentage
    }

    /**
     * postInvalidate only schedules a redraw and may be called from a non-UI thread; all three
     * setters store their values first so the next onDraw sees a full set.
     */
    fun setProgressAdjust(progress : Int, progress2: Int, result: String) {
        mProgress = progress
        mProgress2 = progress2
        mResult = result

        postInvalidate()
    }

    /**
     * progress3 is shown divided by 10 with one decimal, for example 253 as 25.3.
     */
    fun setProgressClutch(progress : Int, progress2: Int, progress3: Int, result: String) {
        mProgress = progress
        mProgress2 = progress2
        mProgress3 = progress3
        mResult = result

        postInvalidate()
    }

    /**
     * revX positions the ENGINE marker band; it is not clamped to the scale.
     */
    fun setProgressSpeed(progress : Int, progress2: Int, result: String, revX: Int) {
        mProgress = progress
        mProgress2 = progress2
        mResult = result
        mRevX = revX

        postInvalidate()
    }

    /**
     * Any Int is accepted; onDraw maps unknown modes to the AUTO colours.
     */
    fun setMode(mode: Int) {
        mMode = mode
        postInvalidate()
    }

    /**
     * Recomputes scaleMin and scaleMax from the current mPoints; needed after mPoints is replaced
     * or its values change.
     */
    fun setRange() {
        findMin()
        findMax()
        postInvalidate()
    }

    /**
     * Width is the column plus a margin on both sides, for example 200 + 2 × 40 = 280 px; the
     * specs passed in are not consulted.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension((rectWidth + rectStartX * 2).toInt(), rectHeight.toInt())
    }

    /**
     * Drawing runs in order: title, background, bar, half-height overlay, point lines, rev X band,
     * then outlined readouts. A new Paint and new shaders are built on every frame. Colours are
     * resolved through MainActivity.instance, not through this view's own context.
     */
    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        val paint = Paint()// 定义画笔
        paint.isAntiAlias = true // 抗锯齿

        // Initialize label field
        paint.color = ContextCompat.getColor(MainActivity.instance, R.color.title_color)
        paint.textSize = titleFontSize
        var wordWidth = paint.measureText(mTitle) // 计算单词/词条可占用的宽度
        val fontMetrics = paint.fontMetrics // 获取文字参数
        // Half of ascent plus descent is negative for normal fonts; subtracting it from a centre y
        // gives a baseline that centres the text vertically. Example: ascent -30, descent 8 gives
        // -11, so the baseline sits 11 px below the centre.
        var text_y = (fontMetrics.ascent + fontMetrics.descent) / 2 // 计算绘制文字所需之高度
        // Centres the title between rectStartX and rectWidth, in the middle of the title band.
        canvas.drawText(mTitle, (rectWidth - rectStartX - wordWidth) / 2 + rectStartX,
                titleSpaceHeight / 2 - text_y, paint) // 绘制文字

        // Draw the rectangle background
        val rect_Bg = RectF(rectStartX, titleSpaceHeight, rectStartX + rectWidth, rectHeight - bottomSpaceHeight)
        // Here height is still View.height, because the local height is declared further down. The
        // gradient starts with the top colour at y 0 and reaches the bottom colour 30% of the way
        // down.
        val shader_bg = LinearGradient(
                0f, 0f, 0f, height.toFloat(),
                intArrayOf(ContextCompat.getColor(MainActivity.instance, R.color.back_ground_top),
                        ContextCompat.getColor(MainActivity.instance, R.color.back_ground_bottom)),
                floatArrayOf(0.0f, 0.3f), Shader.TileMode.REPEAT)
        paint.shader = shader_bg
        // Zero radii give square corners.
        canvas.drawRoundRect(rect_Bg, 0f, 0f, paint) //  绘制矩形背景
        // While a shader is set, it overrides the paint colour, so it is cleared before the
        // title-independent colours below are set.
        paint.shader = null

        // Draw the progress bar
        // 初始化
        var height = 0f
        // From here on the local height shadows View.height.
        var progress_Y = 0f
        var trans_Y = 0f

        // The scale's span, taken as at least 1 so that points that all have one value are still placed
        val scaleSpan = (scaleMax - scaleMin).coerceAtLeast(1)

        // 计算进度条的高度
        height = (rectHeight - titleSpaceHeight - bottomSpaceHeight)  / scaleSpan * (mProgress - scaleMin)

        // 零线机制
        val zero_Y = titleSpaceHeight + (rectHeight - titleSpaceHeight - bottomSpaceHeight) / scaleSpan * scaleMax

        // 开始和结尾的修正
        if (height < 0f)
            // Bar height is pixels per unit times progress above scaleMin. Example: rectHeight
            // 1000, title 80, bottom 20 leave 900 px; points 0..100 give 9 px per unit, so
            // progress 50 becomes 450. The clamps pin out-of-range progress to the ends of the
            // area.
            height = 0f
        if (height > rectHeight - titleSpaceHeight - bottomSpaceHeight)
            height = rectHeight - titleSpaceHeight - bottomSpaceHeight

        // Tuning调整
        if (DisplayType.TUNING == mType) {
            // 正负值区分机制
            val maxi = mPoints[0].value
            // TUNING reads point 0 as the upper cap and point 2 as the lower cap, so it needs at
            // least three points in that order.
            val mini = mPoints[2].value
            if (mProgress > 0) {
                // Positive values scale by the space above the zero line, (zero_Y -
                // titleSpaceHeight) / scaleMax, as the point lines do, and are capped at point 0's
                // value.
                val f_up = (zero_Y - titleSpaceHeight) / scaleMax
                height = f_up * if (mProgress > maxi) maxi else mProgress
            } else if (mProgress < 0) {
                // Negative values scale by the space below the zero line and give a negative
                // height. That moves progress_Y below the zero line, and the value is floored at
                // point 2's value.
                val f_dn = (rectHeight - bottomSpaceHeight - zero_Y) / Math.abs(scaleMin)
                height = f_dn * if (mProgress < mini) mini else mProgress
            } else {
                height = 0f
            }
        }

        // 计算进度条顶部与底部位置
        val barWidth = rectWidth - mInterval * 2 - rectStartX // 宽度计算
        // The bar starts at rectStartX + mInterval and, with barWidth subtracting rectStartX once,
        // ends at rectWidth - mInterval. By default its top sits height px above the bottom line.
        progress_Y = rectHeight - bottomSpaceHeight - height // 见底对齐
        // The reversed rect still runs down to the bottom line, so a larger progress gives a
        // shorter bar. Example: height 450 gives a bar from 530 to 980.
        if (mIsReverse) {
            progress_Y = titleSpaceHeight + height // 顶对齐
        }
        if (DisplayType.TUNING == mType)
            // zero_Y is where value 0 falls on the scale. With points 50 and -50 over 900 px,
            // zero_Y = 80 + 9 × 50 = 530; progress 20 gives a top of 350, and progress -20 gives
            // height -180, which puts the edge at 710.
            progress_Y = zero_Y - height // 零线机制，按正负计算高度
        // These clamps keep the moving edge inside the drawing area for every type.
        if (progress_Y < titleSpaceHeight)
            progress_Y = titleSpaceHeight // 顶部顶格
        if (progress_Y > rectHeight - bottomSpaceHeight)
            progress_Y = rectHeight - bottomSpaceHeight // 底部限位
        var progress_Y_bottom = rectHeight - bottomSpaceHeight // Default
        if (DisplayType.TUNING == mType)
            progress_Y_bottom = zero_Y // 零线机制
        val rectF_Progress = RectF(rectStartX + mInterval, progress_Y, rectStartX + mInterval + barWidth, progress_Y_bottom) // 画进度条矩形
        // For a negative TUNING value progress_Y lies below zero_Y, so the edges are swapped to
        // keep top above bottom: 530 to 710 in the example above.
        if (DisplayType.TUNING == mType && mProgress < 0)
            rectF_Progress.set(rectStartX + mInterval, progress_Y_bottom, rectStartX + mInterval + barWidth, progress_Y) // 画进度条矩形

        // 设置进度条的背景
        val shader2 : Shader
        // Each set runs edge, centre, edge, so the bar shades symmetrically across its width.
        val colorShader = when(mMode) {
            AUTO_MODE -> intArrayOf(ContextCompat.getColor(MainActivity.instance, R.color.color_bar_auto_1),
                    ContextCompat.getColor(MainActivity.instance, R.color.color_bar_auto_3),
                    ContextCompat.getColor(MainActivity.instance, R.color.color_bar_auto_1))
            LAUNCH_MODE -> intArrayOf(ContextCompat.getColor(MainActivity.instance, R.color.color_bar_launch_1),
                    ContextCompat.getColor(MainActivity.instance, R.color.color_bar_launch_3),
                    ContextCompat.getColor(MainActivity.instance, R.color.color_bar_launch_1))
            MAINT_MODE -> intArrayOf(ContextCompat.getColor(MainActivity.instance, R.color.color_bar_maint_1),
                    ContextCompat.getColor(MainActivity.instance, R.color.color_bar_maint_3),
                    ContextCompat.getColor(MainActivity.instance, R.color.color_bar_maint_1))
            else -> intArrayOf(ContextCompat.getColor(MainActivity.instance, R.color.color_bar_auto_1),
                    ContextCompat.getColor(MainActivity.instance, R.color.color_bar_auto_3),
                    ContextCompat.getColor(MainActivity.instance, R.color.color_bar_auto_1))
        }

        // Both y values are equal, so the gradient varies only across the bar's width, with stops
        // just inside each edge and at the centre.
        shader2 = LinearGradient(rectStartX + mInterval, rectHeight,
                rectStartX + mInterval + barWidth, rectHeight,
                colorShader,
                floatArrayOf(0.01f, 0.5f, 0.99f), Shader.TileMode.REPEAT)

        paint.shader = shader2 // 设置画笔渐变
        canvas.drawRect(rectF_Progress, paint) // 画进度条

        // 画透明的效果
        trans_Y = progress_Y_bottom - height / 2f // 见底对齐
        // A reversed bar is area minus height long, so its half is measured from that: area 900
        // and height 450 also give 755.
        if (mIsReverse) {
            trans_Y = progress_Y_bottom - (rectHeight - titleSpaceHeight - bottomSpaceHeight - height) / 2f
        }
        // Keeps the overlay's top from falling below the bar's base when the type is not TUNING.
        if (DisplayType.TUNING != mType && trans_Y > progress_Y_bottom) {
            // IF 非TUNING时，下沉会超出低线，截断逻辑
            trans_Y = progress_Y_bottom
        }
        var rectF_trans = RectF(rectStartX + mInterval, trans_Y, rectStartX + mInterval + barWidth, progress_Y_bottom) // 画透明矩形
        if (DisplayType.TUNING == mType && mProgress < 0)
            // For a negative TUNING value trans_Y lies below zero_Y, for example 530 + 90 = 620,
            // so the edges are swapped as for the bar.
            rectF_trans = RectF(rectStartX + mInterval, progress_Y_bottom, rectStartX + mInterval + barWidth, trans_Y) // 画透明矩形

        canvas.drawRect(rectF_trans, paint) // 画透明矩形
        // Cleared so that the plain colours used for lines and text take effect.
        paint.shader = null // 清除渐变

        // 绘制点和其数值
        paint.strokeWidth = pointLineThickness // 线宽
        paint.style = Paint.Style.FILL
        var name : String
        var value : Int
        val size = mPoints.size
        // Each point gets a full-width line at its scale position, its name and, for CLUTCH and
        // ENGINE, its value in the left margin.
        for (i in 0 until size) {
            val posP = mPoints[i]
            // A null name throws a NullPointerException here; an empty name stays empty and gets
            // no brackets.
            name = posP.name!!
            if (name != "") {
                name = "[$name]"
            }
            value = posP.value
            // Reset on each pass, because the text drawn below leaves the paint white.
            paint.color = ContextCompat.getColor(MainActivity.instance, R.color.point_line_color)

            // 计算点的高度
            val point_height = (rectHeight - titleSpaceHeight - bottomSpaceHeight)  / scaleSpan * (value - scaleMin)
            // 计算点的顶部与底部位置
            var point_Y = rectHeight - bottomSpaceHeight - point_height // 见底对齐
            // Same mapping as the bar, so a point with the same value lines up with the bar's
            // edge. For TUNING the bottom-aligned formula gives the same y as the zero-line one:
            // 530 - 9 × value in the example.
            if (mIsReverse) {
                point_Y = titleSpaceHeight + point_height // 顶对齐
            }
            // 画出点
            canvas.drawLine(rectStartX, point_Y, rectStartX + rectWidth, point_Y, paint)

            // 填入数字
            paint.color = Color.WHITE
            paint.textSize = pointFontSize
            paint.isFakeBoldText = false
            var text_x_Name = 0f // Name的线开始的位置
            var text_x_Value = 0f // Value的线开始的位置 (将Value字符串尾对齐右边)
            var textOfNameWidth = 0f
            var textOfValueWidth = 0f
            textOfNameWidth = paint.measureText(name) // 计算字符串占用的宽度
            // An x offset that right-aligns the value to the width of "000" starting from x 0.
            // Example: "000" 60 px wide and "5" 20 px wide gives an x of 40, so the digit ends at
            // 60.
            textOfValueWidth = paint.measureText("000") - paint.measureText(value.toString()) // 计算字符串占用的宽度

            val fontMetrics = paint.fontMetrics // 获取文字参数
            val text_y = (fontMetrics.ascent + fontMetrics.descent) / 2f // 计算绘制文字所需之高度

            text_x_Name = rectStartX
            if (mType == DisplayType.CLUTCH || mType == DisplayType.ENGINE) {
                // CLUTCH and ENGINE names start 10% past the margin; for TUNING rectStartX is 0,
                // so the name is centred in the column.
                text_x_Name *= 1.1f
            }else if (mType == DisplayType.TUNING) {
                text_x_Name += (rectWidth - textOfNameWidth) / 2
            }
            canvas.drawText(name, text_x_Name, point_Y - text_y, paint) // 标题靠左

            // Values are drawn only where a margin exists; the text ends at the width of "000".
            if (mType == DisplayType.CLUTCH || mType == DisplayType.ENGINE) {
                text_x_Value = 0f // TEMP
                canvas.drawText(value.toString(), text_x_Value + textOfValueWidth, point_Y - text_y, paint) // 数值靠右
            }
        }

        // 绘制rev X
        if (mType == DisplayType.ENGINE) {
            // ENGINE marks mRevX with a band revXThickness tall, centred on its scale position
            // with the same mapping as the points; values outside the scale place it outside the
            // area.
            name = "[X]"
            paint.color = ContextCompat.getColor(MainActivity.instance, R.color.revX_line_color)
            // 计算rev的高度
            val point_height = (rectHeight - titleSpaceHeight - bottomSpaceHeight)  / scaleSpan * (mRevX - scaleMin)
            // 计算rev的顶部与底部位置
            var point_Y = rectHeight - bottomSpaceHeight - point_height // 见底对齐
            if (mIsReverse) {
                point_Y = titleSpaceHeight + point_height // 顶对齐
            }
            // 画出rev
            canvas.drawRect(rectStartX, point_Y - revXThickness / 2,
                    rectStartX + rectWidth, point_Y + revXThickness / 2, paint)

            // 填入数字
            paint.color = Color.GREEN
            paint.textSize = pointFontSize
            paint.isFakeBoldText = false
            var text_x_Name = 0f // Name的线开始的位置
            var text_x_Value = 0f // Value的线开始的位置 (将Value字符串尾对齐右边)
            var textOfValueWidth = 0f
            // Same right alignment to "000" as the point values.
            textOfValueWidth = paint.measureText("000") - paint.measureText(mRevX.toString()) // 计算字符串占用的宽度

            val fontMetrics = paint.fontMetrics // 获取文字参数
            val text_y = (fontMetrics.ascent + fontMetrics.descent) / 2f // 计算绘制文字所需之高度

            text_x_Name = rectStartX * 1.1f
            canvas.drawText(name, text_x_Name, point_Y - text_y, paint) // 标题靠左

            text_x_Value = 0f // TEMP
            canvas.drawText(mRevX.toString(), text_x_Value + textOfValueWidth, point_Y - text_y, paint) // 数值靠右
        }

        // 填入结果值
        paint.color = Color.WHITE
        // The result size already includes resultFontPercentage from resetParam.
        paint.textSize = resultFontSize
        wordWidth = paint.measureText(mResult) // 计算单词/词条可占用的宽度
        val fontMetrics_2 = paint.fontMetrics // 获取文字参数
        var text_y_2 = (fontMetrics_2.ascent + fontMetrics_2.descent) / 2 // 计算绘制文字所需之高度
        // Centred horizontally between rectStartX and rectWidth, like the title.
        val result_X = (rectWidth - rectStartX - wordWidth) / 2 + rectStartX
        // Example: rectHeight 1000, text_y -60 and a percentage of 0.9 give (500 + 60) × 0.9 =
        // 504.
        val result_Y = (rectHeight / 2 - text_y_2) * resultYPercentage

        // Eight white copies offset by resultThickness in every direction, followed by one black
        // copy, give black text with a white outline.
        canvas.drawText(mResult, result_X + resultThickness, result_Y, paint) // 绘制文字
        canvas.drawText(mResult, result_X - resultThickness, result_Y, paint) // 绘制文字
        canvas.drawText(mResult, result_X, result_Y + resultThickness, paint) // 绘制文字
        canvas.drawText(mResult, result_X, result_Y - resultThickness, paint) // 绘制文字
        canvas.drawText(mResult, result_X + resultThickness, result_Y - resultThickness, paint) // 绘制文字
        canvas.drawText(mResult, result_X - resultThickness, result_Y + resultThickness, paint) // 绘制文字
        canvas.drawText(mResult, result_X + resultThickness, result_Y + resultThickness, paint) // 绘制文字
        canvas.drawText(mResult, result_X - resultThickness, result_Y - resultThickness, paint) // 绘制文字

        // Drawn last so it sits on top of the outline.
        paint.color = Color.BLACK
        canvas.drawText(mResult, result_X, result_Y, paint) // 绘制文字

        // 填入Progress值
        if (mType == DisplayType.CLUTCH) {
            // CLUTCH shows mProgress with the same outline technique at 71% of the height.
            paint.color = Color.WHITE
            paint.textSize = progressFontSize
            val wordWidth = paint.measureText(mProgress.toString()) // 计算单词/词条可占用的宽度
            val fontMetrics_2 = paint.fontMetrics // 获取文字参数
            var text_y_2 = (fontMetrics_2.ascent + fontMetrics_2.descent) / 2 // 计算绘制文字所需之高度

            val result_X = (rectWidth - rectStartX - wordWidth) / 2 + rectStartX
            // Example: rectHeight 1000, text_y -30 and a percentage of 1 give a baseline at 740.
            val result_Y = (rectHeight * 0.71f - text_y_2) * resultYPercentage

            canvas.drawText(mProgress.toString(), result_X + progressThickness, result_Y, paint) // 绘制文字
            canvas.drawText(mProgress.toString(), result_X - progressThickness, result_Y, paint) // 绘制文字
            canvas.drawText(mProgress.toString(), result_X, result_Y + progressThickness, paint) // 绘制文字
            canvas.drawText(mProgress.toString(), result_X, result_Y - progressThickness, paint) // 绘制文字
            canvas.drawText(mProgress.toString(), result_X + progressThickness, result_Y + progressThickness, paint) // 绘制文字
            canvas.drawText(mProgress.toString(), result_X - progressThickness, result_Y + progressThickness, paint) // 绘制文字
            canvas.drawText(mProgress.toString(), result_X + progressThickness, result_Y - progressThickness, paint) // 绘制文字
            canvas.drawText(mProgress.toString(), result_X - progressThickness, result_Y - progressThickness, paint) // 绘制文字

            paint.color = Color.BLACK
            canvas.drawText(mProgress.toString(), result_X, result_Y, paint) // 绘制文字

            // 填入Pressure值
            val f_pressure = mProgress2
            // Uses the default locale, so the decimal separator follows the device. Example:
            // mProgress2 12 and mProgress3 253 give "P12 T25.3".
            val f_temp = String.format("%.1f", mProgress3 / 10.0)
            val str_progress2 = "P$f_pressure T$f_temp"
            paint.color = Color.WHITE
            paint.textSize = progress2FontSize
            val wordWidth_2 = paint.measureText(str_progress2) // 计算单词/词条可占用的宽度
            val fontMetrics_3 = paint.fontMetrics // 获取文字参数
            val text_y_3 = (fontMetrics_3.ascent + fontMetrics_3.descent) / 2 // 计算绘制文字所需之高度

            val result_X_3 = (rectWidth - rectStartX - wordWidth_2) / 2 + rectStartX
            // The secondary line sits at 81% of the height, below the progress number.
            val result_Y_3 = (rectHeight * 0.81f - text_y_3) * resultYPercentage

            canvas.drawText(str_progress2, result_X_3 + progress2Thickness, result_Y_3, paint) // 绘制文字
            canvas.drawText(str_progress2, result_X_3 - progress2Thickness, result_Y_3, paint) // 绘制文字
            canvas.drawText(str_progress2, result_X_3, result_Y_3 + progress2Thickness, paint) // 绘制文字
            canvas.drawText(str_progress2, result_X_3, result_Y_3 - progress2Thickness, paint) // 绘制文字
            canvas.drawText(str_progress2, result_X_3 + progress2Thickness, result_Y_3 + progress2Thickness, paint) // 绘制文字
            canvas.drawText(str_progress2, result_X_3 - progress2Thickness, result_Y_3 + progress2Thickness, paint) // 绘制文字
            canvas.drawText(str_progress2, result_X_3 + progress2Thickness, result_Y_3 - progress2Thickness, paint) // 绘制文字
            canvas.drawText(str_progress2, result_X_3 - progress2Thickness, result_Y_3 - progress2Thickness, paint) // 绘制文字
            paint.color = Color.BLACK
            canvas.drawText(str_progress2, result_X_3, result_Y_3, paint) // 绘制文字
        }

        if (mType == DisplayType.ENGINE) {
            // ENGINE shows mProgress2 in parentheses at 60% of the height, in a font 1.4 times the
            // secondary size.
            val str_progress2 = "(" + mProgress2 + ")"
            paint.color = Color.WHITE
            paint.textSize = progress2FontSize * 1.4f
            val wordWidth_2 = paint.measureText(str_progress2) // 计算单词/词条可占用的宽度
            val fontMetrics_3 = paint.fontMetrics // 获取文字参数
            val text_y_3 = (fontMetrics_3.ascent + fontMetrics_3.descent) / 2 // 计算绘制文字所需之高度

            val result_X_3 = (rectWidth - rectStartX - wordWidth_2) / 2 + rectStartX
            val result_Y_3 = (rectHeight * 0.6f - text_y_3) * resultYPercentage

            canvas.drawText(str_progress2, result_X_3 + progress2Thickness, result_Y_3, paint) // 绘制文字
            canvas.drawText(str_progress2, result_X_3 - progress2Thickness, result_Y_3, paint) // 绘制文字
            canvas.drawText(str_progress2, result_X_3, result_Y_3 + progress2Thickness, paint) // 绘制文字
            canvas.drawText(str_progress2, result_X_3, result_Y_3 - progress2Thickness, paint) // 绘制文字
            canvas.drawText(str_progress2, result_X_3 + progress2Thickness, result_Y_3 + progress2Thickness, paint) // 绘制文字
            canvas.drawText(str_progress2, result_X_3 - progress2Thickness, result_Y_3 + progress2Thickness, paint) // 绘制文字
            canvas.drawText(str_progress2, result_X_3 + progress2Thickness, result_Y_3 - progress2Thickness, paint) // 绘制文字
            canvas.drawText(str_progress2, result_X_3 - progress2Thickness, result_Y_3 - progress2Thickness, paint) // 绘制文字
            paint.color = Color.BLACK
            canvas.drawText(str_progress2, result_X_3, result_Y_3, paint) // 绘制文字
        }
    }

    // 找到Min points value
    private fun findMin() {
        // Linear scan; an empty mPoints throws IndexOutOfBoundsException at index 0, and duplicate
        // values change nothing. Example: 30, -50, 50 gives -50.
        var nMin = mPoints[0].value // Init
        for (k in 1 until mPoints.size) {
            if (mPoints[k].value < nMin)
                nMin = mPoints[k].value
        }
        scaleMin = nMin
    }

    // 找到Max points value
    private fun findMax() {
        // Mirror of findMin; example 30, -50, 50 gives 50, so together with findMin the span is
        // 100.
        var nMax = mPoints[0].value // Init
        for (k in 1 until mPoints.size) {
            if (mPoints[k].value > nMax)
                nMax = mPoints[k].value
        }
        scaleMax = nMax
    }

    /**
     * Controls the margin, title size, point labels, zero-line bar and which readouts onDraw adds.
     */
    enum class DisplayType {
        CLUTCH,
        ENGINE,
        TUNING
    }

    /**
     * Values accepted by setMode to choose bar colours; the gap between 1 and 4 is as defined
     * here.
     */
    companion object {
        const val AUTO_MODE = 0
        const val LAUNCH_MODE = 1
        const val MAINT_MODE = 4
    }
}
