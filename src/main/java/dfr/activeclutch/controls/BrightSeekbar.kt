/*
 * Draws a vertical adjuster bar and turns taps and vertical drags on it into integer progress
 * changes. `init` (or the `Float.init` extension) must run first, because it sets every size the
 * view measures and draws with. `onDraw` paints the frame, tick marks and the two arrow marks, and
 * also records the button bounds that `onTouch` later hit-tests. `onTouch` treats a short press on
 * the top or bottom region as one step of `mPace` and a drag as several flick steps. Each change
 * goes to the registered listener, which must be set before the first touch because it is
 * dereferenced with `!!`.
 */
package dfr.activeclutch.controls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView

import androidx.core.content.ContextCompat

import dfr.activeclutch.MainActivity
import dfr.activeclutch.R

import kotlin.math.abs

/**
 * The view is its own touch listener, registered in the `init` block at the end of the class.
 */
class BrightSeekbar : View, View.OnTouchListener {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var rectWidth = 0f  //全体の幅
    private var rectHeight = 0f  //全体の高さ
    /**
     * The sign sets the direction: with a negative pace the top button lowers the value and a
     * downward drag raises it.
     */
    private var mPace = 0  //クリック1回分の変化量(マイナスも有効)
    /**
     * The bar height is split into this many drag steps, so a larger value gives finer steps.
     */
    private var mFlickPace = 0  //全体の高さ当たりのフリック段数
    /**
     * True from ACTION_DOWN until ACTION_UP or `lightDown`, and only while it is true does
     * `onDraw` paint the glow at `nowY`.
     */
    private var mIsPassed = false
    private var mProgress = 0
    private var buttonH = 0f  //「＋」「－」ボタンの高さ
    private var borderThickness = 0f  //外枠の太さ
    private var roundAngle = 0f  //角を丸める
    private var dottedThickness = 0f  //点線の幅・原点
    private var dottedH = 0f  //点線の高さ
    private var markThickness = 0f
    private var markW = 0f
    private var markH = 0f

    //変化
    private var movedY = 0f
    /**
     * `movedY` is the Y where the last drag step was counted, and `nowY` is the latest touch Y,
     * which is also where the glow is centred.
     */
    private var nowY = 0f
    /**
     * Where the press started, and the only point hit-tested against the buttons on release.
     */
    private var passX = 0f
    private var passY = 0f
    private var mScrollView: ScrollView? = null

    //「＋」「－」ボタンの座標
    private var buttonPlusX1 = 0f
    /**
     * These eight bounds are written by every `onDraw`, so tap detection uses whatever geometry
     * the last draw laid out.
     */
    private var buttonPlusX2 = 0f
    private var buttonPlusY1 = 0f
    private var buttonPlusY2 = 0f
    private var buttonMinX1 = 0f
    private var buttonMinX2 = 0f
    private var buttonMinY1 = 0f
    private var buttonMinY2 = 0f
    private var changeListen: OnProgressChangedListener? = null

    //消灯
    fun lightDown() {
        // `onTouch` has no ACTION_CANCEL branch, so this is how the glow is cleared from outside;
        // progress and the scroll lock are left as they are.
        mIsPassed = false
        postInvalidate()
    }

    //外部から処理
    fun init(_rect_Width: Float, _rect_Height: Float, _pace: Int, _flickPace: Int) {
        // Until this runs, every size is 0, so the view measures as 16×0 and draws nothing
        // visible.
        rectWidth = _rect_Width
        rectHeight = _rect_Height
        mPace = _pace
        mProgress = 0
        mFlickPace = _flickPace

        //それ以外
        buttonH = rectWidth * 1.5f //ボタンの高さ
        borderThickness = (rectWidth * 0.04f) //枠寸法(C)(仮)
        roundAngle = rectWidth * 0.5f //角を丸める(B)(仮)
        dottedThickness = (rectWidth * 0.1f) //点線の幅・原点(D)(仮)
        // Ticks fill the span between the two buttons, so with width 40 and height 600 you get
        // buttonH 60 and dottedH (600−120)/15 = 32.
        dottedH = (rectHeight - buttonH * 2) / DOTTED_COUNT //点線の高さ
        markThickness = (buttonH * 0.035f) //Markの(仮)
        markW = (rectWidth * 0.3f) //MarkのW(仮)
        markH = (markW * 1.0f) //MarkのＨ(仮)
        postInvalidate() //初回を更新
    }

    fun setScroll(scrollView: ScrollView?) {
        mScrollView = scrollView
    }

    /**
     * The new value takes effect on the next tap or drag step, and `mProgress` is left unchanged.
     */
    fun setPace(pace: Int) {
        mPace = pace
    }

    //進捗値を設定して再描画
    fun setProgress(progress: Int) {
        // Unlike taps and drags, this does not call the listener.
        mProgress = progress
        postInvalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) { //親コントロールの使用サイズ
        // Leaves an 8-pixel margin on each side, so a width of 40 and a height of 600 measure as
        // 56×600, whatever the parent asks.
        setMeasuredDimension((RECT_START_X * 2 + rectWidth).toInt(), (RECT_START_Y + rectHeight).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A new Paint is built on every draw, and the code resets its shader after each shape so
        // the next fill is not tinted.
        val paint = Paint()
        paint.isAntiAlias = true //ここを有効にすると為　線が滑らかになる、無効にするとガクガク？
        //枠（グラデーション）
        paint.style = Paint.Style.FILL
        val rectBorder = RectF(RECT_START_X, RECT_START_Y, RECT_START_X + rectWidth, RECT_START_Y + rectHeight)
        // A horizontal gradient across the full width, with colours read through
        // `MainActivity.instance`, so that activity must exist while the view draws.
        val shaderBorder: Shader = LinearGradient(RECT_START_X, RECT_START_Y, RECT_START_X + rectWidth, RECT_START_Y, intArrayOf(ContextCompat.getColor(MainActivity.instance, R.color.border_light), ContextCompat.getColor(MainActivity.instance, R.color.border_dark)), null, Shader.TileMode.REPEAT)
        paint.shader = shaderBorder //着色
        canvas.drawRoundRect(rectBorder, roundAngle, roundAngle, paint) //角を丸める
        paint.shader = null
        //内部（グラデーション）
        paint.style = Paint.Style.FILL
        // Inset by `borderThickness` on every side so the outer gradient stays visible as a rim.
        val rectInside = RectF(RECT_START_X + borderThickness, RECT_START_Y + borderThickness, RECT_START_X + rectWidth - borderThickness, RECT_START_Y + rectHeight - borderThickness)
        val shaderInside: Shader = LinearGradient(RECT_START_X, RECT_START_Y, RECT_START_X + rectWidth, RECT_START_Y, intArrayOf(ContextCompat.getColor(MainActivity.instance, R.color.inside_dark), ContextCompat.getColor(MainActivity.instance, R.color.inside_light)), null, Shader.TileMode.REPEAT)
        paint.shader = shaderInside //着色
        canvas.drawRoundRect(rectInside, roundAngle, roundAngle, paint) //角を丸める
        paint.shader = null //着色ステータスリセット
        //点線（目盛り）
        val dottedX = RECT_START_X + (rectWidth - dottedThickness) / 2 //X軸は決まっているので
        for (i in 0 until DOTTED_COUNT) { //DOTTED_COUNTは点線の数
            // Each tick fills 15%–70% of its slot, so with dottedH 32 a tick runs from 4.8 to 22.4
            // pixels into the slot, leaving gaps between ticks.
            val rectDotted = RectF(dottedX, RECT_START_Y + buttonH + i * dottedH + dottedH * 0.15f, dottedX + dottedThickness, RECT_START_Y + buttonH + i * dottedH + dottedH * 0.7f)
            paint.color = Color.WHITE
            canvas.drawRoundRect(rectDotted, 0f, 0f, paint) //角なしの矩形
        }


        //マーク（白線）
        paint.color = Color.WHITE
        paint.strokeWidth = markThickness

        //Top+
        var markStartX = RECT_START_X + rectWidth / 2
        // With width 40, markH is 12, so the arrow tip sits at (60−12)/2·0.8 = 19.2, its wings
        // reach ±6 in X and 4.8 down, and its shaft runs to 31.2.
        var markStartY = RECT_START_Y + (buttonH - markH) / 2 * 0.8f
        canvas.drawLine(markStartX, markStartY, markStartX - markW / 2, markStartY + markH * 0.4f, paint) //左から
        canvas.drawLine(markStartX, markStartY, markStartX + markW / 2, markStartY + markH * 0.4f, paint) //右から
        canvas.drawLine(markStartX, markStartY - markH * 0.05f, markStartX, markStartY + markH, paint) //縦線
        //Plusボタン座標の記録
        buttonPlusX1 = RECT_START_X
        // The plus hit area is the whole width of the top `buttonH` band, not only the drawn
        // arrow.
        buttonPlusX2 = RECT_START_X + rectWidth
        buttonPlusY1 = RECT_START_Y
        buttonPlusY2 = RECT_START_Y + buttonH
        //Bottom-
        markStartX = RECT_START_X + rectWidth / 2
        markStartY = RECT_START_Y + rectHeight - (buttonH - markH) / 2 * 0.8f
        canvas.drawLine(markStartX, markStartY, markStartX - markW / 2, markStartY - markH * 0.4f, paint) //左から
        canvas.drawLine(markStartX, markStartY, markStartX + markW / 2, markStartY - markH * 0.4f, paint) //右から
        canvas.drawLine(markStartX, markStartY + markH * 0.05f, markStartX, markStartY - markH, paint) //縦線
        //Minusボタン座標の記録
        buttonMinX1 = RECT_START_X
        buttonMinX2 = RECT_START_X + rectWidth
        // This works out to `rectHeight − buttonH`, making the minus hit area the bottom `buttonH`
        // band.
        buttonMinY1 = RECT_START_Y + buttonH + (rectHeight - buttonH * 2)
        buttonMinY2 = RECT_START_Y + rectHeight
        //点灯
        if (mIsPassed) { //タッチ中
            val pointX = RECT_START_X + rectWidth / 2 //中点
            val pointY = nowY
            val radiusUp = rectHeight
            // The stops are fractions of a radius equal to the bar height, so at height 600 the
            // glow is light out to 12 pixels, dark at 36 and transparent from 48.
            val shaderPointUp: Shader = RadialGradient(pointX, pointY, radiusUp, intArrayOf(ContextCompat.getColor(MainActivity.instance, R.color.bright_light), ContextCompat.getColor(MainActivity.instance, R.color.bright_dark), ContextCompat.getColor(MainActivity.instance, R.color.bright_transparent)), floatArrayOf(0.02f, 0.06f, 0.08f), Shader.TileMode.REPEAT)
            paint.shader = shaderPointUp
            // Setting alpha after the shader halves the opacity of the whole glow.
            paint.alpha = 128
            canvas.drawCircle(pointX, pointY, radiusUp, paint)
            paint.shader = null
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                passX = event.x
                passY = event.y
                movedY = event.y
                nowY = event.y
                mIsPassed = true
                if (mScrollView != null) {
                    // Stops the enclosing ScrollView from taking over a vertical drag as a scroll,
                    // so moves keep arriving here until ACTION_UP releases it.
                    mScrollView!!.requestDisallowInterceptTouchEvent(true) //触り始めたイベントをすべてonTouchに流す
                }
            }
            MotionEvent.ACTION_UP -> {
                // A release counts as a tap only if it moved less than 1/20 of the height from the
                // press, which is under 30 pixels at height 600.
                nowY = event.y
                //移動量が小さければクリックとみなす
                if (abs(passY - nowY) < rectHeight / 20) {
                    //＋ボタン上で押されたか
                    if (buttonPlusX1 <= passX && passX <= buttonPlusX2 && passY >= buttonPlusY1 && passY <= buttonPlusY2) {
                        mProgress += mPace
                        // Throws if no listener has been set.
                        changeListen!!.onChanged(mProgress)
                    }
                    //－ボタン上で押されたか
                    if (buttonMinX1 <= passX && passX <= buttonMinX2 && passY >= buttonMinY1 && passY <= buttonMinY2) {
                        mProgress -= mPace
                        changeListen!!.onChanged(mProgress)
                    }
                }
                mIsPassed = false
                if (mScrollView != null) {
                    mScrollView!!.requestDisallowInterceptTouchEvent(false) //スクロールOKに
                }
            }
            MotionEvent.ACTION_MOVE -> {
                nowY = event.y
                //一定距離以上動いたらフリックとして進捗を変える
                val paceDistance = rectHeight / mFlickPace * 0.95f
                if (abs(movedY - nowY) > paceDistance) {
                    // Whole steps only: dragging from 100 down to 160 gives (60/28.5).toInt() = 2,
                    // so progress falls by 2; when `mPace` is 0, neither line runs but the
                    // listener is still called.
                    if (mPace > 0) mProgress -= ((nowY - movedY) / paceDistance).toInt() //下方向の移動で減少
                    if (mPace < 0) mProgress += ((nowY - movedY) / paceDistance).toInt()
                    changeListen!!.onChanged(mProgress)
                    Log.e("Move", "mNow_Y:" + nowY + "  mMoved_Y:" + movedY + "  mProgress:" + mProgress + "  paceDistance" + paceDistance)
                    // Re-anchoring drops the leftover 3 pixels, so counting restarts from the
                    // current finger position.
                    movedY = nowY
                }
            }
        }
        postInvalidate() //再描画
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true
    }

    fun setOnProgressChangedListener(l: OnProgressChangedListener?) {
        changeListen = l
    }

    companion object {
        private const val RECT_START_X = 8f //描画開始位置
        private const val RECT_START_Y = 0f
        private const val DOTTED_COUNT = 15

        //レシーバーは全体の高さ
        fun Float.init(brightSeekbar: BrightSeekbar, rectWidth: Float, pace: Int, flickPace: Int) {
            // Same setup as `init`, but the receiver Float is the height, so the derived sizes
            // here must be kept in step with `init`.
            brightSeekbar.rectWidth = rectWidth
            brightSeekbar.rectHeight = this
            brightSeekbar.mPace = pace
            brightSeekbar.mProgress = 0
            brightSeekbar.mFlickPace = flickPace

            //それ以外
            brightSeekbar.buttonH = brightSeekbar.rectWidth * 1.5f //ボタンの高さ
            brightSeekbar.borderThickness = (brightSeekbar.rectWidth * 0.04f) //枠寸法(C)(仮)
            brightSeekbar.roundAngle = brightSeekbar.rectWidth * 0.5f //角を丸める(B)(仮)
            brightSeekbar.dottedThickness = (brightSeekbar.rectWidth * 0.1f) //点線の幅・原点(D)(仮)
            brightSeekbar.dottedH = (brightSeekbar.rectHeight - brightSeekbar.buttonH * 2) / DOTTED_COUNT //点線の高さ
            brightSeekbar.markThickness = (brightSeekbar.buttonH * 0.035f) //Markの(仮)
            brightSeekbar.markW = (brightSeekbar.rectWidth * 0.3f) //MarkのW(仮)
            brightSeekbar.markH = (brightSeekbar.markW * 1.0f) //MarkのＨ(仮)

            brightSeekbar.postInvalidate() //初回を更新
        }
    }

    init {
        setOnTouchListener(this) //タッチイベントを登録
    }
}
