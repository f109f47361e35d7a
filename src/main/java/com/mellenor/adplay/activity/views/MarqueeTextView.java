/*
 * Scrolls one line of text from right to left by drawing it at a moving X offset. A Handler loop,
 * started by setText and restarted on attach, shifts the offset every 30 ms and redraws; detaching
 * stops the loop.
 */
package com.mellenor.adplay.activity.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MarqueeTextView extends AppCompatTextView {
    private String mText;
    private float mCoordinateX;//文本左边缘的X坐标
    private float mTextWidth;//文本的长度
    /**
     * Screen width in pixels, read in setText and used as the restart position.
     */
    private float windowWith;
    private int marqueeSpeed=3;

    /**
     * At speed 3 every 30 ms the text moves about 100 pixels a second. With text 200 px wide, once
     * X drops below -200 the text has fully left and X jumps to the screen's right edge.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==0){
                if(mCoordinateX<0&&Math.abs(mCoordinateX)>mTextWidth){
                    mCoordinateX=windowWith;
                }else{
                    mCoordinateX-=getMarqueeSpeed();
                }
                invalidate();
                mHandler.sendEmptyMessageDelayed(0, 30);
            }
        }
    };

    public MarqueeTextView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    /**
     * New text keeps the current X; the first tick comes after one second.
     */
    public void setText(String text){
        mText = text;
        mTextWidth = getPaint().measureText(mText);
        windowWith = getResources().getDisplayMetrics().widthPixels;
        if(mHandler.hasMessages(0)){
            mHandler.removeMessages(0);
        }
        mHandler.sendEmptyMessageDelayed(0, 1000);
    }
    @Override
    protected void onAttachedToWindow() {
        if(mText!=null&&!mText.isEmpty()){
            // setText before attaching has already queued a tick; keep only one loop
            mHandler.removeMessages(0);
            mHandler.sendEmptyMessageDelayed(0, 1000);
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        if(mHandler.hasMessages(0)){
            mHandler.removeMessages(0);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //绘制文本
        if(mText!=null&&!mText.isEmpty()){
            //获取绘制文本的top坐标
            Rect rect = new Rect();
            Paint paint = this.getPaint();
            paint.getTextBounds(mText, 0, mText.length(), rect);
            // rect.top is negative above the baseline, so this centres the glyphs: rect.top -30,
            // glyph height 40 and view height 60 give a baseline of 30 + 10 = 40.
            int top = 0 - rect.top;
            top+=(this.getHeight()-rect.height())/2;
            canvas.drawText(mText, mCoordinateX, top, paint);
        }
    }

    /**
     * windowWith is zero until setText runs, so before that this puts the text at the left edge.
     */
    public void resetPosition(){
        mCoordinateX = windowWith;
    }

    public int getMarqueeSpeed() {
        return marqueeSpeed;
    }

    public void setMarqueeSpeed(int marqueeSpeed) {
        this.marqueeSpeed = marqueeSpeed;
    }
}
